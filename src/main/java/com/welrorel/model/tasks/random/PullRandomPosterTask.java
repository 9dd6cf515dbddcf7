/*
 * Maintains a random list of event posters for display, built from stored presets. When none are
 * stored, run fetches presets from the server first and then builds from what was saved. Otherwise
 * it builds from the stored ones at once and fetches afterwards for a later run. buildRandomList
 * fills RandomEventAccessor's poster list with url and path bundles, queuing a download for each
 * poster not yet on disk. "RandomPosterUiChanged" is sent after each build.
 */
package com.welrorel.model.tasks.random;

import android.os.Bundle;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.RandomEventEntity;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.event.model.RandomEventAccessor;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.PresetActivity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.TopicsGetRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PullRandomPosterTask extends ChannelTask {
    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        List<RandomEventEntity> all = RandomEventAccessor.get().getAll();
        if (all.isEmpty()) {
            pullRandomEvents();
            // The stored presets are read again after the fetch, so the freshly saved events
            // are built.
            buildRandomList(RandomEventAccessor.get().getAll());
            MyFacade.get().sendUINotification("RandomPosterUiChanged");
        } else {
            buildRandomList(all);
            MyFacade.get().sendUINotification("RandomPosterUiChanged");
            pullRandomEvents();
        }
        appEngine.onStop(this);
    }

    private List<Bundle> buildRandomList(List<RandomEventEntity> all) {
        int maxRandom = x.app().getResources().getInteger(R.integer.event_random_max);
        // The list from getRandomPosterList is cleared and refilled in place, and that same list
        // is returned.
        List<Bundle> ret = RandomEventAccessor.get().getRandomPosterList();
        ret.clear();
        Random r = new Random();
        int max = Math.min(maxRandom, all.size());
        // max-- > 0 runs the loop exactly max times. With event_random_max 4 and 10 presets, four
        // presets are picked, and each is removed from all after use so it cannot be drawn again.
        while (max-- > 0) {
            int number = r.nextInt(all.size());
            final RandomEventEntity e = all.get(number);

            String domain = RandomEventAccessor.get().getRandomPoster(e);
            File f = HomeEventManager.buildPosterFile(domain);
            if (!f.exists()) {
                String name = e.getTitle();

                // sync image
                ChannelEngine engine = ChannelEngine.find("image");
                if (engine != null) {
                    // This uses execute rather than executePriority as PullRandomEventTask does.
                    // Without an image engine the poster is only logged as missing, and its bundle
                    // is still added.
                    engine.execute(new PullImageTask(name, domain, f.getAbsolutePath(), "RandomPosterUiChanged"));
                } else {
                    LogUtil.w("检查到没有注册ImageEngine");
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("url", domain);
            bundle.putString("path", f.getAbsolutePath());
            ret.add(bundle);
            all.remove(number);

        }
        return ret;
    }


    private void pullRandomEvents() {
        TopicsGetRequest request = new TopicsGetRequest(PlayerProxy.get().getUID()
                , PlayerProxy.get().getToken(), new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> ret) {
                LogUtil.i("从服务器获取随机活动数据.");
                // Each returned preset is logged by title and saved; an empty list saves nothing.
                List<PresetActivity> items = (List<PresetActivity>) ret.get("LIST");
                for( PresetActivity e : items){
                    LogUtil.d(e.getTitle());
                    RandomEventAccessor.get().saveEntity(e);
                }
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("从服务器获取主题数据..." + code);
            }
        });
        request.run();
    }
}
