/*
 * Fetches the full fan list of every event the player has stored locally and saves it. For each
 * event, run builds a fan request from the player's UID and token. The callback records each
 * returned user as a person and as a fan of that event, stamped with the response checkpoint, and
 * queues that user's avatar on the "image" engine. One "FanUiUpdate" is sent per successful event,
 * and the task reports itself stopped to appEngine once all events have been requested.
 */
package com.welrorel.model.tasks.fan;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.LikedUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.FanFetchRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullDefaultFanTask extends ChannelTask {

    @Override
    public boolean once() {
        return true;
    }

    @Override
    public void run() {
        List<MyEventEntity> all = MyEventManager.get().getAll();
        // With no stored events there is nothing to request, so the task stops straight away.
        if (all.isEmpty()) {
            appEngine.onStop(this);
            return;
        }
        for (final MyEventEntity entity : all) {
            // -1 is passed here where PullOldFanTask passes the saved checkpoint minus one, and
            // this task never writes FanAccessor.checkpoint.
            FanFetchRequest request = new FanFetchRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), entity.getEventID(), -1, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> ret) {
                    List<LikedUser> fans = (List<LikedUser>) ret.get("LIST");
                    long cp = (Long) ret.get("CHECK_POINT");
                    LogUtil.i(entity.getTitle() + " 拥有[" + fans.size() + "]粉丝");
                    for (LikedUser u : fans) {
                        HumanEntity human = PeopleAccessor.get().updateOrCreate(u);
                        FanAccessor.get().create(entity.getEventID(), u, cp);


                        ChannelEngine engine = ChannelEngine.find("image");
                        if (engine != null) {
                            engine.execute(new PullImageTask(human.getNickname()
                                    , human.getAvatar(), human.getPhotoThumbnail(), "FanUiUpdate"));
                        }

                    }

                    MyFacade.get().sendUINotification("FanUiUpdate");
                }


                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("下载Fan..." + code);
                }
            });
            request.run();
        }
        appEngine.onStop(this);
    }

}
