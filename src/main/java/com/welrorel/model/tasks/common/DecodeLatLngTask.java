/*
 * Resolves an event's stored coordinates into country, province and city, then saves the entity
 * and posts "EventUiChanged". run() either takes the already-decoded shortcut or loops on
 * AddressDecoder callbacks. The ConditionVariable bounds each attempt to a wait of 10000 ms, and
 * the success flag, written by the callbacks, ends the loop. appEngine.onStop(this) sits in
 * finally, so it runs on every exit path, including the early return.
 */
package com.welrorel.model.tasks.common;

import android.os.ConditionVariable;

import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.host.model.AddressDecoder;
import com.welrorel.host.model.BaiduFanyi;

import java.util.Locale;

import org.xutils.common.util.LogUtil;

public class DecodeLatLngTask extends ChannelTask {
    private GhostEventEntity entity;
    private ConditionVariable cv = new ConditionVariable();
    private boolean success = false;

    public DecodeLatLngTask(GhostEventEntity event) {
        this.entity = event;
    }

    @Override
    public String getKey() {
        // Keyed by the event's date ID, so two tasks built for the same entity report the same
        // key.
        return entity.getDateID();
    }

    @Override
    public void run() {
        double lat, lng;
        try {
            if(entity.getDecode() == 1){
                LogUtil.v(String.format(Locale.getDefault(), "%s 已经成功解码!", entity.getTitle()));
                // Already decoded: the three place names are replaced with new
                // BaiduFanyi(...).toString() and saved on a separate thread. run() returns at
                // once, so finally calls onStop before that thread ends, and the entity is still
                // being changed after the task has stopped.
                new Thread(new Runnable() {
                    @Override public void run() {
                        try{
                            entity.setCountry(new BaiduFanyi(entity.getCountry()).toString());
                            entity.setCity(new BaiduFanyi(entity.getCity()).toString());
                            entity.setProvince(new BaiduFanyi(entity.getProvince()).toString());
                            GhostEventManager.get().saveEntity(entity);
                        }catch (Exception e){ LogUtil.e("error, " + e); }
                    }
                }).start();
                return;
            }
            lat = entity.getLatitude();
            lng = entity.getLongitude();
            while (!success) {
                // Closed before each request, so an open left over from an earlier attempt cannot
                // make block() return at once.
                cv.close();
                // Longitude is passed before latitude.
                AddressDecoder.get().decodeAddress(lng, lat, new AddressDecoder.OnGetGeoResult() {
                    @Override
                    public void onSuccessResult(String country, String province, String city) {
                        LogUtil.v(String.format(Locale.getDefault(), "(%s)位于 %s, %s", entity.getTitle(), province, city));
                        entity.setProvince(province);
                        entity.setCountry(country);
                        entity.setCity(city);
                        entity.setDecode(1);
                        GhostEventManager.get().saveEntity(entity);
                        MyFacade.get().sendUINotification("EventUiChanged");
                        success = true;
                        cv.open();
                    }
                    @Override public void onFailure() {
                        // Failure sets success but never opens the condition, so block() waits out
                        // the full 10000 ms before the loop exits. A callback that never arrives
                        // leaves success false, and the request is sent again after each timeout.
                        success = true;
                        LogUtil.e(String.format(Locale.getDefault(), "%s 地理位置解码失败!", entity.getTitle()));
                    }
                });
                cv.block(10000);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            appEngine.onStop(this);
        }
    }

    @Override
    public boolean once() {
        return false;
    }
}
