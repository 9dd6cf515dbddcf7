/*
 * Keeps the signed-in player's friend and fan records in two places: an in-memory cache, and
 * PeopleEntity rows in the local database, with each row scoped to the player by my_uid. Friend
 * rows have type 2 or 3, with type 3 used for the robot row. readFriendFromSQL replaces the cached
 * friend list from the database, and the friend lookups check memory before querying. Fans are
 * grouped per dateID in a map that readFansFromSQL or createFan fill. Writes go through saveSQL,
 * which updates the existing uid/my_uid row or inserts a new one. Database errors are logged, and
 * the method then returns its default value.
 */
package com.welrorel.host.model.people;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.PeopleEntity;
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
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

/**
 * 朋友,粉丝数据本地化
 * 所用到的数据都保存在这个代理里
 * */
public class PeopleProxy extends Proxy {
    /**
     * Key under which the facade registers and retrieves this proxy; register, remove and get all
     * use it.
     */
    public static final String NAME = "PeopleProxy";

    /**
     * Fan lists keyed by dateID. A key is absent until readFansFromSQL or createFan adds a list
     * for it, so getFans returns null for unseen dateIDs.
     */
    private HashMap<String,List<PeopleEntity>> _fanMap=new HashMap<String, List<PeopleEntity>>(); //Map<DateID,List<>>
    /**
     * Cached friend rows. readFriendFromSQL replaces the whole list object, so a list obtained
     * earlier from getFriends is not updated by later reloads.
     */
    private List<PeopleEntity> _friendList=new ArrayList<PeopleEntity>();

    /**
     * Set by selectFriend and selectAdmin. readFriendFromSQL swaps it for the freshly loaded row
     * with the same id, so it stays one of the cached objects.
     */
    private PeopleEntity _selectFriendEntity;//选中好友

    private PeopleEntity _selectPeopleEntity;//选中人

    public PeopleProxy() {
        super(NAME);
    }

