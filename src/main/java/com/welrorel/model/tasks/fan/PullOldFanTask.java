/*
 * Loads the next page of older fans for one event, continuing from the static
 * FanAccessor.checkpoint left by PullNewFanTask or an earlier page. A checkpoint of 0 ends paging,
 * so the UI is told load-more is off. Otherwise the fans below the checkpoint are fetched, saved
 * and their avatars queued, and the checkpoint moves to the one returned. The cache is then
 * widened from SQL by the count just saved, and "FanUiLoadMore" reports whether paging can
 * continue.
 */
package com.welrorel.model.tasks.fan;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.LikedUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.FanFetchRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullOldFanTask extends PullDefaultFanTask {
    private String eventID;

    /**
     * Counts the fans from the current page that were saved without error; it is reset to 0 on
     * every run.
     */
    private int eventCount;

    public PullOldFanTask(String eventID) {
        this.eventID = eventID;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        try {
            if (FanAccessor.checkpoint == 0) {
                appEngine.onStop(this);
                MyFacade.get().sendUINotification("FanUiLoadMore", false);
            } else {
                //load more
                eventCount = 0;
                // Starting at checkpoint - 1 asks for the page below the saved checkpoint; with a
                // checkpoint of 1500 the request starts at 1499.
                FanFetchRequest request = new FanFetchRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), this.eventID, FanAccessor.checkpoint - 1, new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> ret) {
                        List<LikedUser> fans = (List<LikedUser>) ret.get("LIST");
                        long cp = (Long) ret.get("CHECK_POINT");
                        FanAccessor.checkpoint = cp;//刷新并记录CP
                        LogUtil.i("下载[" + fans.size() + "]粉丝");
                        for (int i = 0; i < fans.size(); i++) {
                            LikedUser u = fans.get(i);
                            // Each fan is saved in its own try, so one bad record is logged and
                            // skipped while the rest of the page is still stored and counted.
                            try {
                                HumanEntity human = PeopleAccessor.get().updateOrCreate(u);
                                FanAccessor.get().create(eventID, u, cp);

                                ChannelEngine engine = ChannelEngine.find("image");
                                if (engine != null) {
                                    engine.execute(new PullImageTask(
                                            human.getNickname(), human.getAvatar(), human.getPhotoThumbnail(), "FanUiUpdate"));
                                }
                                eventCount++;
                            } catch (Exception e) {
                                LogUtil.e("error," + e);
                            }

                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("下载Fan..." + code);
                    }
                });
                request.setTimeout(5000);
                request.run();

                // The cache grows by the number of fans just saved: with 20 cached and 15 saved,
                // 35 are reloaded from SQL. If the callback did not run, eventCount is 0 and the
                // cache is reloaded at its current size.
                int sum = eventCount + FanAccessor.get().cache.size();
                LogUtil.d("加载更多粉丝..." + sum);
                FanAccessor.get().fillCacheFromSql(this.eventID, sum);
                ThreadHelper.sleep(1000);
                //刷新UI
                MyFacade.get().sendUINotification("FanUiUpdate");//发送数据源变换
                // A returned checkpoint of 0 turns load-more off here, and the next run then takes
                // the first branch without a request.
                MyFacade.get().sendUINotification("FanUiLoadMore", FanAccessor.checkpoint != 0);
                appEngine.onStop(this);
            }
        } catch (Exception e) {
            LogUtil.e("Error", e);
        }

    }

}
