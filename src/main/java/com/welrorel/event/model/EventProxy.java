/*
 * Caches event rows both in memory and in an xUtils SQLite table, kept newest first by serverTime.
 * readDataFromSQL loads the newest rows into the shared list, readOldDataFromSQL fetches up to
 * seven older rows without touching it, and addListByTime inserts while keeping the order. Server
 * Activity records become EventEntity objects through buildEventEntity or
 * buildRecommendEventEntity, and saveEntity writes them by updating the row with the same dateID
 * or inserting a new one. The type column is a bit set: 0x1 is set for favorites and 0x2 for
 * recommendations, so 3 means both.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.EventEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.User;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class EventProxy extends Proxy{
	public final static String NAME = "EventProxy";
	/**
	 * Newest first by serverTime; readDataFromSQL replaces this with a new list object, so a list
	 * taken earlier from getAll no longer reflects the cache.
	 */
	private List<EventEntity> 	_dateList = new ArrayList<EventEntity>();
	
	public EventProxy(){
		super(NAME);
	}
	
	/**
	 * Registers at most one instance under NAME; get() relies on this having run first.
	 */
	public static void register(){
		if(!MyFacade.get().hasProxy(NAME)){
			MyFacade.get().registerProxy(new EventProxy());
		}
	}
	
	public static void remove(){
		MyFacade.get().removeProxy(NAME);
	}
	
	public static EventProxy get(){
		return (EventProxy)MyFacade.get().retrieveProxy(NAME);
	}
	
	@Override
	public void onRegister(){
		LogUtil.d("EventProxy: 注册DateProxy");
	}
	@Override
	public void onRemove(){
		super.onRemove();
		LogUtil.d("EventProxy: 注销DateProxy");
	}
	
	public boolean isEmpty(){
		return _dateList.isEmpty();
	}
	
	public List<EventEntity> getAll(){
		return _dateList;
	}
	
	public void appendCacheList(EventEntity entity){
		_dateList.add(entity);
	}
	
	/**
	 * 获取收藏活动
	 * @return
	 */
	public List<EventEntity> getFavorites(){
		List<EventEntity> ret = new ArrayList<>();
		try {
			// Matches type 1 (favorite only) or 3 (favorite and recommended), newest first; on a
			// null result or a DB error the empty list is returned.
			List<EventEntity> results = MyFacade.getDB().selector(EventEntity.class)
					.where("type", "==", 1).or("type", "==", 3).orderBy("serverTime",true).findAll();
			if(results != null){
				ret = results;
			}
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
		return ret;
	}
	
	public EventEntity getFirst(){
		return _dateList.isEmpty() ? null : _dateList.get(0);
	}
	
	public EventEntity getLatestEvent(){
		// Returns the last element, which under the newest-first order has the smallest
		// serverTime; on an empty list get(-1) throws IndexOutOfBoundsException.
		return _dateList.get(_dateList.size() -1);
	}
	
	public void addListByTime(EventEntity entity){
		// Inserts before the first item with a smaller serverTime; for times [30, 20, 10] a new 25
		// goes to index 1, a tie lands after the equal items, and an older time is appended.
		for(int i=0; i<_dateList.size(); ++i){
			EventEntity item = _dateList.get(i);
			if(entity.getServerTime() > item.getServerTime()){
				_dateList.add(i, entity);
				return;
			}
		}
		_dateList.add(entity);
	}
	
	public void remove(EventEntity entity){
		_dateList.remove(entity);
		try {
			MyFacade.getDB().delete(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}
	
	public void removeAll(){
		try {
			// The cache is cleared before the delete, so it ends up empty even if the delete
			// throws.
			_dateList.clear();
			MyFacade.getDB().delete(EventEntity.class);
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}
	
	public void removeByUserId(String uid){
		if(_dateList != null){
			try {
				// Rows are deleted first, then the cache is rebuilt without that user; refilling
				// via tempList keeps the same list object.
				MyFacade.getDB().delete(EventEntity.class,WhereBuilder.b("userID", "==", uid));
			} catch (DbException e) {
				LogUtil.e(e.getMessage());
			}
			ArrayList<EventEntity> tempList = new ArrayList<EventEntity>();
			for(EventEntity eventEntity : _dateList){
				if(!eventEntity.getUserID().equals(uid)){
					tempList.add(eventEntity);
				}
			}
			_dateList.clear();
			_dateList.addAll(tempList);
		}
	}
	
	public HashMap<String, EventEntity> buildCacheMap(){
		HashMap<String, EventEntity> results = new HashMap<String,EventEntity>();
		if(_dateList != null){
			for(EventEntity entity : _dateList){
				// If two cached entries share a dateID, the later one in the list wins.
				results.put(entity.getDateID(), entity);
			}
		}
		return results;
	}
	
	public void readDataFromSQL(int count){
		try {
			Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
			if(selector != null){
				int[] filter = new int[]{
						ActivityState.PUBLISHED.getValue(),
						ActivityState.CLOSED.getValue(),
						ActivityState.EXPIRED.getValue()
				};
				List<EventEntity> results;
				// A count of zero or less loads every matching row; otherwise only the newest
				// count rows, e.g. 10 gives the ten latest published, closed or expired events.
				if(count <= 0){
					results = selector.where("state", "IN", filter).orderBy("serverTime", true).findAll();
				}else{
					results = selector.where("state", "IN", filter).orderBy("serverTime",true).limit(count).findAll();
				}
				if(results != null){
					// Only a non-null result replaces the list, so a failed read keeps the old
					// cache.
					_dateList = results;
				}
			}
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}
	
	public List<EventEntity> readOldDataFromSQL(long serverTime){
		List<EventEntity> ret = new ArrayList<>();
		try {
			int[] filter = new int[]{
				ActivityState.PUBLISHED.getValue(),
				ActivityState.CLOSED.getValue(),
				ActivityState.EXPIRED.getValue()
			};
			Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
			// Returns null only when no selector is available; a DB error instead yields the empty
			// list.
			if(selector == null) {
				ret = null;
				return ret;
			}
			// Strictly older than serverTime, at most seven rows, newest first, in the same three
			// states as readDataFromSQL.
			List<EventEntity> results = selector.where("serverTime", "<", serverTime)
				.and("state","IN",filter).orderBy("serverTime", true).limit(7).findAll();
			if(results != null){
				ret.addAll(results);
			}
		}catch(DbException e){
			LogUtil.e(e.getMessage());
		}
		return ret;
	}
	
	/**
	 * 通过dateid寻找Entity
	 * @param dateID
	 * @return
	 */
	public EventEntity findEntity(String dateID){
		EventEntity entity = null;
		try {
			entity = MyFacade.getDB().selector(EventEntity.class).where("dateID", "==", dateID).findFirst();
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
		return entity;
	}
	
	/**
	 * 查找所有的推荐活动
	 * @return
	 */
	public List<EventEntity> findAllRecommend(){
		List<EventEntity> ret = new ArrayList<>();
		try{
			Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
			if(selector == null){
				return ret;
			}
			// Type 2 or 3, still published, and stored for the current player's UID.
			List<EventEntity> results = selector.where("type", ">=", 2).and("state", "==", ActivityState.PUBLISHED.getValue())
					.and("myID","==",PlayerProxy.get().getUID()).orderBy("serverTime",true).findAll();
			if(results != null){
				ret = results;
			}
		}catch(DbException e){
			LogUtil.e(e.getMessage());
		}
		return ret;
	}
	
	/**
	 * 获取未读的推荐日期
	 * @return
	 */
	public long getUnreadRecommend(){
		long count = 0l;
		try {
			Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
			// Same filter as findAllRecommend plus isRead false; a DB error leaves the count at 0.
			count = selector.where("state", "==", ActivityState.PUBLISHED.getValue())
					.and("myID", "==", PlayerProxy.get().getUID())
					.and("type", ">=", 2)
					.and("isRead", "==", false)
					.count();
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
		return count;
	}
	
	/**
	 * 寻找未读的推荐
	 * @return
	 */
	public EventEntity findUnreadRecommend(){
		EventEntity entity = null;
		try{
			Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
			entity = selector.where("state", "==", ActivityState.PUBLISHED.getValue())
					.and("myID","==",PlayerProxy.get().getUID())
					.and("type",">=",2)
					.and("isRead", "==",false)
					.findFirst();
		}catch(DbException e){
			LogUtil.e(e.getMessage());
		}
		return entity;
	}
	
	/**
	 * 更新日期
	 * @param entity
	 * @param data
	 * @param isFavorite
	 * @param now
	 * @param cp
	 */
	public void updateEntity(EventEntity entity, Activity data, boolean isFavorite ,long now ,long cp){
		entity.setUserID(data.getUid());
		entity.setDateID(data.getAid());
		entity.setFavoriteCount(data.getLikes());
		entity.setAccessCount(data.getViews());
		entity.setPlace(data.getPlace());
		entity.setDuration(data.getDuration());
		entity.setDescription(data.getDesc());
		entity.setLongitude(data.getLongitude());
		entity.setLatitude(data.getLatitude());
		entity.setSexual(data.getTarget_gender().getValue());
		entity.setState(data.getState().getValue());
		entity.setTitle(data.getTitle());
		entity.setCoverURL(data.getCover());
		entity.setCheckpoint(cp);
		entity.setServerTime(data.getCreate_time());
		entity.setPlaceLat(data.getPlace_latitude());
		entity.setPlaceLng(data.getPlace_longitude());
		entity.setPlaceDetail(data.getDetailed_place());
		// Only ORs in the 0x1 bit, so type 2 becomes 3; with isFavorite false the type is left
		// unchanged.
		if(isFavorite){
			entity.setType(entity.getType() | 0x1);
		}
		entity.setDuration(data.getDuration());
		
		User user = data.getAuthor();
		// A missing author leaves the previous avatar URL and nickname in place.
		if(user != null){
			entity.setPhotoURL(user.getAvatar());
			entity.setName(user.getNickname());
		}
	}
	
	/**
	 * build a new entity from server data
	 * @param data
	 * @param isFavorite
	 * @param now
	 * @param cp
	 * @return
	 */
	public EventEntity buildEventEntity(Activity data, boolean isFavorite ,long now ,long cp){
		EventEntity entity = new EventEntity();
		updateEntity(entity, data, isFavorite,now,cp);
		// now and the create time are in microseconds, so elapse is in milliseconds. For example,
		// now minus create time of 60000000 gives an elapse of 60000, and createTime becomes
		// currentTimeMillis minus 60000.
		long elapse = (now - data.getCreate_time()) / 1000;
		entity.setCreateTime(System.currentTimeMillis() - elapse);
		return entity;
	}
	
	public EventEntity buildRecommendEventEntity(Activity data,EventEntity exist, long now){
		// PlayerProxy is registered before PlayerProxy.get() is read for myID.
		PlayerProxy.register();
		EventEntity entity = new EventEntity();
		//更新对象字段
		entity.setUserID(data.getUid());
		entity.setDateID(data.getAid());
		entity.setMyID(PlayerProxy.get().getUID());
		entity.setFavoriteCount(data.getLikes());
		entity.setAccessCount(data.getViews());
		entity.setPlace(data.getPlace());
		entity.setServerTime(data.getCreate_time());
		entity.setDuration(data.getDuration());
		entity.setDescription(data.getDesc());
		entity.setLongitude(data.getLongitude());
		entity.setLatitude(data.getLatitude());
		entity.setSexual(data.getTarget_gender().getValue());
		entity.setState(data.getState().getValue());
		entity.setTitle(data.getTitle());
		entity.setCoverURL(data.getCover());
		entity.setCheckpoint(0l);
		// Keeps the bits of an existing row and adds 0x2, so an existing type 1 becomes 3 and a
		// new entity gets 2.
		int oldType = exist != null? exist.getType() : 0;
		entity.setType(oldType | 0x2);
		long elapse = (now - data.getCreate_time()) / 1000;
		entity.setCreateTime(System.currentTimeMillis() - elapse);
		User user = data.getAuthor();
		if(user != null){
			entity.setPhotoURL(user.getAvatar());
			entity.setName(user.getNickname());
		}
		
		//补充对象字段
		//cover init
		String url = entity.getCoverURL();
		// The cover path is EVENT_DIR/<md5 of cover URL>/cover.jpg, and that directory is created
		// here.
		String md5 = Encrypt.md5(url);
		File dir = new File(ImageDirectory.EVENT_DIR, md5);
		dir.mkdirs();
		File path = new File(dir, "cover.jpg");
		entity.setCoverPath(path.getAbsolutePath());
	
		//set path
		md5 = Encrypt.md5(entity.getPhotoURL());
		// The avatar path is EVENT_DIR/<md5 of avatar URL>/avatar_thumb.jpg; only the path is set,
		// this directory is not created.
		File avatarDir = new File(ImageDirectory.EVENT_DIR, md5);
		File avatarPath = new File(avatarDir, "avatar_thumb.jpg");
		entity.setPhotoThumbPath(avatarPath.getAbsolutePath());
		
		return entity;
	}
	
	public void saveEntity(EventEntity entity){
		try{
			DbManager db = MyFacade.getDB();
			// With no row of this dateID, saveBindingId inserts and stores the new id on entity;
			// otherwise the existing id is copied over so update overwrites that row instead of
			// adding a duplicate.
			Selector<EventEntity> selector = db.selector(EventEntity.class).where("dateID", "==", entity.getDateID());
			EventEntity exist = selector.findFirst();
			if(exist == null){
				db.saveBindingId(entity);
			}else{
				entity.setId(exist.getId());
				db.update(entity);
			}
		}catch(DbException e){
			LogUtil.e(e.getMessage());
		}
	}
	
	public void deleteAllFavoriteEvents(){
		// Deletes matching rows from the database only; _dateList keeps them until it is reloaded
		// or cleared.
		WhereBuilder where = WhereBuilder.b("type", "IN", new int[]{1,3});
		try {
			MyFacade.getDB().delete(EventEntity.class, where);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
