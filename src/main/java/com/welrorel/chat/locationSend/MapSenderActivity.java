/*
 * Lets the user pick a place on an AMap map and send it as a location message to the conversation
 * whose id arrives in the UID extra. The screen waits for the first location fix behind a progress
 * dialog, and timers close it if no fix arrives. After that, finished camera moves drive a
 * nearby-place search and the search box drives a keyword search; both feed list adapters through
 * the public refresh and load-more methods. Choices are kept in the shared MapSenderVM, and
 * short-lived flags such as focusing and selectingLocation tell the camera listener why the camera
 * moved. Sending takes a map screenshot, saves a thumbnail named by the coordinates, queues a
 * pending message and closes the screen.
 */
package com.welrorel.chat.locationSend;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Acts as its own LocationSource for the map and as the location client's listener, so fixes flow
 * from activate through onLocationChanged into the map's blue dot.
 */
public class MapSenderActivity extends AppCompatActivity
        implements AMap.OnMapScreenShotListener, LocationSource, AMapLocationListener {

    /**
     * Intent extra key whose string value becomes uid, the conversation the location message is
     * queued for in send().
     */
    public static final String UID = "UID";

    @ViewInject(R.id.mapView)
    private MapView mapView;
    private AMap aMap;
    /**
     * Callback the map hands over in activate; set to null in deactivate, and onLocationChanged
     * does nothing while it is null.
     */
    private OnLocationChangedListener mListener;
    /**
     * Created lazily in activate, so repeated activation reuses one client; stopped, destroyed and
     * cleared in deactivate.
     */
    private AMapLocationClient mLocationClient;

    @ViewInject(R.id.map_bitmap)
    private ImageView mapBitmap;

    @ViewInject(R.id.map_target)
    private View target;
    @ViewInject(R.id.map_target_label)
    private TextView targetLabel;
    @ViewInject(R.id.map_focus_on_black_roof)
    private View focusOnBlackRoof;

    private LocationNearBySearchAdapter _nearByAdapter;
    private LocationKeySearchAdapter _keyAdapter;

    @ViewInject(R.id.map_search_list_view)
    private ListView _nearByListView;
    @ViewInject(R.id.map_key_search_list_view)
    private ListView _listView;

    @ViewInject(R.id.map_search_list_view_progress)
    private View _nearByProgress;
    @ViewInject(R.id.map_key_search_list_view_progress)
    private View _keyProgress;

    /**
     * Made visible only during the short windows after a list pick, while selectingLocation or
     * selectingSearchLocation is true.
     */
    @ViewInject(R.id.map_blocker)
    private View _mapBlocker;
    @ViewInject(R.id.map_layout_top)
    private View top;
    @ViewInject(R.id.map_search_cancel)
    private View searchCancel;
    @ViewInject(R.id.map_search_edit)
    private EditText searchEdit;
    @ViewInject(R.id.map_search_result_layout)
    private View searchResultLayout;
    @ViewInject(R.id.map_key_search_list_view_none)
    private View _searchNoneTV;
    @ViewInject(R.id.map_search_layout)
    private View searchLayout;
    @ViewInject(R.id.map_search_list_view_more)
    private LoadMoreListViewContainer _nearByLoadMoreContainer;
    @ViewInject(R.id.map_key_search_list_view_more)
    private LoadMoreListViewContainer _loadMoreContainer;
    @ViewInject(R.id.map_search_list_view_none)
    private View _noneLayout;

    @ViewInject(R.id.map_content_layout)
    private View mapContentLayout;

    /**
     * True for a short window after a nearby-list pick; the camera listener then skips a new
     * nearby search so the list and its selection stay put, and further picks and the locate
     * button are ignored.
     */
    private boolean selectingLocation = false;
    /**
     * True for a short window after a keyword-result pick, so the camera listener keeps the
     * search-result mode that the pick just set.
     */
    private boolean selectingSearchLocation = false;

    /**
     * Whether the current camera target is the user's own position; copied from focusing each time
     * a camera move finishes.
     */
    private boolean isMyLocation = true;
    /**
     * Set once waiting has ended by a timer or by permission denial; after that no timer shows its
     * dialog and no fix is taken as the first one.
     */
    private boolean outOfTime = false;
    /**
     * True only briefly after a programmatic move to the user's position, letting
     * onCameraChangeFinish tell that move apart from a drag or list pick.
     */
    private boolean focusing = false;
    /**
     * Guards focusON so focusing the search box again while search is open does not replay the
     * opening animation.
     */
    private boolean searchOpened = false;
    /**
     * Stays true until the first successful fix; countDown reads it to decide whether to report
     * failure.
     */
    private boolean firstLocated = true;
    /**
     * Makes send() act once, however many screenshot paths reach it.
     */
    private boolean alreadySend = false;
    private String uid;

    /**
     * Shown while waiting for the first fix and again while sending; dismissed by the first fix or
     * by send().
     */
    private MyProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        // Fills the @ViewInject fields and wires the @Event handlers, so it must run before any
        // view field is used.
        x.view().inject(this);

        uid = getIntent().getStringExtra(UID);

        // Must come before init(), which reads the map from mapView.
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        MyApngHelper.setContext(MyFacade.getContext());
        // Registers this screen with MapSenderVM; onResume registers it again and onDestroy
        // removes it.
        MapSenderVM.register(this);
        // Starts the wait timers and shows the progress dialog before init() turns on the location
        // layer.
        checkPermission();
        init();
    }

    private void checkPermission() {
        // The dialog stays up until the first location fix or until a failure closes the screen.
        progressDialog = new MyProgressDialog(this);
        progressDialog.show();
        // Granting or cancelling starts a shorter timer of 6000, while denial gives up at once and
        // closes the screen.
        PermissionController.get().startCheck(this, false, new int[]{3001}, new IPermission() {
            @Override
            public void onGranted() {
                countDown(6000);
            }

            @Override
            public void onDenied() {
                outOfTime = true;
                finish();
            }

            @Override
            public void onCancel() {
                countDown(6000);
            }
        });
        // Runs whatever the permission outcome, so the screen gives up after this delay even if no
        // permission callback arrives; whichever timer fires first with no fix shows the dialog.
        countDown(15000);

    }

    /**
     * Fires only if no location fix has arrived, no earlier timer or denial has already given
     * up and the screen is not closing. It sets outOfTime first, so later timers do nothing.
     */
    private void countDown(int time) {
        // The runnable reads the flags when it fires, not when it is scheduled, so a fix that
        // arrives meanwhile cancels it in effect.
        ThreadHelper.runDelay(time, new Runnable() {
            @Override
            public void run() {
                if (firstLocated && !outOfTime && !isFinishing()) {
                    outOfTime = true;
                    final MyDialog dialog = new MyDialog(MapSenderActivity.this);
                    // The dialog's only button closes both the dialog and the screen.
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

    /**
     * 调用onRequestPermissionsResult回调响应权限允许回调
     *
     * @param requestCode  请求权限时的返回码
     * @param permissions  请求的权限列表
     * @param grantResults 权限对应返回码列表
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to PermissionController, whose startCheck call in checkPermission
        // asked for it.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 初始化地图与列表
     *
     */
    private void init() {
        // Every finished camera move, whether from a drag, a list pick or the locate button,
        // passes through the onCameraChangeFinish listener set below.
        aMap = mapView.getMap();
        initMapStyle();
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Bounces the centre pin and its label each time the camera settles.
                MyAnimatorSetHelper.jump(target, targetLabel, LocalDisplay.dp2px(16), 200, null);
                // focusing is only true within the short window after onTapFocus or the first fix
                // moved the camera, so a drag leaves isMyLocation false and the label shows the
                // target text.
                isMyLocation = focusing;
                targetLabel.setText(focusing ? CommonUtils.getString(R.string.location_send_my_location)
                        : CommonUtils.getString(R.string.location_send_target_location));
                // A move not caused by a keyword pick leaves search-result mode, so the name falls
                // back to the generic label below.
                if (!selectingSearchLocation) {
                    MapSenderVM.get().setSearchResult(false);
                }
                // After a nearby-list pick the list is left as it is; otherwise it is cleared and
                // searched again around the new centre.
                if (!selectingLocation) {
                    // A keyword pick has already set its own display name, which is kept here.
                    if (!MapSenderVM.get().isSearchResult()) {
                        MapSenderVM.get().setDisplayName(isMyLocation ? CommonUtils.getString(R.string.location_send_my_location)
                                : CommonUtils.getString(R.string.location_send_target_location));
                    }
                    _nearByAdapter.clear();
                    _nearByProgress.setVisibility(View.VISIBLE);
                    _noneLayout.setVisibility(View.GONE);
                    MapNearBySearchHelper.get().search(cameraPosition.target);
                }
            }
        });
        _nearByListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping the already selected row, or tapping during the window, does nothing.
                if (_nearByAdapter.getSelectedIndex() == position || selectingLocation) {
                    return;
                }
                _nearByAdapter.setSelectedIndex(position);
                _nearByAdapter.notifyDataSetChanged();
                MapSenderVM.get().setName(_nearByAdapter.getName(position));
                MapSenderVM.get().setAddress(_nearByAdapter.getAddress(position));
                MapSenderVM.get().setLatitude(_nearByAdapter.getLatitude(position));
                MapSenderVM.get().setLongitude(_nearByAdapter.getLongitude(position));
                // Set before moveCamera so the resulting camera callback, if it arrives within the
                // window, skips the nearby search that would wipe this list.
                selectingLocation = true;

                // debounce
                _mapBlocker.setVisibility(View.VISIBLE);
                // Clears the flag and hides the blocker after the delay.
                ThreadHelper.runDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        selectingLocation = false;
                        _mapBlocker.setVisibility(View.GONE);
                    }
                });

                moveCamera(_nearByAdapter.getLatitude(position), _nearByAdapter.getLongitude(position));
            }
        });

        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Unlike a nearby pick, this also sets the display name and turns on search-result
                // mode, which the camera listener keeps because selectingSearchLocation is true.
                MapSenderVM.get().setDisplayName(_keyAdapter.getName(position));
                MapSenderVM.get().setAddress(_keyAdapter.getAddress(position));
                MapSenderVM.get().setName(_keyAdapter.getName(position));
                MapSenderVM.get().setLatitude(_keyAdapter.getLatitude(position));
                MapSenderVM.get().setLongitude(_keyAdapter.getLongitude(position));
                MapSenderVM.get().setSearchResult(true);

                selectingSearchLocation = true;

                // debounce
                _mapBlocker.setVisibility(View.VISIBLE);
                ThreadHelper.runDelay(200, new Runnable() {
                    @Override
                    public void run() {
                        selectingSearchLocation = false;
                        _mapBlocker.setVisibility(View.GONE);
                    }
                });
                // selectingLocation stays false here, so the camera listener still runs a fresh
                // nearby search around the picked place.
                moveCamera(MapSenderVM.get().getLatitude(), MapSenderVM.get().getLongitude());
                // Closes the search panel, which also clears the search text.
                focusOFF();
            }
        });

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!searchOpened) {
                        focusON();
                    }
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The results panel is only shown for non-empty text, but a search runs on every
                // change, including when the text becomes empty.
                if (searchEdit.getText().length() != 0) {
                    searchResultLayout.setVisibility(View.VISIBLE);
                } else {
                    searchResultLayout.setVisibility(View.GONE);
                }
                _keyAdapter.clear();
                _keyProgress.setVisibility(View.VISIBLE);
                _searchNoneTV.setVisibility(View.GONE);
                // Searches near the current camera centre, so the results depend on where the map
                // is.
                MapKeySearchHelper.get().search(aMap.getCameraPosition().target, searchEdit.getText().toString());
            }
        });
        _keyAdapter = new LocationKeySearchAdapter();
        _listView.setAdapter(_keyAdapter);

        // The footer starts hidden; the container shows and updates it through the loadMoreFinish
        // calls below.
        SimpleFooterView keyFooterView = new SimpleFooterView(this);
        keyFooterView.setVisibility(View.GONE);
        _loadMoreContainer.setLoadMoreView(keyFooterView);
        _loadMoreContainer.setLoadMoreUIHandler(keyFooterView);
        // Reaching the end of the list asks the keyword helper for its next page.
        _loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                MapKeySearchHelper.get().searchMore();
            }
        });

        _nearByAdapter = new LocationNearBySearchAdapter();
        _nearByListView.setAdapter(_nearByAdapter);

        SimpleFooterView nearByFooterView = new SimpleFooterView(this);
        nearByFooterView.setVisibility(View.GONE);
        _nearByLoadMoreContainer.setLoadMoreView(nearByFooterView);
        _nearByLoadMoreContainer.setLoadMoreUIHandler(nearByFooterView);
        // Reaching the end of the list asks the nearby helper for its next page.
        _nearByLoadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                MapNearBySearchHelper.get().searchMore();
            }
        });
        _listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the list still scroll and take clicks after the keyboard is
                // hidden.
                KeyboardHelper.get(MapSenderActivity.this).hide(searchEdit);
                return false;
            }
        });
    }

    private void initMapStyle() {
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // With this class as the source and the layer enabled on the next line, the map calls
        // activate to start locating.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_location_mine);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bm));
        // Zero stroke and fully transparent colours hide the accuracy circle, leaving only the
        // custom icon.
        myLocationStyle.strokeWidth(0);
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        aMap.setMyLocationStyle(myLocationStyle);
    }

    /**
     * Fills the nearby list with a fresh first page. In loadMoreFinish(emptyResult, hasMore), a
     * non-empty page allows more loading, while an empty or null page shows the none layout and
     * stops it.
     */
    public void refreshNearByLocations() {
        _nearByProgress.setVisibility(View.GONE);
        _nearByAdapter.refresh(MapNearBySearchHelper.get().getPoiItems());
        if (MapNearBySearchHelper.get().getPoiItems() == null || MapNearBySearchHelper.get().getPoiItems().size() == 0) {
            _noneLayout.setVisibility(View.VISIBLE);
        }
        // Returns to the top because the contents were replaced.
        _nearByListView.smoothScrollToPosition(0);
        _nearByLoadMoreContainer.loadMoreFinish(false, (MapNearBySearchHelper.get().getPoiItems() != null && MapNearBySearchHelper.get().getPoiItems().size() != 0));
    }

    public void loadMoreNearByLocations() {
        _nearByAdapter.loadMore(MapNearBySearchHelper.get().getPoiItems());
        // Appends a page; an empty or null page is marked as an empty result but still reports
        // more available.
        _nearByLoadMoreContainer.loadMoreFinish(MapNearBySearchHelper.get().getPoiItems() == null || MapNearBySearchHelper.get().getPoiItems().size() == 0, true);
    }

    public void loadMoreNearByLocationsNone() {
        // Empty result while still reporting more available.
        _nearByLoadMoreContainer.loadMoreFinish(true, true);
    }

    public void nearByLocationsAtLastPage() {
        // Final page: no further loading is offered.
        _nearByLoadMoreContainer.loadMoreFinish(true, false);
    }

    /**
     * Same steps as refreshNearByLocations, applied to the keyword list.
     */
    public void refreshKeyLocations() {
        _keyProgress.setVisibility(View.GONE);
        _keyAdapter.refresh(MapKeySearchHelper.get().getPoiItems());
        _listView.smoothScrollToPosition(0);
        if (MapKeySearchHelper.get().getPoiItems() == null || MapKeySearchHelper.get().getPoiItems().size() == 0) {
            _searchNoneTV.setVisibility(View.VISIBLE);
        }
        _loadMoreContainer.loadMoreFinish(false, (MapKeySearchHelper.get().getPoiItems() != null && MapKeySearchHelper.get().getPoiItems().size() != 0));
    }

    public void loadMoreKeyLocations() {
        _keyAdapter.loadMore(MapKeySearchHelper.get().getPoiItems());
        _loadMoreContainer.loadMoreFinish(MapKeySearchHelper.get().getPoiItems() == null || MapKeySearchHelper.get().getPoiItems().size() == 0, true);
    }

    public void keyLocationsAtLastPage() {
        _loadMoreContainer.loadMoreFinish(true, false);
    }

    @Event(R.id.nav_back)
    private void onTapBack(View view) {
        finish();
    }

    @Event(R.id.nav_right)
    private void onTapSend(View view) {
        // Nothing is sent until MapSenderVM reports it ready.
        if (!MapSenderVM.get().isReady()) {
            return;
        }
        progressDialog.show();
        // The screenshot, thumbnail and message follow in snapshot() and send().
        snapshot();
    }

    @Event(R.id.map_layout_my_location)
    private void onTapFocus(View view) {
        // Needs a known own position, and is ignored during a nearby pick window.
        if (aMap.getMyLocation() == null || selectingLocation) {
            return;
        }
        // Opens the window in which the coming camera callback labels the spot as the user's
        // location.
        focusing = true;
        ThreadHelper.runDelay(200, new Runnable() {
            @Override
            public void run() {
                focusing = false;
            }
        });
        moveCamera(aMap.getMyLocation().getLatitude(), aMap.getMyLocation().getLongitude());
    }

    private void focusON() {
        // Set first so the focus listener does not start the animation a second time.
        searchOpened = true;
        top.setVisibility(View.VISIBLE);
        top.setTranslationY(0);
        focusOnBlackRoof.setVisibility(View.VISIBLE);
        searchCancel.setVisibility(View.VISIBLE);
        mapContentLayout.setTranslationY(0);
        // Taps on the overlay and the cancel button stay off until the slide ends, so they cannot
        // close search mid-animation.
        focusOnBlackRoof.setClickable(false);
        searchCancel.setClickable(false);
        MyAnimatorSetHelper.alphaShow(focusOnBlackRoof, 300);
        // Slides the map content and top bar up by the bar's height, while the overlay slides up
        // from below into place.
        new MyAnimatorSetHelper().refresh().setDuration(200).playWith3AfterTheLast(
                ObjectAnimator.ofFloat(mapContentLayout, "translationY", -top.getHeight()),
                ObjectAnimator.ofFloat(top, "translationY", -top.getHeight()),
                ObjectAnimator.ofFloat(focusOnBlackRoof, "translationY", top.getHeight(), 0)
        ).setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // With the bar hidden, the offsets return to zero and taps on the overlay and
                // cancel button are enabled.
                mapContentLayout.setTranslationY(0);
                top.setVisibility(View.GONE);
                top.setTranslationY(0);
                focusOnBlackRoof.setClickable(true);
                searchCancel.setClickable(true);
            }
        }).start();
    }

    private void focusOFF() {
        searchOpened = false;
        focusOnBlackRoof.setVisibility(View.GONE);
        // Clearing the text fires the text watcher, which hides the results panel.
        searchEdit.setText("");
        KeyboardHelper.get(MyFacade.getContext()).hide(searchEdit);
        top.setVisibility(View.VISIBLE);
        searchCancel.setVisibility(View.GONE);
        // Starts from the raised position focusON left, with the bar visible again, then animates
        // both views back down to zero.
        mapContentLayout.setTranslationY(-top.getHeight());
        top.setTranslationY(-top.getHeight());
        new MyAnimatorSetHelper().refresh().setDuration(200).playWith(
                ObjectAnimator.ofFloat(top, "translationY", 0),
                ObjectAnimator.ofFloat(mapContentLayout, "translationY", 0)
        ).start();
        KeyboardHelper.get(this).hide(searchEdit);
        // Dropping focus lets the next tap on the box call focusON again.
        searchEdit.clearFocus();
    }

    @Event(R.id.map_focus_on_black_roof)
    private void onTapBlackRoof(View view) {
        focusOFF();
    }

    @Event(R.id.map_search_cancel)
    private void onTapSearchCancel(View view) {
        focusOFF();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        CommonHelper.paused();
        // The map view follows the activity's lifecycle.
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MyFacade.setContext(this);
        CommonHelper.resumed();
        mapView.onResume();
        // Registers again so the shared model points at this screen after returning to it.
        MapSenderVM.register(this);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Unregisters from the shared model as the screen goes away.
        MapSenderVM.remove();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map view store its own state with the activity's.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, including the timers and send(), uses this closing transition.
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap, int i) {
        if (bitmap != null) {
            if (i != 0) { // load done
                // Shows the finished shot in mapBitmap and turns the location layer back on.
                mapBitmap.setImageBitmap(bitmap);
                aMap.setMyLocationEnabled(true);
            } else { // loading, take screen-shot again
                // Retries on a background thread after one second, passing this activity so the
                // result comes back here; a null bitmap ends the loop.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        aMap.getMapScreenShot(MapSenderActivity.this);
                    }
                }).start();
            }
        }
    }

    /**
     * 激活定位
     *
     * @param listener 发生变化的listener
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // Kept on every call, while the client is built only the first time.
        mListener = listener;
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            //设置定位参数
            AMapLocationClientOption mLocOption = new AMapLocationClientOption();
            //设置定位监听
            mLocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位间隔
            mLocOption.setInterval(2000);
            mLocationClient.setLocationOption(mLocOption);
            mLocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Clearing the listener makes any fix that arrives afterwards do nothing.
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }

    @Override
    public void onLocationChanged(final AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                // Only the first successful fix before any timeout counts; later fixes, and any
                // fix after the screen gave up, are not passed to the map.
                if (firstLocated && !outOfTime) {
                    focusing = true;
                    // The short focusing window makes the camera callback from the move below
                    // label the spot as the user's location.
                    ThreadHelper.runDelay(200, new Runnable() {
                        @Override
                        public void run() {
                            focusing = false;
                        }
                    });
                    mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                    // Zooms to level 15 once; later camera moves keep whatever zoom the user sets.
                    this.aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                    // Clearing firstLocated makes every pending countDown timer do nothing.
                    firstLocated = false;
                    progressDialog.dismiss();
                }
            } else {
                // Failures are only logged; the timers handle giving up.
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }


    }

    /**
     * Recentres without animation and keeps the current zoom.
     */
    private void moveCamera(double latitude, double longitude) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude, false),
                aMap.getCameraPosition().zoom));
    }

    private void snapshot() {
        // Hides the location layer so the own-location icon is left out of the image.
        aMap.setMyLocationEnabled(false);
        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {

            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int i) {
                // i != 0 marks a fully drawn map, as in onMapScreenShot above; otherwise the
                // message goes out without a thumbnail.
                if (i != 0 && bitmap != null) {
                    // The file name comes from the coordinates, e.g. latitude 31.5 and longitude
                    // 121.25 give 31.5,121.25.jpg, so the same spot reuses one file.
                    String name = String.valueOf(MapSenderVM.get().getLatitude() + ","
                            + MapSenderVM.get().getLongitude());
                    File directory = new File(ImageDirectory.DOWNLOAD, "MapSnapshot");
                    directory.mkdirs();
                    File file = new File(directory, name + ".jpg");
                    if (!file.exists()) {
                        int width = LocalDisplay.dp2px(180);
                        int height = LocalDisplay.dp2px(90);
                        // Crops and scales to 180 by 90 dp; the option recycles the source bitmap.
                        Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        bitmap.recycle();
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            // Written as JPEG at quality 60.
                            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            // A write failure still sends; alreadySend keeps the later send() from
                            // queuing a second message.
                            send();
                            LogUtil.e(e.getMessage());
                        }
                        thumbBitmap.recycle();
                        send();
                    } else {
                        // An existing thumbnail for these coordinates is reused.
                        send();
                    }

                } else {
                    send();
                }
            }
        });
    }

    private void send() {
        if (!alreadySend) {
            alreadySend = true;
            progressDialog.dismiss();
            // Queues a location message for uid with the chosen coordinates, name and address; the
            // last argument is an empty string.
            MessageDataProxy.get().addPendingMessage(uid, MessageDataProxy.MsgContentType.kLOCATION,
                    MapSenderVM.get().getLatitude(), MapSenderVM.get().getLongitude(),
                    MapSenderVM.get().getName(), MapSenderVM.get().getAddress(), "");
            // Posts the MESSAGE_PENDING notification after queuing, then closes the screen.
            MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
            finish();
        }
    }
}
