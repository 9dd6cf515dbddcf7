/*
 * Keeps the current account's contact rows (HumanEntity) in the xUtils database in step with
 * in-memory copies, and is registered in MyFacade as a PureMVC proxy. Contact and friend queries
 * are limited by my_uid to PlayerProxy's current UID. Friend queries take rows of type 2 or 3, and
 * type 3 marks the 小a session, which readFriendFromSQLAndInitAdmin creates when it is absent. The
 * friend list is reloaded sorted by latestMessageTime, newest first. updateFriendTime and
 * updateAdminTime first give a strictly larger timestamp, so the touched contact moves to the top.
 * Lookups try memory before SQL, and fan lists are cached per dateId by readFansFromSQL.
 */
package com.welrorel.model.accessor;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LikedUser;
import com.welrorel.thrift.User;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

/**
 * 用户的联系人记录的SQL存取与内存管理
 */
public class PeopleAccessor extends Proxy
{
    /**
     * Key under which the proxy is registered, removed and looked up in MyFacade.
     */
    public static final String NAME = "PeopleProxy";

    /**
     * Current chat partner. readFriendFromSQL points it at the reloaded instance with the same id,
     * so it stays one of the objects in _friendList.
     */
    private HumanEntity _selectFriendEntity;
    /**
     * Selected person, set only by selectPeople and kept apart from the chat selection.
     */
    private HumanEntity _selectHumanEntity;
    /**
     * Fan lists keyed by dateId. Each list object is created once by readFansFromSQL and refilled
     * in place after that.
     */
    private HashMap<String, List<HumanEntity>> _fanMap = new HashMap<>();
    /**
     * In-memory friend list. readFriendFromSQL replaces it with a new list, while becomeFriend,
     * createFriend and the remove methods change it in place.
     */
    private List<HumanEntity> _friendList = new ArrayList<>(); // 持久的
    /**
     * Largest message time handed out so far. A value of 0 means not yet known, which makes
     * getTheNearestMessageTime fall back to SQL.
     */
    private long _nearestMessageTime = 0; // 内存影射

    public PeopleAccessor()
    {
        super(NAME);
    }

    /**
     * Registers only when no proxy with that NAME exists, so a second call keeps the first
     * instance and its cached lists.
     */
    public static void register()
    {
        if (!MyFacade.get().hasProxy(NAME))
        {
            MyFacade.get().registerProxy(new PeopleAccessor());
        }
    }

