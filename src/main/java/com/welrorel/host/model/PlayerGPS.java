/*
 * A PureMVC mediator that polls the device position in the background and runs place searches
 * through the Baidu location and search SDKs. Registering it runs onRegister, which sets up a
 * single-shot LocationClient, starts a polling thread and builds the PoiSearch. Each cycle of
 * run() closes fetchCV, starts the client, waits up to 10 s for onReceiveLocation to open it, then
 * stops the client and pauses 45 s. onReceiveLocation sends the fix to the server on the first
 * success or after a move of more than 1000 m, then stores the location fields in PlayerProxy.
 * searchNearby and searchInCity start queries whose results the POI listener writes into
 * LocationSearchProxy before sending a UI notification.
 */
package com.welrorel.host.model;

import android.content.Context;
import android.os.ConditionVariable;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.UploadLocationRequest;
import com.melnedor.AppUtils;
import com.melnedor.ThreadHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PlayerGPS extends Mediator implements Runnable, BDLocationListener {
    public static final String NAME = "PlayerGPS";
    private LocationClient client;
    /**
     * Loop flag read by run(). onRegister sets it before the thread starts and onRemove clears it,
     * which ends the loop at its next check.
     */
    private boolean bRunning = false;
    private Thread thread;
    private PoiSearch _poiSearch;
    /**
     * Gate between run() and onReceiveLocation. It is closed before each start and opened by the
     * callback, so block() returns as soon as a fix arrives or after its timeout.
     */
    private ConditionVariable fetchCV;
    public Context _context;

    public PlayerGPS(Context c) {
        super(NAME, null);
        fetchCV = new ConditionVariable();
        _context = c;
    }

    /**
     * Does nothing when a mediator with this name already exists, so onRegister, and with it the
     * polling thread, runs once per registration.
     */
    public static void register(Context c) {
        if (!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new PlayerGPS(c));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Registers with x.app() first, so the first call to get() also starts GPS polling.
     */
    public static PlayerGPS get() {
        PlayerGPS.register(x.app());
        return (PlayerGPS) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
        };
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        SDKInitializer.initialize(_context.getApplicationContext());
        client = new LocationClient(_context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // A scan span of 0 asks for a single fix per client.start(); the repeating schedule comes
        // from run().
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(true);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(true);
        client.setLocOption(option);
        client.registerLocationListener(this);
        // Set before thread.start() so that run() does not find the flag false and exit at once.
        bRunning = true;
        thread = new Thread(this);
        thread.start();
        // searchNearby and searchInCity use _poiSearch, so they work only after registration has
        // reached this point.
        initPoiSearch();
    }

    @Override
    public void onRemove() {
        LogUtil.d("注销");
        bRunning = false;
        thread.interrupt();
        // The client is stopped and nulled only when it is currently started.
        if(client != null && client.isStarted()) {
            client.stop();
            client = null;
        }
    }

    public void initPoiSearch() {
        _poiSearch = PoiSearch.newInstance();
        OnGetPoiSearchResultListener _poiListener = new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // A null or not-found result clears the list but still sends one notification. The
                // page checked here is the one stored by an earlier result, because this path does
                // not update it.
                if (result == null
                        || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                    LogUtil.w("LocationSearch NULL");
                    LocationSearchProxy.get().setPoiInfoList(null);
                    if(LocationSearchProxy.get().getCurrentPage()==0){
                        MyFacade.get().sendUINotification("UiRefreshLocation");
                    }else{
                        MyFacade.get().sendUINotification("UiLocationLoadMore");
                    }
                    return;
                }
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    // The stored page number then chooses the notification below. For example,
                    // page 0 gives UiRefreshLocation and page 2 gives UiLocationLoadMore.
                    LocationSearchProxy.get().setPoiInfoList(result.getAllPoi());
                    LocationSearchProxy.get().setCurrentPage(result.getCurrentPageNum());
                    LogUtil.w("LocationSearch pageNum : " + result.getTotalPageNum());
                    List<PoiInfo> addressInfoList = result.getAllPoi();
                    if(addressInfoList!=null){
                        for (PoiInfo addressInfo : addressInfoList) {
                            LogUtil.w("LocationSearch " + "name: " + addressInfo.name + " address: " + addressInfo.address);
                        }
                    }else{
                        LogUtil.w("LocationSearch " + "NULL");
                    }
                } else {
                    LogUtil.w("LocationSearch NULL");
                    // Any other error code also clears the list and falls through to the same
                    // notification choice.
                    LocationSearchProxy.get().setPoiInfoList(null);
                }
                if(LocationSearchProxy.get().getCurrentPage()==0){
                    MyFacade.get().sendUINotification("UiRefreshLocation");
                }else{
                    MyFacade.get().sendUINotification("UiLocationLoadMore");
                }
            }
            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
                if (result != null) {
                    LogUtil.w("LocationSearch " + "detailAddress: " + result.getAddress() + " detailName: " + result.getName());
                } else {
                    LogUtil.w("LocationSearch " + " detail  null");
                }
            }
        };
        _poiSearch.setOnGetPoiSearchResultListener(_poiListener);
    }

    /**
     * Searches around the last position stored in PlayerProxy, which onReceiveLocation keeps up to
     * date. It asks for the first page of 20 results with the radius set to Integer.MAX_VALUE, and
     * returns true only when a query was issued. A blank or null keyword clears the list, sends
     * UiRefreshLocation at once and returns false.
     */
    public boolean searchNearby(String keyWord){
        boolean ok = false;
        if(keyWord!=null&&!keyWord.trim().isEmpty()){
            _poiSearch.searchNearby(new PoiNearbySearchOption().location(
                    new LatLng(PlayerProxy.get().getLatitude(), PlayerProxy.get().getLongitude())).keyword(keyWord)
                    .pageNum(0).pageCapacity(20).radius(Integer.MAX_VALUE));
            ok=true;
        }else{
            LocationSearchProxy.get().setPoiInfoList(null);
            MyFacade.get().sendUINotification("UiRefreshLocation");
        }
        return ok;
    }

    /**
     * pageNum is passed through for paging. When the city or keyword is blank, the same
     * clear-and-notify step as the listener's not-found path runs synchronously and the method
     * returns false.
     */
    public boolean searchInCity(String city,String keyWord,int pageNum){
        boolean ok = false;
        if(city!=null&&!city.trim().isEmpty()&&keyWord!=null&&!keyWord.trim().isEmpty()){
            _poiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(keyWord).pageNum(pageNum).pageCapacity(20));
            ok = true;
        }else{
            LocationSearchProxy.get().setPoiInfoList(null);
            if(LocationSearchProxy.get().getCurrentPage()==0){
                MyFacade.get().sendUINotification("UiRefreshLocation");
            }else{
                MyFacade.get().sendUINotification("UiLocationLoadMore");
            }
        }
        return ok;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Opened before the type check, so run() is released even when the fix failed.
        fetchCV.open();
        int locType = location.getLocType();
        // Only GPS, network, offline and cache fixes are used. Other codes are logged and dropped
        // without touching PlayerProxy.
        if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation
                && locType != BDLocation.TypeOffLineLocation && locType != BDLocation.TypeCacheLocation) {
            LogUtil.w("定位失败: " + locType);
            return;
        }
        double lng = location.getLongitude();
        double lat = location.getLatitude();
        PlayerProxy player = PlayerProxy.get();

        LogUtil.v(String.format(Locale.getDefault(), "定位:(%f, %f, %s, %s)", location.getLatitude(),
                location.getLongitude(), location.getProvince(), location.getCity()));
        Gender sex = Gender.findByValue(player.getGender());
        UploadLocationRequest request = new UploadLocationRequest(player.getUID(), player.getToken(),
                lng, lat, sex, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                LogUtil.v("上传GPS信息...OK");
                // Set only on success, so a failed first upload is tried again on the next fix.
                SettingProxy.get().setUploadGps(true);
            }
            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("上传GPS信息..." + code);
            }
        });
        // Upload on first fix, afterwards only when moved more than 1000 m
        if (!SettingProxy.get().isUploadGPS()) {
            x.task().run(request);
        }
        else {
            // Compares the new fix with the previous one still held in PlayerProxy, so it must run
            // before the setters below overwrite it. A fix 1500 m away triggers an upload, while
            // one 800 m away only updates the local fields.
            double d = getDistance(lat, lng, player.getLatitude(), player.getLongitude());
            if (d > 1000) {
                x.task().run(request);
            }
        }

        // 更新本地位置
        player.setLongitude(lng);
        player.setLatitude(lat);
        player.setCity(location.getCity());
        player.setCityCode(location.getCityCode());
        player.setProvince(location.getProvince());
        player.setCountry(location.getCountry());
        player.setDistrict(location.getDistrict());
    }

    @Override
    public void run() {
        LogUtil.i("GPS定位开始运行！");
        while (bRunning) {
            // When the app is in the background, the client is not started and the state is
            // checked again every 20 s.
            if(!AppUtils.State.FOREGROUND.equals(AppUtils.checkState(_context))){
                LogUtil.i("GPS功能暂时停止中, 因为App并不在前台运行.");
                ThreadHelper.sleep(20000);
                continue;
            }
            try {
                // Closing first keeps an open left from the previous cycle from making block()
                // return at once.
                fetchCV.close();
                client.start();
                fetchCV.block(10000);
                // The client runs only during the wait window. A full cycle is the fix wait of at
                // most 10 s plus the 45 s pause.
                client.stop();
                ThreadHelper.sleep(45000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogUtil.i("GPS定位停止运行！");
    }

    /**
     * Wraps both points as LatLng and returns DistanceUtil's distance, which onReceiveLocation
     * compares against 1000 m.
     */
    public double getDistance(double lat_a, double lng_a, double lat_b, double lng_b) {
        LatLng pt1 = new LatLng(lat_a, lng_a);
        LatLng pt2 = new LatLng(lat_b, lng_b);
        return DistanceUtil.getDistance(pt1, pt2);
    }
}
