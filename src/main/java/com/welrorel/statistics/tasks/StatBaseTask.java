/*
 * Builds and sends one signed statistics report per run, and replays reports that were stored
 * earlier. run asks buildHttpBody for a POST whose fields are the common device and user fields
 * plus those a subclass adds in addOption. These fields are sorted case-insensitively, url-encoded
 * and signed with an HMAC-SHA1 over that text using secret. An unsigned copy of the fields is kept
 * in jsonData; if the post errors or the reply's code is not 0, that JSON is handed to
 * StatAccessor together with the nonce. After a send that returns code 0, handleMore takes one
 * stored record, re-signs it with a fresh timestamp, posts it and deletes it once the server
 * answers code 0.
 */
package com.welrorel.statistics.tasks;

import android.support.annotation.NonNull;

import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.statistics.StatEntity;
import com.welrorel.statistics.StatType;
import com.melnedor.AppUtils;
import com.melnedor.DeviceHelper;
import com.melnedor.Encrypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.http.body.UrlEncodedParamsBody;
import org.xutils.x;

public abstract class StatBaseTask extends ChannelTask {

    /**
     * Regenerated by each buildHttpBody call; it is sent as the nonce field and is passed along
     * when a failed report is stored.
     */
    protected String nonce = "";
    protected StatType cmdType;
    protected String playID;
    protected int gender;
    protected int birthday;
    protected String secret;
    protected String production;
    protected String flavor;
    /**
     * Url-encoded text of the last signed body, signature included, set by buildHttpBody.
     */
    protected String content = "";


    /**
     * Unsigned copy of the request fields, filled by generateJSON. This text, not the signed body,
     * is what gets stored on failure, which is why handleMore must sign it again.
     */
    protected JSONObject jsonData = new JSONObject();

    public StatBaseTask(StatType type, String playID, int gender, int birthday, String secret, String pro, String flavor) {
        this.playID = playID;
        this.gender = gender;
        this.birthday = birthday;
        this.secret = secret;
        this.production = pro;
        this.cmdType = type;
        this.flavor = flavor;
    }

