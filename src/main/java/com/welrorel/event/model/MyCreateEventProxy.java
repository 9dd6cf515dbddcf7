/*
 * Holds the user's own events in three in-memory lists split by state (published, closed, pulled),
 * backed by the MyEventEntity table. readDataFromSQL fills each empty list from the database,
 * newest createTime first, while addPublished, addPulled and addClosed prepend and closeDate moves
 * an entry into the closed list. getAll and getAllEx join the lists in published, closed, pulled
 * order. saveEntity and removeEntity change only the database, and the cache methods change only
 * the lists. Server Activity records become entities through createEventEntity or are refreshed in
 * place by updateEventEntity.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

public class MyCreateEventProxy extends Proxy{
	public final static String NAME ="MyDateProxy";
	
	private List<MyEventEntity> 	_publishedArray = new ArrayList<MyEventEntity>();
	private List<MyEventEntity>		_closedArray = new ArrayList<MyEventEntity>();
	private List<MyEventEntity>		_pulledArray = new ArrayList<MyEventEntity>();
	
	public MyCreateEventProxy(){
		super(NAME);
	}
	
	public static void register(){
		if(!MyFacade.get().hasProxy(NAME)){
			MyFacade.get().registerProxy(new MyCreateEventProxy());
		}
	}
	
	public static void remove(){
		MyFacade.get().removeProxy(NAME);
	}
	
	public static MyCreateEventProxy get(){
		return (MyCreateEventProxy)MyFacade.get().retrieveProxy(NAME);
	}
	
	@Override
	public void onRegister(){
		LogUtil.d("注册");
	}
	@Override
	public void onRemove(){
		LogUtil.w("注销");
	}
	
	public void saveEntity(MyEventEntity entity){
		try{
			DbManager db = MyFacade.getDB();
			// If a row with this dateID exists, its id is copied onto entity so update overwrites
			// it; otherwise saveBindingId inserts and stores the new id.
			Selector<MyEventEntity> selector = db.selector(MyEventEntity.class).where("dateID", "==", entity.getDateID());
			MyEventEntity exist = selector.findFirst();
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
	
	public void removeEntity(MyEventEntity entity){
		DbManager db = MyFacade.getDB();
		try {
			db.delete(entity);
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}
	
	public void resetCache(){
		_publishedArray.clear();
		_pulledArray.clear();
		_closedArray.clear();
	}
	
	public void addPublished(MyEventEntity entity){
		// Prepending matches the newest-first order that readDataFromSQL produces.
		_publishedArray.add(0, entity);
	}
	
	public void addPulled(MyEventEntity entity){
		_pulledArray.add(0, entity);
	}
	
	public void addClosed(MyEventEntity entity){
		_closedArray.add(0, entity);
	}
	
	public void removeCache(MyEventEntity entity){
		// Removes the entity from every list holding it, compared with equals; the database row is
		// left alone.
		if(_publishedArray.contains(entity))
			_publishedArray.remove(entity);
		if(_pulledArray.contains(entity))
			_pulledArray.remove(entity);
		if(_closedArray.contains(entity))
			_closedArray.remove(entity);
	}
	
	public void closeDate(MyEventEntity entity){
		// Appends to the end of the closed list, unlike addClosed, and skips it if already
		// present, then drops it from the other two lists.
		if(!_closedArray.contains(entity))
			_closedArray.add(entity);
		if(_publishedArray.contains(entity))
			_publishedArray.remove(entity);
		if(_pulledArray.contains(entity))
			_pulledArray.remove(entity);
	}
	
	public List<MyEventEntity> getAll(){
		List<MyEventEntity> ret = new ArrayList<MyEventEntity>();
		ret.addAll(_publishedArray);
		ret.addAll(_closedArray);
		ret.addAll(_pulledArray);
		return ret;
	}
	
	public List<MyEventEntity> getAllEx(){
		List<MyEventEntity> ret = new ArrayList<MyEventEntity>();
		// When all three lists are empty the result is empty, with no placeholders. For one
		// published and two closed events the result is [published, empty, empty, closed, closed];
		// three or more published add no padding.
		if(!_pulledArray.isEmpty() || !_closedArray.isEmpty() || !_publishedArray.isEmpty()){
			ret.addAll(_publishedArray);
			// pad the published part with placeholder entries up to three
			while(ret.size() < 3){
				MyEventEntity entity = new MyEventEntity();
				// Placeholders have only dateID "empty" and state PUBLISHED set, so they can be
				// told apart by dateID.
				entity.setDateID("empty");
				entity.setState(ActivityState.PUBLISHED.getValue());
				ret.add(entity);
			}
			ret.addAll(_closedArray);
			ret.addAll(_pulledArray);
		}
		return ret;
	}
	
	public int getPublishedCount(){
		return _publishedArray.size();
	}
	
	public List<MyEventEntity> getPublished(){
		// Returns the live list, so changes made by the caller alter the cache.
		return _publishedArray;
	}
	
	public boolean isEmpty(){
		return _publishedArray.isEmpty() && _closedArray.isEmpty() && _pulledArray.isEmpty();
	}
	
	public void readDataFromSQL(){
		try {
			Selector<MyEventEntity> selector = MyFacade.getDB().selector(MyEventEntity.class);
			// Each list is loaded only while empty, so a repeated call neither duplicates entries
			// nor picks up newer rows.
			if(_publishedArray.isEmpty()){
				List<MyEventEntity> published = selector.where("state", "==", ActivityState.PUBLISHED.getValue())
																.orderBy("createTime", true).findAll();
				if(published != null){
					_publishedArray.addAll(published);
				}
			}
			if(_closedArray.isEmpty()){
				List<MyEventEntity> closed = selector.where("state", "==", ActivityState.CLOSED.getValue())
						.orderBy("createTime", true).findAll();
				if(closed != null){
					_closedArray.addAll(closed);
				}
			}
			
			if(_pulledArray.isEmpty()){
				List<MyEventEntity> pulled = selector.where("state", "==", ActivityState.PULLED.getValue())
						.orderBy("createTime", true).findAll();
				if(pulled != null){
					_pulledArray.addAll(pulled);
				}
			}
		} catch (DbException e) {
			LogUtil.e(e.getMessage());
		}
	}
	
	public MyEventEntity findEventFromSQL(String eID){
		MyEventEntity entity = null;
		try{
			Selector<MyEventEntity> selector = MyFacade.getDB().selector(MyEventEntity.class).where("dateID", "==", eID);
			entity = selector.findFirst();
		}catch(DbException e){
			LogUtil.e(e.getMessage());
		}
		return entity;
	}
	
	/**
	 * find entity from cached list
	 * @param dateID
	 * @return
	 */
	public MyEventEntity findEventFromCache(String dateID){
		// Searches published, then closed, then pulled, and returns the first dateID match.
		for(MyEventEntity entity : _publishedArray){
			if(entity.getDateID().equals(dateID)){
				return entity;
			}
		}
		for(MyEventEntity entity : _closedArray){
			if(entity.getDateID().equals(dateID)){
				return entity;
			}
		}
		for(MyEventEntity entity : _pulledArray){
			if(entity.getDateID().equals(dateID)){
				return entity;
			}
		}
		return null;
	}
	
	public MyEventEntity createEventEntity(Activity data){
		MyEventEntity entity = new MyEventEntity();
		// durationMax starts equal to duration; city, country, province and local file paths stay
		// unset.
		entity.setUserID(data.getUid());
		entity.setDateID(data.getAid());
		entity.setLoveCount(data.getLikes());
		entity.setInterestCount(data.getViews());
		entity.setPlace(data.getPlace());
		entity.setServerTime(data.getCreate_time());
		entity.setDuration(data.getDuration());
		entity.setDurationMax(data.getDuration());
		entity.setDescription(data.getDesc());
		entity.setLongitude(data.getLongitude());
		entity.setLatitude(data.getLatitude());
		entity.setSexual(data.getTarget_gender().getValue());
		entity.setState(data.getState().getValue());
		entity.setTitle(data.getTitle());
		entity.setCoverURL(data.getCover());
		entity.setPlaceLatitude(data.getPlace_latitude());
		entity.setPlaceLongitude(data.getPlace_longitude());
		entity.setPlaceDetail(data.getDetailed_place());
		return entity;
	}
	
	public void updateEventEntity(MyEventEntity entity, Activity data){
		// Same mapping as createEventEntity except serverTime, which keeps its old value.
		entity.setUserID(data.getUid());
		entity.setDateID(data.getAid());
		entity.setLoveCount(data.getLikes());
		entity.setInterestCount(data.getViews());
		entity.setPlace(data.getPlace());
		entity.setDuration(data.getDuration());
		entity.setDurationMax(data.getDuration());
		entity.setDescription(data.getDesc());
		entity.setLongitude(data.getLongitude());
		entity.setLatitude(data.getLatitude());
		entity.setSexual(data.getTarget_gender().getValue());
		entity.setState(data.getState().getValue());
		entity.setTitle(data.getTitle());
		entity.setCoverURL(data.getCover());
		entity.setPlaceLatitude(data.getPlace_latitude());
		entity.setPlaceLongitude(data.getPlace_longitude());
		entity.setPlaceDetail(data.getDetailed_place());
	}
	
	public MyEventEntity copyEvent(MyEventEntity data){
		// The id is not copied, so saveEntity matches the copy to its row by dateID.
		MyEventEntity entity = new MyEventEntity();
		entity.setUserID(data.getUserID());
		entity.setDateID(data.getDateID());
		entity.setLoveCount(data.getLoveCount());
		entity.setInterestCount(data.getInterestCount());
		entity.setPlace(data.getPlace());
		entity.setCity(data.getCity());
		entity.setCountry(data.getCountry());
		entity.setServerTime(data.getServerTime());
		entity.setDuration(data.getDuration());
		entity.setDurationMax(data.getDurationMax());
		entity.setDescription(data.getDescription());
		entity.setProvince(data.getProvince());
		entity.setLongitude(data.getLongitude());
		entity.setLatitude(data.getLatitude());
		entity.setSexual(data.getSexual());
		entity.setState(data.getState());
		entity.setTitle(data.getTitle());
		entity.setCoverURL(data.getCoverURL());
		entity.setThumbFilePath(data.getThumbFilePath());
		entity.setHDFilePath(data.getHDFilePath());
		entity.setSrcFilePath(data.getSrcFilePath());
		entity.setPlaceLatitude(data.getPlaceLatitude());
		entity.setPlaceLongitude(data.getPlaceLongitude());
		entity.setPlaceDetail(data.getPlaceDetail());
		return entity;
	}
}
