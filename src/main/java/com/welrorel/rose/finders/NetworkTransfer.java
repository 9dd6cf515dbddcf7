/*
 * Implements ITransfer with server requests built from the signed-in user's uid and token, an
 * event id and a position. createTransfer takes these from PlayerProxy. findNearbyUser calls its
 * request's run directly and returns the shared result list, turning each returned id into a
 * HumanEntity through PeopleAccessor or a fetch from the server. requestMeet, broadcast and
 * respondMeet each start a new thread and report through logs, except that requestMeet also posts
 * a RoseRequestMeetEvent on success.
 */
package com.welrorel.rose.finders;

import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.rose.events.RoseRequestMeetEvent;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.requests.PeopleFetchRequest;
import com.welrorel.thrift.requests.RoseAskMeetRequest;
import com.welrorel.thrift.requests.RoseBroadcastMeRequest;
import com.welrorel.thrift.requests.RoseFindNearbyRequest;
import com.welrorel.thrift.requests.RoseRespondMeetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.LogUtil;

public class NetworkTransfer implements ITransfer {
    /**
     * Credentials stored at construction; findNearbyUser and requestMeet use these, while
     * broadcast and respondMeet read PlayerProxy again.
     */
    private String uid;
    private String token;
    /**
     * Event id, which createTransfer fills from its eventID argument.
     */
    private String aid;
    /**
     * Position at construction time; broadcast reads a fresh one instead.
     */
    private double lat;
    private double lng;

    /**
     * One list instance returned by every findNearbyUser call, so a list returned earlier is
     * cleared and refilled by the next call.
     */
    private List<HumanEntity> result = new ArrayList<>();

    public NetworkTransfer(String uid, String token, String aid, double lat, double lng) {
        this.uid = uid;
        this.token = token;
        this.aid = aid;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Takes a snapshot of the player's uid, token and location; later changes in PlayerProxy don't
     * reach this instance.
     */
    public static ITransfer createTransfer(String eventID) {
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        double lat = PlayerProxy.get().getLatitude();
        double lng = PlayerProxy.get().getLongitude();
        return new NetworkTransfer(uid, token, eventID, lat, lng);
    }

    @Override /* 寻找附近的人 */
    public List<HumanEntity> findNearbyUser(final String targetID) {
        // Clearing first keeps entries from an earlier search from carrying over.
        result.clear();
        RoseFindNearbyRequest request = new RoseFindNearbyRequest(this.uid, this.token, this.aid, lat, lng, 30000, new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {

                // 服务器返回用户列表
                List<String> uid_list = (List<String>)results.get("LIST");

                // 拉取用户信息
                for (String uid : uid_list) {
                    // The target is added even if its lookup gives null, and the loop stops there;
                    // other ids are added only when non-null. Example: ids [a, T, b] with target T
                    // give [a, T], and b is never fetched.
                    HumanEntity entity = fetchHuman(uid);
                    // targetID must be non-null, or this comparison throws.
                    if (targetID.equals(uid)) {
                        result.add(entity);
                        break;
                    }
                    else {
                        if (entity != null)
                            result.add(entity);
                    }
                }

                LogUtil.i("寻找附近的人成功.." + uid_list.size());
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("error," + code);
            }
        });
        // run is invoked on the calling thread, unlike the other requests here, which each get a
        // new Thread.
        request.run();
        return result;
    }

    @Override /* 请求对方见面 */
    public void requestMeet(final HumanEntity target) {
        LogUtil.d("请求见面..");
        RoseAskMeetRequest request = new RoseAskMeetRequest(this.uid, this.token, aid, target.getUid(), new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {
                LogUtil.i("请求见面成功");
                // The server's mid entry becomes the meet id carried by the posted event.
                long meet_id = (Long)results.get("mid");
                EventBus.getDefault().post(new RoseRequestMeetEvent(target, meet_id));
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("请求见面失败, " + code);
            }
        });
        // A separate thread lets the caller return at once; the outcome shows only as the event or
        // a log line.
        Thread t = new Thread(request);
        t.start();
    }

    /**
     * Returns null for the player's own uid, the local record when PeopleAccessor has one,
     * otherwise the fetched record, or null when the fetch adds nothing or an exception occurs.
     */
    private HumanEntity fetchHuman(String uid) {

        try {
            if (uid.equals(PlayerProxy.get().getUID())) {
                return null;
            }
            // A final list lets the anonymous listener hand back its record, since a captured
            // local variable can't be reassigned.
            final List<HumanEntity> ret = new ArrayList<>();
            HumanEntity record = PeopleAccessor.get().find(uid);
            if (record == null) {
                PeopleFetchRequest request = new PeopleFetchRequest(uid, new RequestBase.OnResultListener() {

                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        User user = (User) results.get("PEOPLE_INFO");
                        // The fetched User passes through updateOrCreate, and the entity it
                        // returns is what this method gives back.
                        HumanEntity dbUser = PeopleAccessor.get().updateOrCreate(user);
                        ret.add(dbUser);

                        LogUtil.i("在服务器下载Human数据成功..");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("在服务器下载Human数据失败..");
                    }
                });
                request.run();
                // An empty ret means the listener added nothing, so null is returned.
                record = !ret.isEmpty()?ret.get(0):null;
            }
            return record;
        }
        catch (Exception e) {
            LogUtil.e("error:" + e);
        }
        return null;
    }

    @Override /* 广播自己 */
    public void broadcast(String eventID) {
        // Uses fresh PlayerProxy values and the eventID argument rather than the stored fields and
        // aid.
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        double lat = PlayerProxy.get().getLatitude();
        double lng = PlayerProxy.get().getLongitude();
        RoseBroadcastMeRequest request = new RoseBroadcastMeRequest(uid, token, eventID, lat, lng, new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {
                LogUtil.i("广播自己的经纬度成功..");
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("广播自己的经纬度失败.." + code);
            }
        });
        Thread t = new Thread(request);
        t.start();
    }

    @Override /* 同意/拒绝见面 */
    public void respondMeet(String eventID, String targetID, long meetID, boolean accept) {
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        // One label serves both the success and the failure log message.
        final String log = (accept ? "接受见面" : "拒绝见面");
        RoseRespondMeetRequest request = new RoseRespondMeetRequest(uid, token, eventID, targetID, meetID, accept, new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {
                LogUtil.i(log);
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e(log + ":" + code);
            }
        });
        Thread t = new Thread(request);
        t.start();
    }


}