    /**
     * Dropping the proxy loses its in-memory friend list, fan lists and selections. The SQL rows
     * stay.
     */
    public static void remove()
    {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Casts whatever MyFacade holds under NAME, so callers depend on register having run first.
     */
    public static PeopleAccessor get()
    {
        return (PeopleAccessor) MyFacade.get().retrieveProxy(PeopleAccessor.NAME);
    }

    @Override
    public void onRegister()
    {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove()
    {
        LogUtil.d("注销");
    }

    /**
     * Returns null for a dateId that was never passed to readFansFromSQL.
     */
    public List<HumanEntity> getFans(String dateID)
    {
        return _fanMap.get(dateID);
    }

    /**
     * Returns the live list, so later in-place changes such as becomeFriend's insert at the head
     * are visible to the caller.
     */
    public List<HumanEntity> getFriends()
    {
        return _friendList;
    }

    public HumanEntity find(String UID)
    {
        HumanEntity result = null;
        try
        {
            // Matches on uid and my_uid, so only a row of the current logged-in user is returned.
            result = MyFacade.getDB().selector(HumanEntity.class)
                    .where("uid", "==", UID)
                    .and("my_uid", "==", PlayerProxy.get().getUID()).findFirst();
        }
        catch (DbException e)
        {
            LogUtil.e("error", e);
        }
        return result;
    }

    /**
     * Upserts a fan record keyed by uid and current account. A new row gets avatar fields only and
     * is inserted with saveBindingId. An existing row is overwritten with the fan's fields and
     * updated. A database error returns null.
     */
    public HumanEntity updateOrCreate(LikedUser user)
    {
        HumanEntity entity = null;
        try
        {
            // Uses find, which also matches my_uid, so the record updated here belongs to the
            // current account's contacts.
            entity = find(user.getUid());
            if (entity == null)
            {
                entity = createByFan(user);
                MyFacade.getDB().saveBindingId(entity);
            }
            else
            {
                update(entity, user);
                MyFacade.getDB().update(entity);
            }
        }
        catch (DbException e)
        {
            e.printStackTrace();
            entity = null;
        }
        return entity;
    }

    /**
     * Copies profile fields from a User and stamps the entity with the current account's UID. Type
     * is not touched, so an existing friend keeps type 2 or 3.
     */
    private void updatePeople(HumanEntity entity, User user)
    {
        entity.setUid(user.uid);
        entity.setMyUID(PlayerProxy.get().getUID());
        entity.setAvatar(user.avatar);
        entity.setCover(user.cover);
        entity.setNickname(user.nickname);
        // become_friends_time is in microseconds; divided by 1000 it is stored in milliseconds, as
        // updateAdminTime and updateFriendTime store latestMessageTime.
        entity.setBecomeFriendTime(user.become_friends_time / 1000);
        // Gender is stored as the enum's int value.
        entity.setGender(user.getGender().getValue());
        entity.setEverLikes(user.getEver_likes());
        entity.setBio(user.getBio());
        entity.setBirthday(user.getBirthday());
        buildImagesPath(entity);
    }

    /**
     * Builds local image paths from the MD5 of the avatar and cover URLs plus ".jpg". Thumbnail
     * and source use the same file name and differ only by directory. No file is read or written
     * here.
     */
    private void buildImagesPath(HumanEntity entity)
    {
        File thumbFile = new File(ImageDirectory.PEOPLE_THUMB_DIR, Encrypt.md5(entity.avatar) + ".jpg");
        entity.setPhotoThumbnail(thumbFile.getAbsolutePath());

        File sourceFile = new File(ImageDirectory.PEOPLE_SOURCE_DIR, Encrypt.md5(entity.avatar) + ".jpg");
        entity.setPhotoSource(sourceFile.getAbsolutePath());

        File thumbCover = new File(ImageDirectory.PEOPLE_THUMB_DIR, Encrypt.md5(entity.cover) + ".jpg");
        entity.setCoverThumbnail(thumbCover.getAbsolutePath());

        File sourceCover = new File(ImageDirectory.PEOPLE_SOURCE_DIR, Encrypt.md5(entity.cover) + ".jpg");
        entity.setCoverSource(sourceCover.getAbsolutePath());
    }

    /**
     * Same upsert as the LikedUser overload, but with the full profile. New rows get type 0, which
     * keeps them out of every friend query, while existing rows keep their type.
     */
    public HumanEntity updateOrCreate(User user)
    {
        HumanEntity entity = null;
        try
        {
            Selector selector = MyFacade.getDB().selector(HumanEntity.class);
            entity = (HumanEntity) selector
                    .where("uid", "==", user.getUid())
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .findFirst();
            if (entity == null)
            {
                entity = new HumanEntity();
                updatePeople(entity, user);
                entity.setType(0);
                LogUtil.d("增加有缘人:" + user.toString());
                MyFacade.getDB().saveBindingId(entity);
            }
            else
            {
                updatePeople(entity, user);
                MyFacade.getDB().update(entity);
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
            entity = null;
        }
        return entity;
    }

    /**
     * Builds an unsaved entity, which updateOrCreate then persists.
     */
    public HumanEntity createByFan(LikedUser fan)
    {
        HumanEntity entity = new HumanEntity();
        update(entity, fan);
        return entity;
    }

    /**
     * Fills identity, create time, nickname, gender and avatar paths from a fan. Cover fields are
     * left as they were.
     */
    public void update(HumanEntity entity, LikedUser fan)
    {
        entity.setUid(fan.uid);
        entity.setMyUID(PlayerProxy.get().getUID());
        entity.setAvatar(fan.avatar);
        entity.setCreateTime(fan.create_time);
        entity.setNickname(fan.nickname);
        entity.setGender(fan.getGender().getValue());

        File thumbFile = new File(ImageDirectory.PEOPLE_THUMB_DIR, Encrypt.md5(fan.avatar) + ".jpg");
        entity.setPhotoThumbnail(thumbFile.getAbsolutePath());

        File sourceFile = new File(ImageDirectory.PEOPLE_SOURCE_DIR, Encrypt.md5(fan.avatar) + ".jpg");
        entity.setPhotoSource(sourceFile.getAbsolutePath());
    }

    /**
     * 内存与SQL一一对应
     */
    public void becomeFriend(String uid)
    {
        // Only promotes a row already stored for this account. If no row exists, nothing changes
        // in SQL or in memory.
        try
        {
            HumanEntity entity = MyFacade.getDB().selector(HumanEntity.class)
                    .where("uid", "==", uid)
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .findFirst();
            if (entity != null)
            {
                // Type 2 brings the row into the friend queries. newFriend is set true here and
                // false in createFriend.
                entity.setType(2);
                entity.setNewFriend(true);
                entity.setMyUID(PlayerProxy.get().getUID());
                entity.setUid(uid);
                MyFacade.getDB().update(entity);
                // 备份至队首，辅助排列
                _friendList.add(0, entity);
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    //当前选中的聊天对象
    public void selectFriend(HumanEntity friend)
    {
        _selectFriendEntity = friend;
    }

    /**
     * Looks the friend up in memory, then in SQL. If neither has it, the selection is cleared to
     * null.
     */
    public HumanEntity selectFriend(String peopleUID)
    {
        HumanEntity entity = findFriendEntity(peopleUID);
        selectFriend(entity);
        LogUtil.w("selectFriend : " + peopleUID + " entity: " + entity);
        return entity;
    }

    public void selectPeople(HumanEntity people)
    {
        _selectHumanEntity = people;
    }

    public HumanEntity getSelectFriend()
    {
        return _selectFriendEntity;
    }

    public HumanEntity getSelectPeople()
    {
        return _selectHumanEntity;
    }

    /**
     * 备份持久的内存映射
     * 与 findFriendEntity 互补
     */
    public boolean readFriendFromSQL()
    {
        // Loads friends of type 2 or 3 for this account, newest latestMessageTime first, because
        // orderBy with true sorts descending in xUtils.
        boolean ret = false;
        try
        {
            Selector friends = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "IN", new int[]{2, 3})
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .orderBy("latestMessageTime", true);
            List<HumanEntity> entities = friends.findAll();
            // On a null result the old list is kept and false is returned.
            if (entities == null)
            {
                return ret;
            }
            // Matches by database id rather than by reference, because the reloaded rows are new
            // objects.
            if (getSelectFriend() != null)
            {
                for (HumanEntity entity : entities)
                {
                    if (entity.getId() == getSelectFriend().getId())
                    {
                        selectFriend(entity);
                        break;
                    }
                }
            }
            // The new list replaces the old object, so a list obtained earlier from getFriends no
            // longer sees later changes.
            _friendList = entities;
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }

        // Also reached after a DbException; then the old list decides the result.
        if (!_friendList.isEmpty())
        {
            ret = true;
        }
        return ret;
    }

    /**
     * 纯粹的从SQL中扫描
     * 与 readFriendFromSQL 互补
     */
    public int getSQLFriendCount()
    {
        // Counts rows without loading them or touching _friendList, and returns 0 on error.
        int ret = 0;
        try
        {
            Selector friends = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "IN", new int[]{2, 3})
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            ret = (int) friends.count();
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    /**
     * Scans the in-memory list first. A hit from SQL is returned but not added to the list.
     */
    public HumanEntity findFriendEntity(String uid)
    {
        HumanEntity entity = null;
        for (HumanEntity friend : _friendList)
        {
            if (friend.getUid().equals(uid))
            {
                return friend;
            }
        }

        // 性能不好，尽可能引用内存
        entity = findFriendFromSQL(uid);
        return entity;
    }

    /**
     * Returns only rows still typed 2 or 3, so a friend soft-removed by removeFriendFromSQL is not
     * found here.
     */
    public HumanEntity findFriendFromSQL(String uid)
    {
        HumanEntity entity = null;
        try
        {
            Selector friends = MyFacade.getDB().selector(HumanEntity.class)
                    .where("uid", "==", uid)
                    .and("type", "IN", new int[]{2, 3})
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            entity = (HumanEntity) friends.findFirst();
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }

    /**
     * Checks SQL only and ignores the in-memory list.
     */
    public boolean checkIsFriend(String uid)
    {
        HumanEntity result = findFriendFromSQL(uid);
        return result != null;
    }

    /**
     * updateFriendEntity saves the row before it is appended to the end of the in-memory list,
     * which is not re-sorted.
     */
    public HumanEntity createFriend(User user)
    {
        HumanEntity entity = new HumanEntity();
        updateFriendEntity(entity, user);
        entity.setNewFriend(false);
        _friendList.add(entity);
        return entity;
    }


    /**
     * Uses the wall clock; the overload below raises the value above the newest known time when
     * needed.
     */
    public void updateFriendTime(String targetUID)
    {
        long newTime = System.currentTimeMillis();
        updateFriendTime(targetUID, newTime);
    }

    /**
     * Keeps latestMessageTime strictly increasing. With a nearest time of 5000 and newTime 4990,
     * the friend gets 5001 and so sorts first after the reload. Unknown uids are ignored.
     */
    public void updateFriendTime(String targetUID, long newTime)
    {
        HumanEntity targetFriend = findFriendEntity(targetUID);
        if (targetFriend != null)
        {
            long nearestTime = getTheNearestMessageTime();
            if (newTime <= nearestTime)
            {
                newTime = nearestTime + 1;
            }
            targetFriend.setLatestMessageTime(newTime);
            saveSQL(targetFriend);
            // The reload replaces _friendList so the new order is visible. The cached nearest time
            // is updated after it.
            readFriendFromSQL();
            _nearestMessageTime = newTime;
        }
    }

    /**
     * Removal is soft. The row's type becomes 0, so it leaves the friend queries but find() can
     * still return it.
     */
    public boolean removeFriendFromSQL(String friendUID)
    {
        boolean ret = false;
        try
        {
            HumanEntity entity = MyFacade.getDB().selector(HumanEntity.class)
                    .where("uid", "==", friendUID)
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .and("type", "IN", new int[]{2, 3})
                    .findFirst();
            if (entity != null)
            {
                entity.setType(0);
                MyFacade.getDB().update(entity);
                ret = true;
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    /**
     * Upserts by uid and current account. When a row exists, its id is copied onto the entity so
     * that update writes to that row instead of inserting.
     */
    public void saveSQL(HumanEntity entity)
    {
        try
        {
            HumanEntity current = (HumanEntity) MyFacade.getDB().selector(HumanEntity.class)
                    .where("uid", "==", entity.getUid())
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .findFirst();
            if (current == null)
            {
                // saveBindingId inserts the row and binds the generated id back to the entity.
                MyFacade.getDB().saveBindingId(entity);
            }
            else
            {
                entity.setId(current.getId());
                MyFacade.getDB().update(entity);
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Sets type 2 and resolves image files through ImageStorageProxy only for a non-empty avatar
     * or cover URL, then saves. An empty URL leaves that pair of paths as it was.
     */
    public void updateFriendEntity(HumanEntity entity, User user)
    {
        entity.setUid(user.uid);
        entity.setMyUID(PlayerProxy.get().getUID());
        entity.setAvatar(user.avatar);
        entity.setCover(user.cover);
        entity.setNickname(user.nickname);
        entity.setBecomeFriendTime(user.become_friends_time / 1000);
        entity.setGender(user.getGender().getValue());
        entity.setType(2);
        entity.setEverLikes(user.getEver_likes());
        entity.setBio(user.getBio());
        entity.setIntimacy(user.getIntimacy());
        entity.setBirthday(user.getBirthday());

        if (user.avatar != null && !user.avatar.isEmpty())
        {
            File thumbFile = ImageStorageProxy.get()
                    .getUserPhotoAndAutoDownload(user.avatar, "UiUpdateFriend",
                            ImageStorageProxy.ImageSize.SMALL);
            entity.setPhotoThumbnail(thumbFile.getAbsolutePath());

            File sourceFile = ImageStorageProxy.get()
                    .getUserPhotoFile(user.avatar, ImageStorageProxy.ImageSize.LARGE);
            entity.setPhotoSource(sourceFile.getAbsolutePath());
        }

        if (user.cover != null && !user.cover.isEmpty())
        {
            File thumbFile = ImageStorageProxy.get()
                    .getUserPhotoAndAutoDownload(user.cover, "UiUpdateFriend",
                            ImageStorageProxy.ImageSize.SMALL);
            entity.setCoverThumbnail(thumbFile.getAbsolutePath());

            File sourceFile = ImageStorageProxy.get()
                    .getUserPhotoAndAutoDownload(user.cover, "UiUpdateFriend",
                            ImageStorageProxy.ImageSize.LARGE);
            entity.setCoverSource(sourceFile.getAbsolutePath());
        }

        saveSQL(entity);
    }

    /**
     * Writes each in-memory friend back. The try is per friend, so one failed row does not stop
     * the rest.
     */
    public void saveFriendSQL()
    {
        for (HumanEntity friend : _friendList)
        {
            try
            {
                // A match also needs type 2 or 3; a friend whose stored row has another type is
                // inserted instead of updated.
                HumanEntity current = (HumanEntity) MyFacade.getDB().selector(HumanEntity.class)
                        .where("uid", "==", friend.getUid())
                        .and("type", "IN", new int[]{2, 3})
                        .and("my_uid", "==", PlayerProxy.get().getUID())
                        .findFirst();
                if (current == null)
                {
                    MyFacade.getDB().saveBindingId(friend);
                }
                else
                {
                    friend.setId(current.getId());
                    MyFacade.getDB().update(friend);
                }
            }
            catch (DbException e)
            {
                LogUtil.e(e.getMessage());
            }
        }
    }


    /**
     * 动态中的赞
     */

    public boolean readFansFromSQL(String dateId)
    {
        // The list kept in _fanMap is refilled in place, so lists returned earlier by getFans stay
        // current. Rows are matched on dateID and fan == 1.
        boolean ret = false;
        List<HumanEntity> fans = getFans(dateId);
        if (fans == null)
        {
            fans = new ArrayList<>();
            _fanMap.put(dateId, fans);
        }
        try
        {
            Selector selector = MyFacade.getDB().selector(HumanEntity.class)
                    .where("dateID", "==", dateId)
                    .and("fan", "==", 1);
            List<HumanEntity> entities = selector.findAll();
            // A null result empties the cached list, while a DbException leaves its previous
            // contents.
            if (entities == null)
            {
                fans.clear();
                return ret;
            }
            // The cached list is cleared before the rows are added, so reading the same dateId
            // again does not add the rows a second time.
            fans.clear();
            fans.addAll(entities);
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        if (!fans.isEmpty())
        {
            ret = true;
        }
        return ret;
    }

    public HumanEntity findFanEntity(String dateId, String uid)
    {
        // Searches only when readFansFromSQL has already created a list for dateId; otherwise it
        // returns null without querying. Memory is checked before SQL, and a SQL hit is not
        // cached.
        HumanEntity entity = null;
        List<HumanEntity> fans = _fanMap.get(dateId);
        if (fans != null)
        {
            for (HumanEntity fan : fans)
            {
                if (fan.getUid().equals(uid))
                {
                    return fan;
                }
            }
            try
            {
                Selector selector = MyFacade.getDB().selector(HumanEntity.class)
                        .where("dateID", "==", dateId)
                        .and("uid", "==", uid)
                        .and("fan", "==", 1);
                entity = (HumanEntity) selector.findFirst();
            }
            catch (DbException e)
            {
                LogUtil.e(e.getMessage());
            }
        }
        return entity;
    }

    /**
     * 小a = 3
     * 小a是及其特殊的联系人，其实就是一个会话名
     */
    public void updateAdminTime()
    {
        // Gives the type 3 row a new latestMessageTime under the same strictly-increasing rule as
        // updateFriendTime. It then reloads the friend list so that row moves to the front.
        try
        {
            Selector selector = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "==", 3)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            HumanEntity admin = (HumanEntity) selector.findFirst();
            if (admin != null)
            {
                long newTime = System.currentTimeMillis();
                long nearestTime = getTheNearestMessageTime();
                if (newTime <= nearestTime)
                {
                    newTime = nearestTime + 1;
                }
                // Here the cache is set before saving, so any later bump starts above this value.
                _nearestMessageTime = newTime;
                admin.setLatestMessageTime(newTime);
                saveSQL(admin);
                readFriendFromSQL();
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    public HumanEntity selectAdmin()
    {
        // Sets the chat selection to the 小a row, or to null when none exists. On a DbException the
        // selection is left unchanged.
        HumanEntity entity = null;
        try
        {
            Selector selector = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "==", 3)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            entity = (HumanEntity) selector.findFirst();
            selectFriend(entity);
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }

    public void readFriendFromSQLAndInitAdmin()
    {
        try
        {
            Selector selector = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "==", 3)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            HumanEntity admin = (HumanEntity) selector.findFirst();
            // Creates the 小a session once per account; its gender is the opposite of the player's.
            // The friend list is reloaded below, including a row created just now.
            if (admin == null)
            {
                HumanEntity entity = new HumanEntity();
                entity.setMyUID(PlayerProxy.get().getUID());
                // The UID and nickname come from string resources.
                entity.setUid(MyFacade.getContext().getString(R.string.xiao_a_uid));
                entity.setNickname(MyFacade.getContext().getString(R.string.xiao_a_name));
                // The wall-clock millisecond value lets getTheNearestMessageTime count this row's
                // becomeFriendTime.
                entity.setBecomeFriendTime(System.currentTimeMillis());
                entity.setGender(PlayerProxy.get().getGender() == Gender.MALE.getValue()
                        ? Gender.FEMALE.getValue() : Gender.MALE.getValue());
                entity.setType(3);
                saveSQL(entity);
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        // Runs even when the lookup failed, so the friend list is still loaded.
        readFriendFromSQL();
    }

    public void beRemoved(String friendUID)
    {
        // readFriendFromSQL 和 内存映射对应的模型
        for (HumanEntity humanEntity : _friendList)
        {
            // Breaking right after the removal ends the for-each before its iterator is used
            // again, which avoids a ConcurrentModificationException. Only the first match is
            // removed.
            if (humanEntity.getUid().equals(friendUID))
            {
                _friendList.remove(humanEntity);
                break;
            }
        }
        // The SQL row is then soft-removed, the messages between the player and this friend are
        // deleted, and the UI is notified with "UIBeRemoved" and the friend's uid.
        removeFriendFromSQL(friendUID);
        // 删掉对话框

        MessageDataProxy.get().deleteMessages(
                PlayerProxy.get().getUID(), friendUID
        );
        MyFacade.get().sendUINotification(
                "UIBeRemoved", friendUID
        );
        LogUtil.d("beRemoved : " + friendUID);
    }

    /**
     * Same memory and SQL removal as beRemoved, without deleting messages or sending a
     * notification.
     */
    public void removeFriend(String fromUid)
    {
        for (HumanEntity humanEntity : _friendList)
        {
            if (humanEntity.getUid().equals(fromUid))
            {
                _friendList.remove(humanEntity);
                break;
            }
        }
        removeFriendFromSQL(fromUid);
    }

    /**
     * 最近的一次谈话时间
     */
    public long getTheNearestMessageTime()
    {
        // Once a time is cached, SQL is not consulted again, so the value changes only through
        // updateFriendTime and updateAdminTime.
        if (_nearestMessageTime != 0)
        {
            return _nearestMessageTime;
        }
        long current = 0;
        try
        {
            Selector latestMessage = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "IN", new int[]{2, 3})
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .orderBy("latestMessageTime", true);
            // Two descending queries give the top latestMessageTime and the top becomeFriendTime
            // among this account's friends, and the larger one wins. For example, 1200 and 1500
            // give 1500. With no friends, or on error, the result is 0. The result is not stored
            // in the cache.
            Selector becomeFriendTime = MyFacade.getDB().selector(HumanEntity.class)
                    .where("type", "IN", new int[]{2, 3})
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .orderBy("becomeFriendTime", true);
            HumanEntity entity1 = (HumanEntity) latestMessage.findFirst();
            HumanEntity entity2 = (HumanEntity) becomeFriendTime.findFirst();
            if (entity1 != null && current <= entity1.getLatestMessageTime())
            {
                current = entity1.getLatestMessageTime();
            }
            if (entity2 != null && current <= entity2.getBecomeFriendTime())
            {
                current = entity2.getBecomeFriendTime();
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }

        return current;
    }

    /**
     * Reads up to limitNum rows of every account and type. Any exception yields null.
     */
    public List<HumanEntity> readDataFromSQL(int limitNum)
    {
        List<HumanEntity> result = null;
        try
        {
            result = MyFacade.getDB().selector(HumanEntity.class)
                    .limit(limitNum)
                    .findAll();
        }
        catch (Exception e)
        {
            LogUtil.e("error," + e);
        }
        return result;
    }
}
