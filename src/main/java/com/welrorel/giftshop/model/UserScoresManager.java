/*
 * Keeps each user's charm and sincerity scores in the local database and refreshes them from the
 * server. fetchScoresFromServer runs a GetUserScoresRequest as an xUtils task. On success it
 * writes both values into the row for that uid through updateOrCreate, then posts the
 * "UiRoseRefreshScores" UI notification; on failure it waits a second and tries again a bounded
 * number of times. getUserScores reads only the database, so it reflects the last successful
 * fetch. The class is a PureMVC proxy reached through get(), which registers it on first use.
 */
package com.welrorel.giftshop.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.UserScoresEntity;
import com.welrorel.host.R;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.GetUserScoresRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;
import org.xutils.x;

public class UserScoresManager extends Proxy {
    public static final String NAME = "UserScoresManager";

    public UserScoresManager() {
        super(NAME, null);
    }

    public static void register() {
        MyFacade.get().registerProxy(new UserScoresManager());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers a new instance when none is registered, so callers need not call register() first;
     * later calls return that registered proxy until remove() is called.
     */
    public static UserScoresManager get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        return (UserScoresManager) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * 获取送花得分
     *
     * @param uid 用户id
     */
    public void fetchScoresFromServer(String uid) {
        // The public entry allows three retries after the first attempt, so up to four requests in
        // all.
        fetchScoresFromServer(uid, 3);
    }

    /**
     * 从存储器读取积分，如果没有积分则返回积分为0的默认值
     *
     * @param uid 用户id
     * @return 积分
     */
    public UserScoresEntity getUserScores(String uid) {
        // Null here means either no row exists for the uid or a DbException was logged.
        UserScoresEntity entity = findScoreFromSQL(uid);
        if (entity == null) {
            // The zero-score fallback is returned but never saved, so the table only gains rows
            // through a successful server fetch.
            entity = new UserScoresEntity();
            entity.setSincerity(0L);
            entity.setCharm(0L);
            entity.setUid(uid);
        }
        return entity;
    }

    private void fetchScoresFromServer(final String uid, final int retryCount) {
        try {
            x.task().run(new GetUserScoresRequest(uid, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    // Both keys must be present with Long values, since a missing key fails when
                    // unboxed to long.
                    long charm = (long) results.get("CHARM");
                    long sincerity = (long) results.get("SINCERITY");
                    updateOrCreate(uid, charm, sincerity);
                    MyFacade.get().sendUINotification("UiRoseRefreshScores");
                }

                @Override
                public void onFailure(ReturnCode code) {
                    // Counts down from 3: attempts run with 3, 2, 1 and 0, and the one with 0
                    // gives up silently with no notification.
                    if (retryCount > 0) {
                        ThreadHelper.sleep(1000);
                        fetchScoresFromServer(uid, retryCount - 1);
                    }
                }
            }));
        } catch (Exception e) {
            // Only errors thrown while starting the task land here; they are logged and not
            // retried.
            LogUtil.e(e.toString(), e);
        }
    }

    /**
     * 本地查询积分信息
     *
     * @param uid 用户uid
     * @return UserScoresEntity
     */
    private UserScoresEntity findScoreFromSQL(String uid) {
        UserScoresEntity entity = null;
        try {
            Selector<UserScoresEntity> selector = MyFacade.getDB().selector(UserScoresEntity.class).where("uid", "==", uid);
            entity = selector.findFirst();

        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }

    /**
     * 创建或者更新积分
     *
     * @param uid       用户id
     * @param charm     魅力积分
     * @param sincerity 诚意积分
     */
    private void updateOrCreate(String uid, long charm, long sincerity) {
        try {
            // Looks up by uid so a fetch updates the first matching row instead of adding another
            // one each time.
            UserScoresEntity existEntity = MyFacade.getDB().selector(UserScoresEntity.class).where("uid", "==", uid).findFirst();
            if (existEntity == null) {
                UserScoresEntity entity = new UserScoresEntity();
                entity.setCharm(charm);
                entity.setUid(uid);
                entity.setSincerity(sincerity);
                MyFacade.getDB().save(entity);
            } else {
                existEntity.setCharm(charm);
                existEntity.setSincerity(sincerity);
                MyFacade.getDB().update(existEntity);

            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }

    }

    /**
     * Caps the shown value: if scores_max were 999, a charm of 1500 is passed to the format as the
     * text "999+", while 42 is passed as the number itself.
     */
    public String getCharmString(long charm) {
        int max = MyFacade.getContext().getResources().getInteger(R.integer.scores_max);
        return String.format(MyFacade.getContext().getResources().getString(R.string.rose_charm_value), charm > max ? max + "+" : charm);
    }

    public String getSincerityString(long sincerity) {
        int max = MyFacade.getContext().getResources().getInteger(R.integer.scores_max);
        return String.format(MyFacade.getContext().getResources().getString(R.string.rose_sincerity_value), sincerity > max ? max + "+" : sincerity);
    }
}
