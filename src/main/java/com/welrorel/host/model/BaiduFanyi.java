/*
 * Translates one string from English to Chinese through the Baidu translate web API, and does so
 * synchronously. The constructor sends the request and blocks the calling thread on a
 * ConditionVariable for at most 6500 ms, and toString then returns the result. query_result starts
 * out as the input and is replaced only when a reply holds trans_result, so an error, a cancel, a
 * timeout or an unparseable reply leaves the original text.
 */
package com.welrorel.host.model;

import android.os.ConditionVariable;

import com.welrorel.host.R;

import in.srain.cube.util.Encrypt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 百度翻译
 *
 */
public class BaiduFanyi
{
	/**
	 * A null query throws. An empty string is still sent. Any exception from postBaidu is logged
	 * and rethrown to the caller.
	 */
	public BaiduFanyi(String query) throws Exception
	{
		if (query == null)
		{
			query_result = "";
			throw new Exception("query cannot empty");
		}
		
		try
		{
			this.query_result = query;
			postBaidu(query);
		}
		catch (Exception ex)
		{
			LogUtil.e("error, " + ex);
			throw ex;
		}
		
	}
	
	public String toString()
	{
		return query_result;
	}
	
	private String query_result = "";
	
	
	
	/**
	 * 翻译请求
	 * @param query
	 * @throws Exception
	 */
	private void postBaidu(String query) throws Exception
	{				
		try
		{
			final String url = "http://api.fanyi.baidu.com/api/trans/vip/translate";
			final ConditionVariable cv = new ConditionVariable();
		
			org.xutils.http.RequestParams rp = new org.xutils.http.RequestParams(url);
			
			String appid = x.app().getString(R.string.baidu_fanyi_appid);
			String secret = x.app().getString(R.string.baidu_fanyi_secret);
			long salt = System.currentTimeMillis();
			
			String from = "en";
			String to = "zh";
			// The sign is the MD5 of appid, query, salt and secret joined in that order. Its query
			// and salt must be exactly the values sent in q and salt below.
			String plainText = appid + query + String.valueOf(salt) + secret;
			String sign = Encrypt.md5(plainText);
	
			List<org.xutils.common.util.KeyValue> params = new ArrayList<org.xutils.common.util.KeyValue>();
			params.add(new org.xutils.common.util.KeyValue("q", query));
			params.add(new org.xutils.common.util.KeyValue("from", from));
			params.add(new org.xutils.common.util.KeyValue("to", to));
			params.add(new org.xutils.common.util.KeyValue("appid", appid));
			params.add(new org.xutils.common.util.KeyValue("salt", salt));
			params.add(new org.xutils.common.util.KeyValue("sign", sign));
			
			org.xutils.http.body.UrlEncodedParamsBody b = new org.xutils.http.body.UrlEncodedParamsBody(params, "UTF-8");
			rp.setRequestBody(b);
			// The variable is closed before posting so that block waits until one of the callbacks
			// opens it. Opening it more than once, as onSuccess and onFinished both do, has no
			// further effect.
			cv.close();

			org.xutils.x.http().post(rp, new Callback.CommonCallback<String>() 
			{	
				public void onCancelled(Callback.CancelledException error)
				{
					cv.open();
				}
			
			
				public void onError(Throwable ex, boolean isOnCallback)
				{    	
					cv.open();
				}
			
				public void onFinished()
				{  
					
					cv.open();
				}
			
			
				public void onSuccess(String result)
				{   
					LogUtil.d(result);
					//解析翻译结果
					try
					{
						JSONObject jo = new JSONObject(result);
						if (jo.has("trans_result"))
						{
							JSONArray ja = jo.getJSONArray("trans_result");
							// Only the first trans_result entry's dst is used.
							JSONObject json_dst = ja.getJSONObject(0);
							query_result = json_dst.getString("dst");
						}
						
					}			
					catch (JSONException e)
					{
						LogUtil.e("error, " + e);
					}
					finally
					{
						cv.open();
					}
				}
					
			
			});	
			
			// Returns after 6500 ms even if no callback has opened the variable.
			cv.block(6500);
		}
		catch (Exception ex)
		{
			LogUtil.e("error, " + ex);
			throw ex;
		}		
		
	}
}