    @Override
    public String getKey() {
        // The simple class name is used, so every instance of the same subclass returns the same
        // key.
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        RequestParams request = buildHttpBody(this.cmdType);
        request.setCacheMaxAge(0);
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    LogUtil.i("统计:返回码:" + result);
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    // Only code 0 counts as delivered. It is also the only path that replays a
                    // stored report, so the backlog shrinks by at most one record per successful
                    // send.
                    if (code == 0) {
                        LogUtil.i(String.format(Locale.getDefault(), "统计(%s):发送成功.", cmdType));
                        handleMore();
                    } else {
                        // Any other code stores the unsigned JSON for a later replay, the same as
                        // a transport error.
                        StatAccessor.get().createIfNotExist(nonce, jsonData.toString());
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or whose code is missing or not an int, lands here
                    // and is stored like a rejected one.
                    LogUtil.e("统计:" + e.getMessage());
                    //失败之后,先插入数据库
                    StatAccessor.get().createIfNotExist(nonce, jsonData.toString());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e("统计:" + ex.getMessage());
                //失败之后,先插入数据库
                StatAccessor.get().createIfNotExist(nonce, jsonData.toString());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // A cancelled post is only logged; unlike onError, nothing is stored.
                LogUtil.e("统计:" + cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 处理统计sql
     */
    private void handleMore() {
        // Fetches a single stored record; null means there is nothing to replay and no request is
        // made.
        final StatEntity entity = StatAccessor.get().getStatContent();
        if (entity != null) {
            String url = SettingProxy.get().getStatURL();
            RequestParams request = new RequestParams(url);
            try {
                JSONObject json = new JSONObject(entity.getContent());
                // The stored JSON already holds the timestamp from its first build, and put
                // replaces it with the current seconds while stat_created_timestamp keeps the old
                // value. For example, a record first built with timestamp T and replayed 600
                // seconds later is sent with timestamp T+600 and stat_created_timestamp T.
                json.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
                //加入排序
                TreeMap<String, String> dict = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns non-string values into text, so every field becomes a string
                    // entry.
                    String value = json.getString(key);
                    dict.put(key, value);
                }
                List<KeyValue> list = buildUrlEncodedBody(dict);
                UrlEncodedParamsBody keyValues = new UrlEncodedParamsBody(list, "UTF-8");
                String param = getContent(keyValues);
                String signature = encrypt(param, secret);
                // The signature is added after the HMAC is computed, so it is not part of the
                // signed text and is sent as the last field.
                list.add(new KeyValue("signature", signature.toUpperCase()));
                UrlEncodedParamsBody body = new UrlEncodedParamsBody(list, "UTF-8");
                request.setRequestBody(body);
            } catch (JSONException | IOException e1) {
                LogUtil.e("error", e1);
            }

            request.setCacheMaxAge(0);
            x.http().post(request, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {

                    try {
                        LogUtil.i("统计2:返回码:" + result);
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        // The record is deleted only on code 0; any other reply, an error or a
                        // cancel leaves it stored for the next successful send to try again.
                        if (code == 0) {
                            LogUtil.i("统计2:发送成功.");
                            StatAccessor.get().delete(entity);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("统计2:" + e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                    LogUtil.e("统计2:" + ex.getMessage());
                }

                @Override
                public void onCancelled(CancelledException cex) {

                    LogUtil.e("统计2:" + cex.getMessage());
                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * 生成Json内容
     *
     * @param dict 参数
     */
    protected void generateJSON(TreeMap<String, String> dict) {
        try {
            // Copies every field into the shared jsonData; keys already present from an earlier
            // call are overwritten and other keys are kept.
            for (Map.Entry<String, String> entry : dict.entrySet()) {
                jsonData.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    /**
     * 统计POST参数
     *
     * @param type 统计类型
     */
    protected RequestParams buildHttpBody(StatType type) {

        try {
            String url = SettingProxy.get().getStatURL();
            String uuid = SettingProxy.get().getDeviceUUID();
            // Case-insensitive ordering fixes the field order of the signed text, for example
            // app_version, birthday, cmd and so on up to uid. A subclass key that differs from an
            // existing one only by case replaces that field's value instead of adding a new field.
            TreeMap<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Date date = new Date(System.currentTimeMillis());
            // Local time with a zone name, for example 2017-03-05T09:15:30GMT+08:00. HH is the
            // 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.getDefault());
            String strDate = sdf.format(date);
            String deviceName = DeviceHelper.getDeviceName();
            String OS = AppUtils.getSDK();
            // Seconds since the epoch; the same value is written to both stat_created_timestamp
            // and timestamp.
            long timestamp = System.currentTimeMillis() / 1000L;

            //生成随机nonce
            nonce = Encrypt.randomString(33);
            //IMEI
            String devIMEI = DeviceHelper.create(x.app()).getIMEI();

            params.put("cmd", String.valueOf(type.getValue()));
            // An empty playID is sent as the literal VOID_UID, so the field is never blank.
            params.put("uid", playID.isEmpty() ? "VOID_UID" : playID);
            params.put("gender", String.valueOf(gender));
            params.put("birthday", String.valueOf(birthday));
            params.put("stat_created_timestamp", String.valueOf(timestamp));
            params.put("local_time", strDate);
            params.put("device_type", deviceName);
            // A non-empty uuid is upper-cased; an empty one is sent as VOID_DEVICE_UUID.
            params.put("device_uuid", uuid.isEmpty() ? "VOID_DEVICE_UUID" : uuid.toUpperCase());
            params.put("os_version", OS);
            params.put("imei", devIMEI);
            params.put("flavor", flavor);
            params.put("app_version", DeviceHelper.getVersion());
            params.put("platform_type", "Android");//平台类型
            params.put("type", production);
            // addOption runs after the common fields but before timestamp and nonce, so a subclass
            // can replace any common field except those two, which are written after it.
            addOption(params);
            params.put("timestamp", String.valueOf(timestamp));
            params.put("nonce", nonce);

            // jsonData is filled before the signature is added, so the copy that may be stored
            // carries no signature.
            generateJSON(params);
            List<KeyValue> list = buildUrlEncodedBody(params);
            UrlEncodedParamsBody keyValues = new UrlEncodedParamsBody(list, "UTF-8");
            // The signed text is the url-encoded body in sorted key order; the HMAC result is
            // upper-cased before it is appended.
            String param = getContent(keyValues);
            String signature = encrypt(param, secret);
            list.add(new KeyValue("signature", signature.toUpperCase()));
            UrlEncodedParamsBody body = new UrlEncodedParamsBody(list, "UTF-8");
            content = getContent(body);
            LogUtil.d(jsonData.toString());
            RequestParams params1 = new RequestParams(url);
            params1.setRequestBody(body);
            return params1;

        } catch (IOException e) {
            LogUtil.e("统计错误:" + e.toString());
        }
        return null;
    }

    private List<KeyValue> buildUrlEncodedBody(@NonNull TreeMap<String, String> dict) {
        // Keeps the TreeMap's sorted order, and an empty map yields an empty list. The list must
        // stay mutable because both callers append the signature to it.
        List<KeyValue> result = new ArrayList<>();
        if (!dict.isEmpty()) {
            try {
                for (Map.Entry<String, String> entry : dict.entrySet()) {
                    KeyValue item = new KeyValue(entry.getKey(), entry.getValue());
                    result.add(item);
                }
            } catch (Exception e) {
                LogUtil.e("encode: " + e.toString());
            }
        }
        return result;
    }

    /**
     * HMACSHA1计算
     *
     * @param param 待计算的string
     * @param key   签名的key
     * @return 计算结果
     */
    public String encrypt(String param, String key) {
        // Any failure in the HMAC is printed and leaves the result empty, so callers receive an
        // empty string instead of an exception.
        String result = "";
        try {
            result = Encrypt.hmacSHA1(param, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 加入其他一些额外参数
     *
     * @param params 参数集合
     */
    protected abstract void addOption(TreeMap<String, String> params);

    /** The url-encoded text of a body (xUtils 3.5 writes it out rather than returning it). */
    private static String getContent(UrlEncodedParamsBody body) throws IOException {
        // Writes the body into memory and reads it back as UTF-8, the same charset the body was
        // built with.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        return out.toString("UTF-8");
    }
}
