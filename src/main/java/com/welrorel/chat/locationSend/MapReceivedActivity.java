/*
 * Shows a received shared location on a map: the target from the intent extras is drawn as a
 * marker, and the device's own position comes from a location client that this activity supplies
 * as the map's location source. onCreate reads the extras, sets up the map and starts a permission
 * check, and the map then calls activate, whose client feeds onLocationChanged. The first
 * successful fix centers the camera on the target and closes the progress dialog, unless a timer
 * in countDown has already shown a failure dialog. The flags firstLocated and outOfTime, shared by
 * the timers and the location callback, let only one of these outcomes happen. A route button
 * hands the target coordinates to an external map app or a web page.
 */
package com.welrorel.chat.locationSend;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.welrorel.ui.SheetAction;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MapReceivedActivity
        extends AppCompatActivity
        implements LocationSource, AMapLocationListener {
    /**
     * Intent extra keys under which callers put the target's name, address and coordinates before
     * starting this activity.
     */
    public static final String NAME = "NAME";
    public static final String ADDRESS = "ADDRESS";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    @ViewInject(R.id.map_received_name)
    private TextView nameTv;
    @ViewInject(R.id.map_received_address)
    private TextView addressTv;
    @ViewInject(R.id.map_received_mapView)
    private MapView mapView;
    private MyProgressDialog progressDialog;

    private AMap aMap;
    private LocationSource.OnLocationChangedListener mListener;
    private AMapLocationClient mLocationClient;

    private Marker marker;
    /**
     * Set once waiting for a first fix has ended, by timeout or by permission denial; after that,
     * late fixes and the other timer are ignored.
     */
    private boolean outOfTime = false;
    /**
     * Whether the target marker's info window is open; flipped on each marker tap.
     */
    private boolean infoShowing = false;
    /**
     * Stays true until the first successful fix is handled, and the timers show the failure dialog
     * only while it is true.
     */
    private boolean firstLocated = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the check started in checkPermission can call back its
        // IPermission.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_received);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        // Must run before the fields are used, because mapView, nameTv and addressTv are filled in
        // from their annotations here.
        x.view().inject(this);

        name = getIntent().getStringExtra(NAME);
        address = getIntent().getStringExtra(ADDRESS);
        latitude = getIntent().getDoubleExtra(LATITUDE, 0);
        longitude = getIntent().getDoubleExtra(LONGITUDE, 0);
        // The MapView has to receive onCreate before getMap is called below; the other lifecycle
        // methods forward to it in the same way.
        mapView.onCreate(savedInstanceState);
        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        MyApngHelper.setContext(MyFacade.getContext());

        nameTv.setText(name);
        addressTv.setText(address);

        aMap = mapView.getMap();
        initMapStyle();
        checkPermission();
    }

    private void initMapStyle() {
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        // With this activity as the location source, the map calls activate and deactivate on it
        // to start and stop location updates for the my-location layer.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_mine);
        aMap.setMyLocationStyle(new MyLocationStyle().myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap)));

        Bitmap targetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_target_received);
        // The target marker takes the name as its title and the address as its snippet, and the
        // info window shows both.
        marker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(targetBitmap))
                .position(new LatLng(latitude, longitude, false)).title(name).snippet(address));

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Toggles the info window by hand; returning true marks the click as handled, so
                // the map's own click behaviour does not also run.
                if (infoShowing) {
                    marker.hideInfoWindow();
                } else {
                    marker.showInfoWindow();
                }

                infoShowing = !infoShowing;
                return true;
            }
        });
        marker.setToTop();
        // setToTop and a small z-index raise the target above overlays that have a lower z-index.
        marker.setZIndex(0.01f);
    }

    /**
     * Shows a progress dialog that stays up until the first fix, then starts the permission check.
     * Two timers can race: the 15000 ms one starts at once, and a 6000 ms one starts when the
     * check is granted or cancelled. Whichever fires first without a fix shows the failure dialog
     * and sets outOfTime, so the other does nothing. Example: a grant after 2 s makes the short
     * timer fire at about 8 s, well before the 15 s one.
     */
    private void checkPermission() {
        progressDialog = new MyProgressDialog(this);
        progressDialog.show();

        PermissionController.get().startCheck(this, false, new int[]{
                3001
        }, new IPermission() {
            @Override
            public void onGranted() {
                countDown(6000);
            }

            @Override
            public void onDenied() {
                // outOfTime stops pending timers and any later fix from acting once the screen is
                // closing.
                outOfTime = true;
                finish();
            }

            @Override
            public void onCancel() {
                countDown(6000);
            }
        });
        countDown(15000);
    }

    /**
     * Shows a connect-failure dialog after time ms unless a fix arrived, a timeout already
     * fired or the screen is closing. Confirming the dialog closes the activity.
     */
    private void countDown(int time) {
        ThreadHelper.runDelay(time, new Runnable() {
            @Override
            public void run() {
                if (firstLocated && !outOfTime && !isFinishing()) {
                    // Set before the dialog is shown, so the other pending timer and any fix that
                    // arrives later are ignored.
                    outOfTime = true;
                    final MyDialog dialog = new MyDialog(MapReceivedActivity.this);
                    dialog.setTitle(CommonUtils.getString(R.string.common_connect_failure));
                    dialog.setGravity(Gravity.CENTER);
                    dialog.setBlueBtnText(CommonUtils.getString(R.string.common_confirm));
                    dialog.setBlueBtnListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Event(R.id.map_received_back)
    private void onTapBack(View v) {
        finish();
    }

    @Event(R.id.map_received_focus)
    private void onTapFocus(View v) {
        // getMyLocation stays null until the map has received a fix, so before then a tap does
        // nothing.
        if (aMap.getMyLocation() != null) {
            moveCamera(aMap.getMyLocation().getLatitude(), aMap.getMyLocation().getLongitude());
        }
    }

    @Event(R.id.map_received_findPath)
    private void onTapFindPath(View v) {
        // The sheet offers two route options, and each one dismisses the sheet after launching.
        final SheetAction action = new SheetAction(v.getContext());
        action.addButton(CommonUtils.getString(R.string.location_amap), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNative_Gaode();
                action.dismiss();
            }
        });

        action.addButton(CommonUtils.getString(R.string.location_baidu_map), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNative_Baidu();
                action.dismiss();
            }
        });
        action.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        CommonHelper.paused();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MyFacade.setContext(this);
        CommonHelper.resumed();
        mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Every exit path goes through here, including the back button, the failure dialog and
     * permission denial, so each one plays the closing animation that matches the opening one in
     * onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            mLocationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setInterval(4000);

            mLocationClient.setLocationOption(locationOption);
            mLocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                if (firstLocated && !outOfTime) {
                    mListener.onLocationChanged(amapLocation);
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude, false), 15));
                    firstLocated = false;
                    progressDialog.dismiss();
                }
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * Animates to the given point while keeping the current zoom level.
     */
    private void moveCamera(double latitude, double longitude) {
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude, false),
                aMap.getCameraPosition().zoom));
    }

    /**
     * Walks the whole installed-package list looking for an exact package-name match and returns
     * false when none is found.
     */
    private boolean hasInstallGaode() {
        boolean hasInstalled = false;
        PackageManager pm = MyFacade.getContext().getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        for (PackageInfo pii : pinfo) {
            if ("com.autonavi.minimap".equals(pii.packageName)) {
                hasInstalled = true;
                break;
            }
        }
        return hasInstalled;
    }

    private boolean hasInstallBaidu() {
        boolean hasInstalled = false;
        PackageManager pm = MyFacade.getContext().getPackageManager();
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        for (PackageInfo pii : pinfo) {
            if ("com.baidu.BaiduMap".equals(pii.packageName)) {
                hasInstalled = true;
                break;
            }
        }
        return hasInstalled;
    }

    /**
     * When the app with this package is installed, opens navigation to the target with the
     * coordinates appended as double text. setPackage limits the URI to that app, and a launch
     * failure is logged instead of thrown. Otherwise a dialog reports the app as not installed.
     */
    private void startNative_Gaode() {
        if (this.hasInstallGaode()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("androidamap://navi?sourceApplication=yijian&poiname=sachsen&lat=" + latitude + "&lon=" + longitude + "&dev=0&style=2"));
                intent.setPackage("com.autonavi.minimap");
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }

        } else {
            // MyFacade's context is this activity while it is in front, because onCreate and
            // onResume both set it.
            final MyDialog myDialog = new MyDialog(MyFacade.getContext());
            myDialog.setTitle(String.format(getString(R.string.app_not_install), CommonUtils.getString(R.string.location_amap)));
            myDialog.setYellowBtnText(getString(R.string.okay));
            myDialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });
            myDialog.show();
        }
    }

    /**
     * With the app installed, Intent.getIntent parses an intent: URI that targets its package and
     * marks the destination as gcj02 coordinates. Otherwise the origin is PlayerProxy's stored
     * position, converted by CoordinateConverter from the BAIDU type, and a web direction page
     * opens through ACTION_VIEW. The outer try logs any parse, conversion or launch exception.
     */
    private void startNative_Baidu() {
        try {
            if (hasInstallBaidu()) {
                Intent intent = Intent.getIntent("intent://map/direction?origin=" + "我的位置&destination=latlng:" + latitude + "," + longitude +
                        "|name:" + "目的地" + "&mode=driving" + "&coord_type=gcj02"
                        + "&src=thirdapp.navi.sachsen.yijian#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                startActivity(intent); //启动调用
            } else {
                CoordinateConverter converter = new CoordinateConverter(this);
                converter.from(CoordinateConverter.CoordType.BAIDU);
                converter.coord(new DPoint(PlayerProxy.get().getLatitude(), PlayerProxy.get().getLongitude()));
                DPoint desLatLng = converter.convert();
                Uri uri = Uri.parse("http://api.map.baidu.com/direction?origin=latlng:" + desLatLng.getLatitude() + "," + desLatLng.getLongitude()
                        + "|name:" + "我的位置" + "&destination=latlng:" + latitude + "," + longitude
                        + "|name:目的地&mode=driving&coord_type=gcj02&region=null&output=html&src=sachsen|yijian");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }

    }
}
