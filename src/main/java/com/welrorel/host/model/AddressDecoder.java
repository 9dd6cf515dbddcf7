/*
 * Turns a longitude and latitude into country, province and city names and hands them to a
 * caller's OnGetGeoResult listener. It is a PureMVC mediator kept once in MyFacade, and onRegister
 * must have run before decodeAddress, because that is where the Baidu GeoCoder is created and the
 * R.array.province names are loaded into chinaCityMap. decodeAddress runs an SDK reverse geocode.
 * If the province or city is in that set, the names go straight to the listener with a fixed
 * Chinese country name. Otherwise decodeAddressByWebAPI posts to the Baidu geocoder web API, and
 * FanyiTask translates the three returned names on its own thread through BaiduFanyi.
 */
package com.welrorel.host.model;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class AddressDecoder extends Mediator
{
	public AddressDecoder(Context context)
	{
		super(NAME, null);		
		this.context = context;
	}
	
	public static final String NAME = "AddressDecoder";	
	
	/**
	 * Registers only when no mediator named NAME exists, so repeated calls keep the first instance
	 * and its Context.
	 */
	public static void register(Context context)
	{
		if ( !MyFacade.get().hasMediator(AddressDecoder.NAME))
			MyFacade.get().registerMediator(new AddressDecoder(context));
		
	}
	
	public static void remove()	{
		MyFacade.get().removeMediator(AddressDecoder.NAME);
	}

	public static AddressDecoder get()	{
		return (AddressDecoder)MyFacade.get().retrieveMediator(AddressDecoder.NAME);
	}
	
	/**
	 * The empty array means PureMVC sends this mediator no notifications, so handleNotification
	 * never has work to do.
	 */
	@Override
	public String[] listNotificationInterests()	{
		return new String[] {
				
			};
	}
	
	@Override
	public void handleNotification(INotification notification)
	{
	}

	
	private Context context;
	private GeoCoder search;
	/**
	 * Key and value are the same name, and the map is only queried with containsKey, so it acts as
	 * a set of known names.
	 */
	private TreeMap<String, String> chinaCityMap = new TreeMap<>();
	
	@Override
	public void onRegister()
	{
		// The GeoCoder is created here and not in the constructor, so decodeAddress works only
		// after PureMVC has called onRegister.
		search = GeoCoder.newInstance(); 
		buildChinaCityList();
	}

	@Override
	public void onRemove()
	{
		super.onRemove();
	}
	
	
	private void buildChinaCityList()
	{
		String[] cityList = context.getResources().getStringArray(R.array.province);
		for (String city : cityList)
		{
			chinaCityMap.put(city, city);
		}
	}
	
	
	
	public interface OnGetGeoResult
	{
		void onSuccessResult(String country, String province, String city);
		void onFailure();
	}
	
	
	
	/**
	 * Returns false and never calls the listener when listener is null, or when reverseGeoCode
	 * does not start or throws. A true result only means the request was submitted; the answer
	 * arrives later through the listener. Each call installs a new listener on the one shared
	 * GeoCoder.
	 */
	public boolean decodeAddress(double longitude, double latitude, final OnGetGeoResult listener)
	{
		if (listener == null)
			return false;
		// These copies are captured by the anonymous listener so the web fallback gets the same
		// coordinates.
		final double finalLat = latitude;
		final double finalLng = longitude;	

		ReverseGeoCodeOption opt = new ReverseGeoCodeOption();
		// LatLng takes latitude first, while this method's parameters put longitude first.
		LatLng l = new LatLng(finalLat, finalLng);
		opt.location(l);
		
		try
		{
			search.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener()
			{
				public void onGetGeoCodeResult(GeoCodeResult result)
				{
				}

				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result)
				{
					ReverseGeoCodeResult.AddressComponent address = result.getAddressDetail();
					if (address == null)
					{
						listener.onFailure();
					}
					else
					{
						// A match on either the province or the city is enough. When the SDK's
						// province appears in R.array.province, the names are reported as the SDK
						// gave them; any other result goes to the web API.
						if (chinaCityMap.containsKey(address.province) || chinaCityMap.containsKey(address.city))
						{
							listener.onSuccessResult("中国", address.province, address.city);	
						}
						else
						{
							decodeAddressByWebAPI(finalLng, finalLat, listener);
						}
					}		
				}
	
			}
			);
			boolean ok = search.reverseGeoCode(opt);
			return ok;
		}
		catch(Exception ex)
		{
			LogUtil.e("decodeAddress error");
		}
		
		return false;
	}
	
	
	private void decodeAddressByWebAPI(double longitude, double latitude, OnGetGeoResult callback)
	{
		if (callback == null)
			return;
		
		
		final String url = "http://api.map.baidu.com/geocoder/v2/";
	
		org.xutils.http.RequestParams rp = new org.xutils.http.RequestParams(url);
		List<org.xutils.common.util.KeyValue> params = new ArrayList<org.xutils.common.util.KeyValue>();
		String AK = x.app().getString(R.string.baidu_ak);
		params.add(new org.xutils.common.util.KeyValue("ak", AK));
		params.add(new org.xutils.common.util.KeyValue("output", "json"));
		// The location parameter is latitude first, e.g. "31.230000,121.470000". It is formatted
		// with Locale.US, so the decimal separator is always a dot.
		params.add(new org.xutils.common.util.KeyValue("location", String.format(Locale.US, "%f,%f", latitude, longitude)));
		
		try
		{
			org.xutils.http.body.UrlEncodedParamsBody b = new org.xutils.http.body.UrlEncodedParamsBody(params, "UTF-8");
			rp.setRequestBody(b);

			org.xutils.x.http().post(rp, new Callback.CommonCallback<String>() 
			{	
				public void onCancelled(Callback.CancelledException error)
				{
					callback.onFailure();
				}
			
			
				public void onError(Throwable ex, boolean isOnCallback)
				{  
					callback.onFailure();         
				}
			
				public void onFinished()
				{  
					                
				}
			
			
				// A nonzero status, or a JSONException such as a missing addressComponent field,
				// falls through to the onFailure call at the end.
				public void onSuccess(String result)
				{                
					//解析返回值 0 正确， 其它错误
					try
					{
						JSONObject jo = new JSONObject(result);
						int ok = jo.getInt("status");
						if (ok == 0)
						{
							JSONObject addressComponent = jo.getJSONObject("result").getJSONObject("addressComponent");
							String country = addressComponent.getString("country");
							String city = addressComponent.getString("city");
							String province = addressComponent.getString("province");
							
							// The names are translated on a new thread because each BaiduFanyi
							// blocks for up to 6500 ms waiting for its reply, so three names can
							// take about 19.5 s. The return that follows prevents the onFailure
							// below from also firing.
							Thread thread = new Thread(new FanyiTask(country, city, province, callback));
							thread.start();
							return;
						} 
						
					}	
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					callback.onFailure();
				}
				
				
			});	
		}
		catch (IOException e)
		{
			LogUtil.e("error, " + e);
		}
	}
	
	
	/**
	 * Translates each name in turn and reports them in the order country, province, city. Any
	 * exception is logged and reported to the callback through onFailure.
	 */
	private class FanyiTask implements Runnable
	{
		/**
		 * Takes its arguments in the order country, city, province, while the callback receives
		 * country, province, city.
		 */
		public FanyiTask(String country, String city, String province, AddressDecoder.OnGetGeoResult callback)
		{
			this.country = country;
			this.city = city;
			this.province = province;
			this.callback = callback;
		}
		AddressDecoder.OnGetGeoResult  callback;
		String country, city, province;
		
		@Override
		public void run() 
		{
			try
			{
				// If a translation yields no result, BaiduFanyi returns its input unchanged, so
				// the untranslated name is reported.
				country = new BaiduFanyi(country).toString();
				city = new BaiduFanyi(city).toString();
				province = new BaiduFanyi(province).toString();
				
				callback.onSuccessResult(country, province, city);
			}
			catch(Exception ex)
			{
				LogUtil.e("error, " + ex);
				callback.onFailure();
			}
			
		}
		
	}
}
