/*
 * Stand-in for the AMap 3D map SDK's MapView (not served by any registry): a plain FrameLayout that draws its
 * AMap's camera (Web Mercator tile grid), markers and own-position dot, pans on drag and reports marker taps.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle state) {
        if (state != null && state.containsKey("amap.zoom")) {
            map.target = new LatLng(state.getDouble("amap.lat"), state.getDouble("amap.lng"));
            map.zoom = state.getFloat("amap.zoom");
        }
    }

    public void onResume() {
        invalidate();
    }

    /**
     * An empty body in this stub, whereas the SDK's MapView pauses its map rendering here.
     */
    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    public void onSaveInstanceState(Bundle out) {
        out.putDouble("amap.lat", map.target.latitude);
        out.putDouble("amap.lng", map.target.longitude);
        out.putFloat("amap.zoom", map.zoom);
    }

    private double worldSize() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, map.zoom);
    }

    private static double worldX(double lng, double size) {
        return (lng + 180) / 360 * size;
    }

    private static double worldY(double lat, double size) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    /** Screen position of a point in a w x h view centred on the camera target. */
    private float[] project(double lat, double lng, int w, int h) {
        double size = worldSize();
        return new float[]{
                (float) (w / 2.0 + worldX(lng, size) - worldX(map.target.longitude, size)),
                (float) (h / 2.0 + worldY(lat, size) - worldY(map.target.latitude, size))};
    }

    private LatLng unproject(float x, float y) {
        double size = worldSize();
        double wx = worldX(map.target.longitude, size) + x - getWidth() / 2.0;
        double wy = worldY(map.target.latitude, size) + y - getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, wx / size * 360 - 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas, getWidth(), getHeight());
    }

    /** The map as drawn now; a view not laid out yet is drawn at 512 x 256 px. */
    Bitmap drawToBitmap() {
        int w = getWidth() > 0 ? getWidth() : 512;
        int h = getHeight() > 0 ? getHeight() : 256;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        render(new Canvas(bitmap), w, h);
        return bitmap;
    }

    /**
     * This stub draws only a plain background with grid lines at tile spacing, where the SDK's
     * MapView draws loaded map tiles.
     */
    private void render(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.rgb(242, 239, 233));
        double size = worldSize();
        double tile = size / Math.pow(2, Math.floor(map.zoom));
        double ox = worldX(map.target.longitude, size) - w / 2.0;
        double oy = worldY(map.target.latitude, size) - h / 2.0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(220, 215, 205));
        for (double x = Math.ceil(ox / tile) * tile - ox; x < w; x += tile) canvas.drawLine((float) x, 0, (float) x, h, paint);
        for (double y = Math.ceil(oy / tile) * tile - oy; y < h; y += tile) canvas.drawLine(0, (float) y, w, (float) y, paint);

        List<Marker> markers = new ArrayList<>(map.markers);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (Marker marker : markers) {
            if (marker.getPosition() == null) continue;
            float[] p = project(marker.getPosition().latitude, marker.getPosition().longitude, w, h);
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float top = p[1];
            if (icon != null) {
                top = p[1] - icon.getHeight();
                canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, top, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(p[0], p[1], 12, paint);
            }
            if (marker.isInfoWindowShown()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setTextSize(14 * getResources().getDisplayMetrics().density);
                paint.setTextAlign(Paint.Align.CENTER);
                if (marker.getSnippet() != null) canvas.drawText(marker.getSnippet(), p[0], top - 4, paint);
                if (marker.getTitle() != null) canvas.drawText(marker.getTitle(), p[0], top - 8 - paint.getTextSize(), paint);
            }
        }

        Location me = map.myLocation;
        if (map.isMyLocationEnabled() && me != null) {
            float[] p = project(me.getLatitude(), me.getLongitude(), w, h);
            float r = (float) (me.getAccuracy() * size / (40075016.686 * Math.cos(Math.toRadians(me.getLatitude()))));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(map.myLocationStyle.radiusFillColor);
            canvas.drawCircle(p[0], p[1], r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(map.myLocationStyle.strokeWidth);
            paint.setColor(map.myLocationStyle.strokeColor);
            if (map.myLocationStyle.strokeWidth > 0) canvas.drawCircle(p[0], p[1], r, paint);
            Bitmap icon = map.myLocationStyle.icon == null ? null : map.myLocationStyle.icon.getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight() / 2f, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLUE);
                canvas.drawCircle(p[0], p[1], 8, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stub handles only one-finger drags and taps, while the SDK's map also zooms by
        // pinch and double tap by default.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) return true;
                dragging = true;
                map.target = unproject(getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY));
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                map.cameraChanged(false);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraChanged(true);
                } else if (map.markerListener != null) {
                    Marker hit = markerAt(event.getX(), event.getY());
                    if (hit != null) map.markerListener.onMarkerClick(hit);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private Marker markerAt(float x, float y) {
        float slop = 24 * getResources().getDisplayMetrics().density;
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            if (m.getPosition() == null) continue;
            float[] p = project(m.getPosition().latitude, m.getPosition().longitude, getWidth(), getHeight());
            Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap();
            float half = icon == null ? slop : Math.max(slop, icon.getWidth() / 2f);
            float height = icon == null ? slop : Math.max(slop, icon.getHeight());
            if (Math.abs(x - p[0]) <= half && y <= p[1] + slop / 2 && y >= p[1] - height) return m;
        }
        return null;
    }
}
