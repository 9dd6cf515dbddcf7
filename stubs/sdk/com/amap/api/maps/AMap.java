/*
 * Stand-in for the AMap 3D map SDK's AMap controller (not served by any registry): keeps the camera, markers,
 * own position and listeners for its MapView, which draws them; screenshots are drawn from that view.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int LOCATION_TYPE_LOCATE = 1;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    volatile LatLng target = new LatLng(39.90923, 116.397428);
    volatile float zoom = 10;
    MyLocationStyle myLocationStyle = new MyLocationStyle();
    Location myLocation;
    private boolean myLocationEnabled;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private LocationSource source;
    private LocationSource activeSource;
    private boolean located;
    private OnCameraChangeListener cameraListener;
    OnMarkerClickListener markerListener;

    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) return;
            myLocation = location;
            if (!located && myLocationType == LOCATION_TYPE_LOCATE) {
                moveCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), Float.NaN));
            }
            located = true;
            view.postInvalidate();
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(3, Math.min(20, update.zoom));
        view.postInvalidate();
        cameraChanged(true);
    }

    /**
     * Unlike the AMap SDK, whose animateCamera moves the camera with an animation, this stub
     * applies the update at once, exactly as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void cameraChanged(final boolean finished) {
        final CameraPosition position = getCameraPosition();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener == null) return;
                cameraListener.onCameraChange(position);
                if (finished) cameraListener.onCameraChangeFinish(position);
            }
        });
    }

    /** Draws the view as it is now and hands the bitmap to the listener on the main thread; status 1 = drawn. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = view.drawToBitmap();
                listener.onMapScreenShot(bitmap);
                listener.onMapScreenShot(bitmap, bitmap == null ? 0 : 1);
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                view.postInvalidate();
            }
        });
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void setLocationSource(LocationSource source) {
        this.source = source;
        updateSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateSource();
        view.postInvalidate();
    }

    boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        view.postInvalidate();
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** The source is active while my-location is on and a source is set, as in the SDK. */
    private void updateSource() {
        LocationSource wanted = myLocationEnabled ? source : null;
        if (activeSource == wanted) return;
        if (activeSource != null) activeSource.deactivate();
        activeSource = wanted;
        if (wanted != null) {
            located = false;
            wanted.activate(locationListener);
        }
    }

    void destroy() {
        myLocationEnabled = false;
        updateSource();
        cameraListener = null;
        markerListener = null;
    }
}
