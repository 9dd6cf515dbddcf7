/*
 * Holds the province and city lists for an address picker, along with the picker's current page
 * and a POI result list that other code sets. The lists are parsed once, when PureMVC calls
 * onRegister, from the raw province_code JSON. That JSON is an array of objects, each with a
 * province name and a cities array. get registers the proxy on first use, so callers receive an
 * instance whose onRegister has already run.
 */
package com.welrorel.host.model;

import android.webkit.WebView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

public class LocationSearchProxy extends Proxy
{
	public static final String NAME = "LocationSearchProxy";

    private ArrayList<Province> _provinces = new ArrayList<>();

    public static void register()
    {
        // Unlike get, this does not check hasProxy first.
        MyFacade.get().registerProxy(new LocationSearchProxy());
    }

    public LocationSearchProxy() {
        super(LocationSearchProxy.NAME);
    }

    public static void remove()
    {
        MyFacade.get().removeProxy(LocationSearchProxy.NAME);
    }

    public static LocationSearchProxy get()
    {
        if (!MyFacade.get().hasProxy(LocationSearchProxy.NAME)) LocationSearchProxy.register();

        return (LocationSearchProxy) MyFacade.get().retrieveProxy(LocationSearchProxy.NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("LocationSearchProxy: LocationSearchProxy");

        String content = CommonUtils.readFileFromRaw(R.raw.province_code);

        try {
            JSONArray array = new JSONArray(content);

            // A JSONException stops the loop. Provinces parsed before the bad entry stay in the
            // list, and the bad entry is not added because a province is added only after all its
            // cities are read.
            for (int i = 0; i < array.length(); i++) {
                Province province = new Province();
                JSONObject jsonItem = array.getJSONObject(i);
                String provinceName = jsonItem.getString("province");
                JSONArray provinceArray = jsonItem.getJSONArray("cities");
                province.name = provinceName;
                province.cities = new ArrayList<String>();
                for (int j = 0; j < provinceArray.length(); j++) {
                    // toString also accepts entries that are not strings; for example, the number
                    // 101 becomes "101".
                    String city = provinceArray.get(j).toString();
                    province.cities.add(city);
                }

                _provinces.add(province);
            }
        } catch (JSONException e) {
            LogUtil.e(e.toString());
        }
    }

    /***
     * 设置地址选择当前页
     * @param currentPage
     */
    public void setCurrentPage(int currentPage) {
        _currentPage = currentPage;
    }

    /***
     * 获取地址选择当前页
     */
    public int getCurrentPage() {
        return _currentPage;
    }

	/**
	 * Starts at 0 and is stored without range checks.
	 */
	private int _currentPage = 0;

    /***
     * 获取所有省份List
     */
    public ArrayList<Province> getProvinces() {
        // Returns the live list, so a caller's changes are seen by every other user.
        return _provinces;
    }
	
	public static class Province {
        public String name;
        public ArrayList<String> cities;
    }
	
	public void initWebView(WebView webView)
	{
	    
	}
	
	
	
	@Override
	public void onRemove()
	{
		super.onRemove();
		
		LogUtil.d("LocationSearchProxy: LocationSearchProxy");

	}

    /**
     * Null until setPoiInfoList is called, and stored exactly as given.
     */
    private List<PoiInfo> _poiInfoList;

    public List<PoiInfo> getPoiInfoList() {
        return _poiInfoList;
    }

    public void setPoiInfoList(List<PoiInfo> poiInfoList) {
        this._poiInfoList = poiInfoList;
    }

}
