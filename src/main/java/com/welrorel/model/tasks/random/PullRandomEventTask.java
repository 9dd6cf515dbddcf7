/*
 * Keeps a random selection of preset events in RandomEventAccessor's cache for display and
 * refreshes the stored presets from the server. With presets already stored, run shows a selection
 * from them at once and fetches afterwards, so new presets only appear on a later run. With none
 * stored, it fetches first and builds from what was saved. buildRandomList picks up to
 * event_random_max presets at random, resolves each one's target gender against the player's,
 * queues any poster not yet on disk, and adds one Bundle per pick to the cache.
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
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.PresetActivity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.TargetGender;
import com.welrorel.thrift.requests.TopicsGetRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PullRandomEventTask extends ChannelTask{
    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        List<RandomEventEntity> all = RandomEventAccessor.get().getAll();
        if (!all.isEmpty()) {
            buildRandomList(all);
            MyFacade.get().sendUINotification("RandomEventUiChanged");

            pullRandomEvents();
        } else {
            pullRandomEvents();
            // The stored presets are read again after the fetch, so the freshly saved events
            // are built and shown.
            buildRandomList(RandomEventAccessor.get().getAll());
            MyFacade.get().sendUINotification("RandomEventUiChanged");
        }
        appEngine.onStop(this);
    }

    /**
     * Draws without repeats by removing each pick from all, so up to max entries are taken out of
     * the caller's list. With event_random_max 5 and 3 stored presets, max is 3 and every preset
     * is picked once, in random order.
     */
    private List<Bundle> buildRandomList(List<RandomEventEntity> all) {
        List<Bundle> ret = new ArrayList<>();

        Random r = new Random();
        int maxRandom = x.app().getResources().getInteger(R.integer.event_random_max);
        int max = Math.min(maxRandom, all.size());
        // The cache is cleared before adding, so each run replaces the previous selection instead
        // of adding to it.
        RandomEventAccessor.get().removeAllInCache();
        for(int i = 0;i<max;++i){
            int number = r.nextInt(all.size());
            final RandomEventEntity e = all.get(number);
            all.remove(number);

            int sexual = e.getSexual();
            // HOMOSEXUAL resolves to the player's own gender and HETEROSEXUAL to the opposite one:
            // male players get female, any other gender gets male. Other values pass through
            // unchanged.
            if (sexual == TargetGender.HOMOSEXUAL.getValue()) {
                sexual = PlayerProxy.get().getGender();
            } else if (sexual == TargetGender.HETEROSEXUAL.getValue()) {
                sexual = PlayerProxy.get().getGender() == Gender.MALE.getValue() ? Gender.FEMALE.getValue() : Gender.MALE.getValue();
            }

            String url = RandomEventAccessor.get().getRandomPoster(e);
            File f = HomeEventManager.buildPosterFile(url);
            // A missing poster is queued ahead of other image work with "RandomEventUiChanged" as
            // its notification name. A poster already on disk has its URL recorded through
            // appendPullCache instead.
            if (!f.exists()) {
                String name = e.getTitle();
                // sync image
                ChannelEngine engine = ChannelEngine.find("image");
                if (engine != null) {
                    engine.executePriority(new PullImageTask(name, url, f.getAbsolutePath(), "RandomEventUiChanged"));
                }
            } else {
                RandomEventAccessor.get().appendPullCache(url);
            }

            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("topic", e.getTitle());
            bundle.putString("desc", e.getDescription());
            bundle.putString("place", e.getPlace());
            bundle.putInt("sexual", sexual);
            bundle.putInt("duration", e.getDuration());
            // The path is stored whether or not the poster file exists yet.
            bundle.putString("path", f.getAbsolutePath());
            // recommended_hours is left out of the bundle when it is null or empty, so readers
            // must handle its absence.
            if (e.getRecommendedHours() != null && !e.getRecommendedHours().isEmpty()) {
                bundle.putString("recommended_hours", e.getRecommendedHours());
            }
            RandomEventAccessor.get().addCache(bundle);
        }
        return ret;
    }



    private void pullRandomEvents() {
        TopicsGetRequest request = new TopicsGetRequest(PlayerProxy.get().getUID()
                , PlayerProxy.get().getToken(), new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> ret) {
                LogUtil.i("从服务器获取随机活动数据.");

                List<PresetActivity> items = (List<PresetActivity>) ret.get("LIST");
                for( PresetActivity e : items){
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
