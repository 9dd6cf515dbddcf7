/*
 * Keeps the random-event data for the event screens as a proxy registered once in the MyFacade
 * registry under NAME. Preset activities are upserted into the RandomEventEntity table by title,
 * and read back newest-first by createTime. Poster selection works in layers: it uses the eight
 * bundled default covers until both the entity table and the in-memory list of pulled poster URLs
 * have content, then picks a random pulled URL. Callers receive {url, path} bundles.
 */
package com.welrorel.event.model;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.RandomEventEntity;
import com.welrorel.host.R;
import com.welrorel.thrift.PresetActivity;
import com.melnedor.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 随机事件访问代理
 */
public class RandomEventAccessor extends Proxy {

    public static final String NAME = "RandomEventAccessor";

    /**
     * Source URLs recorded by appendPullCache, possibly with duplicates; getRandomPoster draws
     * from this list, so a duplicated URL is proportionally more likely to be chosen.
     */
    private List<String> pulledPoster = new ArrayList<>();

    /**
     * In-memory cache filled and cleared only by callers through addCache and removeAllInCache;
     * nothing here persists it.
     */
    private List<Bundle> randomEvents = new ArrayList<>();

    private List<Bundle> randomPosters = new ArrayList<>();

    public RandomEventAccessor() {
        super(NAME, null);
    }

    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new RandomEventAccessor());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers lazily, so the cast never sees a missing proxy; after remove(), the next get()
     * creates a fresh instance with empty lists.
     */
    public static RandomEventAccessor get() {
        register();
        return (RandomEventAccessor) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("释放");
    }

    public List<Bundle> getRandomEventList() {
        return randomEvents;
    }

    public void removeAllInCache() {
        randomEvents.clear();
    }

    public void addCache(Bundle data) {
        randomEvents.add(data);
    }

    public List<Bundle> getRandomPosterList() {
        return randomPosters;
    }


    /**
     * Returns 0 both for an empty table and on a database error, so callers cannot tell the two
     * apart.
     */
    public long getCount() {
        long count = 0;
        try {
            count = MyFacade.getDB().selector(RandomEventEntity.class)
                    .count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return count;
    }

    public List<RandomEventEntity> getAll() {
        List<RandomEventEntity> eventList = null;
        try {
            // orderBy with true sorts descending, so the most recently created or updated entity
            // comes first.
            eventList = MyFacade.getDB().selector(RandomEventEntity.class)
                    .orderBy("createTime", true)
                    .findAll();
            if (eventList != null) {
                return eventList;
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Returns the newest limit rows by createTime rather than a random sample; any randomness is
     * left to the caller.
     */
    public List<RandomEventEntity> getRandomList(int limit) {
        List<RandomEventEntity> eventList = null;
        try {
            eventList = MyFacade.getDB().selector(RandomEventEntity.class)
                    .orderBy("createTime", true)
                    .limit(limit)
                    .findAll();
            if (eventList != null) {
                return eventList;
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return new ArrayList<>();
    }

    public void saveEntity(PresetActivity preset) {
        try {
            // Title is the upsert key: a preset whose title already exists overwrites that row
            // instead of adding a new one.
            RandomEventEntity entity = MyFacade.getDB().selector(RandomEventEntity.class)
                    .where("title", "==", preset.getTitle())
                    .findFirst();
            if (entity == null) {
                entity = buildEntity(preset);
                MyFacade.getDB().save(entity);
            } else {
                updateEntity(entity, preset);
                MyFacade.getDB().update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Writes every preset field onto the entity and returns the same instance. Both the insert and
     * update paths go through here.
     */
    private RandomEventEntity updateEntity(RandomEventEntity entity, PresetActivity preset) {
        entity.setTitle(preset.getTitle());
        entity.setDescription(preset.getDesc());
        entity.setDuration(preset.getDuration());
        entity.setSexual(preset.getTarget_gender().getValue());
        entity.setPlace(preset.getPlace());
        // Refreshing createTime on every save moves an updated entity back to the front of getAll
        // and getRandomList.
        entity.setCreateTime(System.currentTimeMillis());
        // Recommended hours are only overwritten when the preset has some, so an update with an
        // empty or null list keeps the stored value.
        if (preset.getRecommended_hours() != null && preset.getRecommended_hours().size() > 0) {
            entity.setRecommendedHours(EventTimeController.get().getMyFormatStringOfRecommendedHours(preset.getRecommended_hours()));
        }
        // 封面以逗号连接
        StringBuilder covers = new StringBuilder();
        for (String path : preset.getCovers()) {
            covers.append(path).append(",");
        }
        // Trims the trailing separator. For example, covers ["a.jpg","b.jpg"] become
        // "a.jpg,b.jpg", and an empty covers list yields "".
        if (covers.length() > 0) {
            covers.deleteCharAt(covers.length() - 1);
        }
        entity.setCovers(covers.toString());
        return entity;
    }

    private RandomEventEntity buildEntity(PresetActivity preset) {
        RandomEventEntity entity = null;
        try {
            entity = new RandomEventEntity();
            updateEntity(entity, preset);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            entity = null;
        }
        return entity;
    }

    public void appendPullCache(String sourceUrl) {
        pulledPoster.add(sourceUrl);
    }

    /**
     * Maps a tag to <tag>.jpg inside the cover pool directory; used for both creating and locating
     * default covers.
     */
    public static File buildDefaultPoster(String tag) {
        File dir = ImageDirectory.COVER_POOL_DIR;
        return new File(dir, tag + ".jpg");
    }

    private Bundle getDefaultPoster() {
        Bundle result;//{url, path}<String, File.getAbsolutePath();>

        //没有缓存时，使用本地的默认图
        Random random = new Random();
        // nextInt(8) yields 0..7, matching the default_0..default_7 files written by
        // createDefaultPoster. The returned path only points at a real file after
        // createDefaultPoster has run.
        int index = random.nextInt(8);
        String defaultTag = "default_" + index;
        File localCache = buildDefaultPoster(defaultTag);
        result = new Bundle();
        result.putString("url", "");
        result.putString("path", localCache.getAbsolutePath());
        return result;
    }

    public void createDefaultPoster() {
        int[] array = new int[]{
                R.mipmap.default_1,
                R.mipmap.default_2,
                R.mipmap.default_3,
                R.mipmap.default_4,
                R.mipmap.default_5,
                R.mipmap.default_6,
                R.mipmap.default_7,
                R.mipmap.default_8
        };
        // File index i holds resource array[i], so default_0.jpg contains R.mipmap.default_1.
        // Existing files are left untouched, so repeated calls are cheap.
        for (int i = 0; i < array.length; i++) {
            String defaultTag = "default_" + i;
            File localCache = buildDefaultPoster(defaultTag);
            if (!localCache.exists()) {
                //创建默认封面
                FileHelper.write(BitmapFactory.decodeResource(x.app().getResources(), array[i]), localCache);
                LogUtil.i("创建默认封面...OK");
            } else {
                LogUtil.w("默认封面已经存在");
            }
        }
    }

    public Bundle getRandomPoster() {
        // Loads the whole table just to test for emptiness; the rows themselves are not used.
        List<RandomEventEntity> list = getAll();
        Bundle result;//{url, path}<String, File.getAbsolutePath();>
        if (list.isEmpty()) { //数据还没有加载完成
            result = getDefaultPoster();
        } else {
            if (pulledPoster.isEmpty()) {
                //1.当前随机活动池中没有数据，先加载默认数据
                result = getDefaultPoster();
            } else {
                //2.根据已拉取的封面数量，随机选择活动封面
                Random random = new Random();
                int size = pulledPoster.size();
                // size is at least 1 here because the empty case was handled above, so nextInt
                // cannot throw.
                int index = random.nextInt(size);
                //url
                String sourceUrl = pulledPoster.get(index);
                //缓存路径
                File localCache = HomeEventManager.buildPosterFile(sourceUrl);
                LogUtil.w(String.format("随机封面: {%s, %s}", sourceUrl, localCache.getAbsolutePath()));
                //{url, path}<String, File.getAbsolutePath();>
                result = new Bundle();
                result.putString("url", sourceUrl);
                result.putString("path", localCache.getAbsolutePath());
            }
        }
        return result;
    }

    public String getRandomPoster(RandomEventEntity entity) {
        String result;
        // The inverse of the comma join in updateEntity. An empty covers string splits into one
        // empty element, so this returns "" rather than throwing.
        String[] array = entity.getCovers().split(",");
        Random random = new Random();
        int index = random.nextInt(array.length);
        result = array[index];
        return result;
    }
}
