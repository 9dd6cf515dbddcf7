/*
 * Makes sure one person's record exists locally, fetching it from the server only when it is
 * missing. When PeopleAccessor has no entry for humanID, a people request with a 10000 timeout is
 * sent. On success the returned user is saved through updateOrCreate, and the avatar and cover
 * images are queued on the "image" engine. A person already stored locally causes no request at
 * all.
 */
package com.welrorel.model.tasks.fan;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.requests.PeopleFetchRequest;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;

public class PullHumanTask extends ChannelTask{

    private String humanID;


    public PullHumanTask(String humanID) {
        this.humanID = humanID;
    }

    @Override
    public String getKey() {
        return humanID;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        HumanEntity humanEntity = PeopleAccessor.get().find(humanID);
        // 如果本地没有此数据，应该去抓然后再同步
        if (humanEntity == null) {
            PeopleFetchRequest request = new PeopleFetchRequest(humanID, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> ret) {
                    User user = (User) ret.get("PEOPLE_INFO");

                    HumanEntity human = PeopleAccessor.get().updateOrCreate(user);
                    LogUtil.i("从服务器下载用户数据..." + human.getNickname());

                    try {
                        ChannelEngine engine = ChannelEngine.find("image");
                        // Both downloads pass null as the notification name, where the fan tasks
                        // pass "FanUiUpdate". Any exception while finding the engine or queuing
                        // them is logged and does not escape the callback.
                        engine.execute(new PullImageTask(user.getNickname()
                                , human.getAvatar(), human.getPhotoThumbnail(), null));
                        engine.execute(new PullImageTask(user.getNickname(), human.getCover(), human.getCoverThumbnail(), null));
                    } catch (Exception e) {
                        LogUtil.e("error", e);
                    }


                }

                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("从服务器下载用户数据..." + code);
                }
            });
            request.setTimeout(10000);
            request.run();
        }
    }
}