    /**
     * Registers only when no proxy exists under NAME, so repeated calls keep the first instance
     * and its cached lists.
     */
    public static void register() {
        if(!MyFacade.get().hasProxy(NAME))
            MyFacade.get().registerProxy(new PeopleProxy());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Returns null when register has not run or remove has been called, since retrieveProxy then
     * finds nothing under NAME.
     */
    public static PeopleProxy get(){
        return (PeopleProxy)MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {LogUtil.d("注销");}

    /**获取粉丝列表*/
    public List<PeopleEntity> getFans(String dateID){
        // Returns the cached list itself, or null when no list exists yet for this dateID.
        return _fanMap.get(dateID);
    }

    /**获得朋友列表*/
    public List<PeopleEntity> getFriends(){
        return _friendList;
    }

    /**根据用户ID取得单个用户实例信息*/
    public PeopleEntity findPeopleEntity(String UID){
        // Matches on uid and the current player's uid with no type filter, so rows of any type are
        // found. Returns null when nothing matches or the query fails.
        PeopleEntity entity=null;
        try {
            Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class).where("uid", "==", UID)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            entity=selector.findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }


    private void updatePeople(PeopleEntity entity,User user){
        entity.setUid(user.uid);
        entity.setMyUID(PlayerProxy.get().getUID());
        entity.setAvatar(user.avatar);
        entity.setCover(user.cover);
        entity.setNickname(user.nickname);
        entity.setBecomeFriendTime(user.become_friends_time);
        entity.setGender(user.getGender().getValue());
        entity.setEverLikes(user.getEver_likes());
        entity.setBio(user.getBio());
        entity.setBirthday(user.getBirthday());

        // Avatar files are looked up in a folder named by the MD5 of the avatar URL under the
        // event directory. Any that exist are copied into the people thumbnail and source folders,
        // under the same MD5 name.
        File dir=new File(ImageDirectory.EVENT_DIR,Encrypt.md5(user.avatar));
        File path=new File(dir,"avatar_thumb.jpg");
        File srcPath=new File(dir,"avatar.jpg");
        File thumb=new File(ImageDirectory.PEOPLE_THUMB_DIR,Encrypt.md5(user.avatar)+".jpg");
        // The path is stored even when no file was copied, so it can point to a file that does not
        // exist yet.
        entity.setPhotoThumbnail(thumb.getAbsolutePath());
        if(path.exists())
            FileUtil.copy(path.getAbsolutePath(),thumb.getAbsolutePath());

        File source=new File(ImageDirectory.PEOPLE_SOURCE_DIR,Encrypt.md5(user.avatar)+".jpg");
        entity.setPhotoSource(source.getAbsolutePath());
        if(srcPath.exists())
            FileUtil.copy(srcPath.getAbsolutePath(),source.getAbsolutePath());

        // Cover paths are only computed here; no cover file is copied.
        File coverThumb=new File(ImageDirectory.PEOPLE_THUMB_DIR,Encrypt.md5(user.cover)+".jpg");
        entity.setCoverThumbnail(coverThumb.getAbsolutePath());

        File coverSource=new File(ImageDirectory.PEOPLE_SOURCE_DIR,Encrypt.md5(user.cover)+".jpg");
        entity.setCoverSource(coverSource.getAbsolutePath());

    }

    /**增加一个有缘人;存在就更新数据 cover photo*/
    public PeopleEntity addPeople(User user){
        // An existing row for this uid and player is refreshed in place. A new row starts at type
        // 0, which the friend queries (type 2 or 3) do not return.
        PeopleEntity entity=null;
        try {
            Selector<PeopleEntity> entitySelector=MyFacade.getDB().selector(PeopleEntity.class).where("uid", "==", user.getUid())
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            entity=entitySelector.findFirst();
            if(entity==null){
                entity=new PeopleEntity();
                updatePeople(entity, user);
                entity.setType(0);
                LogUtil.d("增加有缘人:"+user.toString());
                // saveBindingId writes the generated id back into entity, so the returned object
                // carries its row id.
                MyFacade.getDB().saveBindingId(entity);
            }else{
                updatePeople(entity, user);
                MyFacade.getDB().update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
            // On a database error null is returned, even if an entity was already built.
            entity=null;
        }
        return entity;
    }

    /**成为好友的时候 调用*/
    public void becomeFriend(String uid){
        try {
            // Only a row already stored for this uid and player can become a friend. If no such
            // row exists, nothing changes.
            PeopleEntity entity=MyFacade.getDB().selector(PeopleEntity.class).where("uid","==",uid)
                    .and("my_uid","==",PlayerProxy.get().getUID()).findFirst();
            if(entity!=null){
                entity.setType(2);//设置为朋友
                // ReadFlags 0 marks the new friend as unread; updateFriendEntity sets 1 instead.
                entity.setReadFlags(0);//设置好友就设置为未读状态

                entity.setMyUID(PlayerProxy.get().getUID());
                entity.setUid(uid);
                MyFacade.getDB().update(entity);
                // Inserted at the front of the cache, so the new friend shows first until the next
                // readFriendFromSQL reorders the list by message time.
                _friendList.add(0,entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }


    /**选中一个好友*/
    public void selectFriend(PeopleEntity entity)
    {
        _selectFriendEntity=entity;
    }

    /**通过uid选中好友*/
    public PeopleEntity selectFriend(String uid){
        // The selection becomes null when the uid is neither cached nor a stored friend, which
        // replaces any earlier selection.
        PeopleEntity entity=findFriendEntity(uid);
        selectFriend(entity);
        LogUtil.w("selectFriend : "+uid+" entity: "+entity);
        return entity;
    }

    public void selectPeople(PeopleEntity entity){
        _selectPeopleEntity=entity;
    }
    /**取得选中的好友*/
    public PeopleEntity getSelectFriend(){
        return _selectFriendEntity;
    }

    public PeopleEntity getSelectPeople(){
        return _selectPeopleEntity;
    }

    /**读取好友列表从本地SQL*/
    public boolean readFriendFromSQL(){
        boolean result=false;
        try {
            // Loads this player's type 2 and 3 rows, with the flag asking xUtils for descending
            // order, so the newest message comes first.
            Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class)
                    .where("type","IN",new int[]{2,3})
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .orderBy("latestMessageTime",true);
             List<PeopleEntity> fans=selector.findAll();
            // A null result leaves the cached list and the selection untouched and returns false.
            if(fans==null)
                return false;
            if(getSelectFriend()!=null){
                for (PeopleEntity entity : fans) {
                    // Ids are compared so the selection points at the new object from this query
                    // rather than the old one. If no row matches, the old selection stays.
                    if(entity.getId()==getSelectFriend().getId()){//更新已选择的朋友
                        selectFriend(entity);
                        break;
                    }
                }
            }
            _friendList=fans;
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        // Also reached after a database error, and in that case the result reflects the previous
        // cached list.
        result=!_friendList.isEmpty();
        return result;
    }

    /** 获得好友数量从本地SQL*/
    public int getSQLFriendCount(){
        int result=0;
        try {
            Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class)
                    .where("type","IN",new int[]{2,3})
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            // count returns a long, which is narrowed to int here. The result is 0 on error.
            result=(int)selector.count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return result;
    }

    /**通过uid查找朋友数据 先查内存再查SQL*/
    public PeopleEntity findFriendEntity(String uid){
        // The cache is searched first by exact uid. Only a miss queries the database, and a
        // database hit is not added to the cache.
        for (PeopleEntity entity : _friendList) {
            if(entity.getUid().equals(uid))
                return entity;
        }
        PeopleEntity entity=findFriendFromSQL(uid);
        return entity;
    }

    /**通过SQL数据库查找朋友数据 直接查找*/
    public PeopleEntity findFriendFromSQL(String uid){
        PeopleEntity entity=null;
        try {
            Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class)
                    .where("uid", "==", uid)
                    .and("type", "IN", new int[]{2,3})
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            entity=selector.findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }

        return entity;
    }

    /**是否是朋友关系*/
    public boolean checkIsFriend(String uid){
        // Checks only the database, so an entity counts as a friend once a saveSQL call has stored
        // it.
        PeopleEntity entity=findFriendFromSQL(uid);
        return entity!=null;
    }

    /**创建朋友*/
    public PeopleEntity createFriend(User user){
        // updateFriendEntity also saves the row, so the new friend is stored before being appended
        // to the end of the cache.
        PeopleEntity entity=new PeopleEntity();

        updateFriendEntity(entity, user);
        _friendList.add(entity);
        return entity;
    }

    /**更新好友times有消息才更新*/
    public void updateFriendTime(String targetUID){
        // Does nothing when the uid is not a friend. Otherwise the time is saved and the list
        // reloaded, which moves this friend to the top.
        PeopleEntity targetFriend=findFriendEntity(targetUID);
        if(targetFriend!=null){
            targetFriend.setLatestMessageTime(System.currentTimeMillis());
            saveSQL(targetFriend);
            readFriendFromSQL();
        }
    }

    /**删除好友列表通过SQL*/
    public boolean removeFriendFromSQL(String friendUID){
        boolean isRemoved=false;
        try {
            // Only type 2 or 3 rows match, so false is returned when the uid is not a friend.
            Selector<PeopleEntity> entitySelector=MyFacade.getDB().selector(PeopleEntity.class)
                    .where("uid", "==", friendUID)
                    .and("my_uid", "==", PlayerProxy.get().getUID())
                    .and("type","IN",new int[]{2,3});//要解除的朋友从朋友和机器人删除
            PeopleEntity existEntity=entitySelector.findFirst();
            if(existEntity!=null){
                // The row is kept and set back to type 0 rather than deleted, so becomeFriend or
                // addPeople can later reuse it.
                existEntity.setType(0);//设置为已删除
                MyFacade.getDB().update(existEntity);
                isRemoved=true;
            }

        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return isRemoved;
    }


    /**保存SQL*/
    public void saveSQL(PeopleEntity targetFriend){
        try {
            // Upsert keyed on uid and player only, ignoring type. Example: if row id 7 exists for
            // uid "u1", a new entity for "u1" gets id 7 and overwrites that row instead of adding
            // a second one.
            Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class).where("uid", "==", targetFriend.getUid())
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            PeopleEntity existEntity=selector.findFirst();
            if(existEntity==null){
                MyFacade.getDB().saveBindingId(targetFriend);
            }else{
                targetFriend.setId(existEntity.getId());
                MyFacade.getDB().update(targetFriend);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**更新好友数据信息*/
    public void updateFriendEntity(PeopleEntity friendEntity,User user) {
        // Fills every field from the server user and forces type 2 and readFlags 1.
        friendEntity.setUid(user.uid);
        friendEntity.setMyUID(PlayerProxy.get().getUID());
        friendEntity.setAvatar(user.avatar);
        friendEntity.setCover(user.cover);
        friendEntity.setNickname(user.nickname);
        friendEntity.setBecomeFriendTime(user.become_friends_time);
        friendEntity.setGender(user.getGender().getValue());
        friendEntity.setReadFlags(1);
        friendEntity.setType(2);
        friendEntity.setEverLikes(user.getEver_likes());
        friendEntity.setBio(user.getBio());
        friendEntity.setIntimacy(user.getIntimacy());
        friendEntity.setBirthday(user.getBirthday());

        // Image paths come from ImageStorageProxy, which also starts the download. A null or empty
        // URL leaves the entity's previous paths in place.
        if(user.avatar!=null&&!user.avatar.isEmpty()){
            File thumb= ImageStorageProxy.get().getUrlFileAndAutoDownload(user.avatar, "UiUpdateFriend", ImageStorageProxy.ImageSize.SMALL, "PeopleProxy");
            friendEntity.setPhotoThumbnail(thumb.getAbsolutePath());

            File source= ImageStorageProxy.get().getUrlFileAndAutoDownload(user.avatar, "UiUpdateFriend", ImageStorageProxy.ImageSize.LARGE, "PeopleProxy");
            friendEntity.setPhotoSource(source.getAbsolutePath());
        }

        if(user.cover!=null&&!user.cover.isEmpty()){
            File coverThumb= ImageStorageProxy.get().getUrlFileAndAutoDownload(user.cover, "UiUpdateFriend", ImageStorageProxy.ImageSize.SMALL, "PeopleProxy");
            friendEntity.setCoverThumbnail(coverThumb.getAbsolutePath());

            File coverSource= ImageStorageProxy.get().getUrlFileAndAutoDownload(user.cover, "UiUpdateFriend", ImageStorageProxy.ImageSize.LARGE, "PeopleProxy");
            friendEntity.setCoverSource(coverSource.getAbsolutePath());
        }
        // Saving happens here, so every caller of updateFriendEntity writes to the database.
        saveSQL(friendEntity);
    }

    /**保存好友SQL*/
    public void saveFriendSQL(){
        // Unlike saveSQL, the match also requires type 2 or 3. A cached friend whose uid only has
        // a row of another type is therefore inserted as a new row.
        for (PeopleEntity entity : _friendList) {
            try {
                Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class).where("uid", "==", entity.getUid())
                        .and("type","IN",new int[]{2,3}).and("my_uid", "==", PlayerProxy.get().getUID());
                PeopleEntity existEntity=selector.findFirst();
                if(existEntity==null){
                    MyFacade.getDB().saveBindingId(entity);
                }else{
                    entity.setId(existEntity.getId());
                    MyFacade.getDB().update(entity);
                }
            } catch (DbException e) {
                LogUtil.e(e.getMessage());
            }
        }

    }


    /**读取粉丝列表从本地SQL*/
    public boolean readFansFromSQL(String dateID){
        boolean result=false;
        // The cached list object for this dateID is reused and refilled, so a list kept from
        // getFans sees the new contents.
        List<PeopleEntity> fanList=getFans(dateID);
        if(fanList==null){
            fanList=new ArrayList<PeopleEntity>();
            _fanMap.put(dateID, fanList);
        }
        try {
            // Rows are matched on dateID and fan flag 1 only; my_uid is not part of this filter.
            Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class)
                    .where("dateID", "==", dateID)
                    .and("fan","==",1);
            List<PeopleEntity> fans=selector.findAll();
            // A null result from findAll empties the cache for this dateID and returns false.
            if(fans==null) {
                fanList.clear();
                return false;
            }
            // The cached list is cleared before the rows are added, so it mirrors the stored fans.
            fanList.clear();
            fanList.addAll(fans);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        result=!fanList.isEmpty();
        return result;
    }

    /**通过uid查找粉丝数据  变量查找和直接查找 */
    public PeopleEntity findFanEntity(String dateID,String uid){
        // With no cached list for this dateID, the method returns null without querying. With one,
        // a cache miss falls back to the database, and the row found there is not cached.
        List<PeopleEntity> list=_fanMap.get(dateID);
        if(list!=null){
            for (PeopleEntity entity : list) {
                if(entity.getUid().equals(uid))
                    return entity;
            }
            try {
                Selector<PeopleEntity> selector=MyFacade.getDB().selector(PeopleEntity.class)
                        .where("dateID", "==", dateID)
                        .and("uid", "==", uid)
                        .and("fan","==",1);
                PeopleEntity entity=selector.findFirst();
                return entity;
            } catch (DbException e) {
                LogUtil.e(e.getMessage());
            }
        }
        return null;
    }

    /**创建一个粉丝*/
    public PeopleEntity createFan(String dateID,LikedUser fan){
        // Fan entities are only added to memory here; nothing in this method saves them.
        PeopleEntity entity=new PeopleEntity();
        entity.setDateID(dateID);
        // Fan flag 1 is the value readFansFromSQL and findFanEntity filter on.
        entity.setFan(1);
        updateFan(entity, fan);
        List<PeopleEntity> list=getFans(dateID);
        if(list==null){
            list=new ArrayList<PeopleEntity>();
            _fanMap.put(dateID, list);
        }
        list.add(entity);
        return entity;
       }

    /**更新粉丝*/
    public void updateFan(PeopleEntity entity,LikedUser fan){
        entity.setUid(fan.uid);
        entity.setMyUID(PlayerProxy.get().getUID());
        entity.setAvatar(fan.avatar);
        entity.setCreateTime(fan.create_time);
        entity.setNickname(fan.nickname);
        entity.setGender(fan.getGender().getValue());

        // Paths use the MD5 of the avatar URL, the same naming as updatePeople, but no file is
        // copied or downloaded.
        File thumb=new File(ImageDirectory.PEOPLE_THUMB_DIR,Encrypt.md5(fan.avatar)+".jpg");
        entity.setPhotoThumbnail(thumb.getAbsolutePath());

        File source=new File(ImageDirectory.PEOPLE_SOURCE_DIR,Encrypt.md5(fan.avatar)+".jpg");
        entity.setPhotoSource(source.getAbsolutePath());
    }

    public void updateAdminTime() {
        try {
            // Type 3 marks the robot row; only the first one found for this player is used.
            Selector<PeopleEntity> selector =  MyFacade.getDB().selector(PeopleEntity.class)
                    .where("type","==",3)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            PeopleEntity admin = selector.findFirst();
            if (admin != null) {
                admin.setLatestMessageTime(System.currentTimeMillis());
                // Stamping the time and then reloading puts the robot row at the top of the friend
                // list.
                saveSQL(admin);
                readFriendFromSQL();
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public PeopleEntity selectAdmin() {
        PeopleEntity admin =null;
        try {
            Selector<PeopleEntity> selector =  MyFacade.getDB().selector(PeopleEntity.class)
                    .where("type","==",3)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            admin = selector.findFirst();
            // Runs only when the query succeeds. If no robot row exists, the selection is cleared
            // to null.
            selectFriend(admin);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return admin;
    }

    public void readFriendFromSQLAndInitAdmin() {
        try {
            Selector<PeopleEntity> selector = MyFacade.getDB().selector(PeopleEntity.class)
                    .where("type", "==", 3)
                    .and("my_uid", "==", PlayerProxy.get().getUID());
            PeopleEntity admin = selector.findFirst();
            // Creates the robot row once per player. Later calls find it by type 3 and skip
            // creation.
            if (admin == null) {
                admin = new PeopleEntity();
                admin.setMyUID(PlayerProxy.get().getUID());
                admin.setUid(MyFacade.getContext().getString(R.string.xiao_a_uid));// Robot Xiao A Uid
                admin.setNickname(MyFacade.getContext().getString(R.string.xiao_a_name));
                admin.setBecomeFriendTime(System.currentTimeMillis());
                // The robot's gender is the opposite of the player's: female when the player is
                // male, and male otherwise.
                admin.setGender(PlayerProxy.get().getGender() == Gender.MALE.getValue() ? Gender.FEMALE.getValue() : Gender.MALE.getValue());
                admin.setType(3);
                // saveSQL matches on uid and player, so an existing row with the robot uid but
                // another type is overwritten with type 3.
                saveSQL(admin);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        // The friend list is reloaded here, including a robot row created just now.
        readFriendFromSQL();
    }

    /**朋友删除了我*/
    public void beRemoved(String uid){
        //从内存中删除
        for (PeopleEntity peopleEntity : _friendList) {
            // Breaking right after remove stops the for-each from continuing over a modified list,
            // which would throw ConcurrentModificationException.
            if(peopleEntity.getUid().equals(uid)){
                _friendList.remove(peopleEntity);
                break;
            }
        }
        //从SQL中删除
        removeFriendFromSQL(uid);
        //将所有关于他的消息进行删除
        MessageDataProxy.get().deleteMessages(PlayerProxy.get().getUID(), uid);
        //通知界面被删除
        MyFacade.get().sendUINotification("UIBeRemoved", uid);
        LogUtil.d("beRemoved : "+uid);
    }

    /**删除好友 更新本地数据*/
    public void removeFriend(String uid){
        //从缓冲中删除
        for (PeopleEntity peopleEntity : _friendList) {
            // Same cache removal as beRemoved, but the messages are kept and no UI notification is
            // sent.
            if(peopleEntity.getUid().equals(uid)){
                _friendList.remove(peopleEntity);
                break;
            }
        }
        //删除SQL中的数据
        removeFriendFromSQL(uid);
    }


}
