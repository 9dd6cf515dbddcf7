/*
 * Loads and holds the device's local images for the album screens, registered once as a facade
 * proxy. initial queries MediaStore on a pool thread, and refresh turns cursor rows for existing
 * files into AlbumItems in a temporary list. That list is then published as the album list.
 * getAlbums also copies the list into a snapshot, and selection counts and selected items are read
 * from that snapshot. The same AlbumItem objects are toggled by the grid cells. cutImage
 * separately splits one picture into nine square tiles saved to the public Pictures folder.
 */
package com.welrorel.album.model;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class AlbumProxy extends Proxy {

	public static final String NAME = "AlbumProxy";
	
	public enum ALBUM_MODE {
		AVATAR,
		COVER,
		CHAT,
		PHOTO_WALL_ADD,
		PHOTO_WALL_MODIFY
	}
	
	public enum PREVIEW_MODE {
		SEND,
		CHAT,
		PHOTO_WALL,
		PHOTO_WALL_LOCAL,
		PHOTO_WALL_LOCAL_ADD,
		SINGLE
	}

	private Cursor _cursor;
	/**
	 * Volatile because a pool thread replaces the list while UI code reads it. The list is swapped
	 * for a new one and never edited in place.
	 */
	private volatile List<AlbumItem> _albums = new ArrayList<AlbumItem>();
	/**
	 * Holds the same item references as _albums at the last getAlbums call, so selection flags set
	 * on those items are counted here.
	 */
	private List<AlbumItem> _openingAlbums = new ArrayList<AlbumItem>();
	private List<AlbumItem> _tempAlbums = new ArrayList<AlbumItem>();
	
	/**
	 * Guards against a second concurrent load. It is set on the calling thread and cleared by the
	 * worker when it finishes or fails.
	 */
	private boolean Initializing = false;
	/**
	 * Static, so the image loader configuration in initial runs at most once per process.
	 */
	private static boolean init = false;
	/**
	 * Counts successful refresh calls. Picture rotation is read only when it is non-zero.
	 */
	private int refreshCount = 0;
	/**
	 * Only non-zero rotations are stored, keyed by absolute path.
	 */
	private HashMap<String, Integer>degreeMap = new HashMap<String, Integer>();
	private ArrayList<AlbumItem> fbSelectedItems = new ArrayList<AlbumItem>();
	
	public static void register(){
		if(!MyFacade.get().hasProxy(NAME)){
			MyFacade.get().registerProxy(new AlbumProxy());
		}
	}
	public static void remove(){
		MyFacade.get().removeProxy(NAME);
	}
	public AlbumProxy(){
		super(NAME, null);
	}
	/**
	 * Registers the proxy on first use, so callers never get null from the facade lookup.
	 */
	public static AlbumProxy get(){
		if(!MyFacade.get().hasProxy(NAME)){
			AlbumProxy.register();
		}
		return (AlbumProxy) MyFacade.get().retrieveProxy(NAME);
	}
	
	/**
	 * Registering sets up the image loader with 8 threads, exact scaling, EXIF orientation and no
	 * memory or disk cache.
	 */
	@Override
	public void onRegister() {
		// setup configuration of UIL
		DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.cacheInMemory(false).cacheOnDisk(false)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MyFacade.getContext().getApplicationContext())
		.threadPoolSize(8)
		.defaultDisplayImageOptions(defaultImageOptions)
		.build();
		ImageLoader.getInstance().init(config);
	}
	@Override
	public void onRemove() {
		super.onRemove();
	}
	
	public void initial(){
		if(!Initializing){
			Initializing = true;
		}else {
			return;
		}
		// The query and file checks run on the player's pool thread, off the calling thread.
		PlayerProxy.get().getMyThreadPool().execute(new Runnable(){
    		@Override
    		public void run(){
    			LogUtil.d("AlbumProxy : init start");
    			if(!init){
    				init = true;
        			DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
        			.bitmapConfig(Bitmap.Config.ARGB_8888)
        			.cacheInMemory(false).cacheOnDisk(false)
        			.considerExifParams(true)
        			.imageScaleType(ImageScaleType.EXACTLY)
        			.build();
        			ImageLoaderConfiguration config1 = new ImageLoaderConfiguration.Builder(x.app())
        			.threadPoolSize(8)
        			.defaultDisplayImageOptions(defaultImageOptions)
        			.build();
        			ImageLoader.getInstance().init(config1);
    			}
    			// The size before loading decides whether the UI is told to refresh: only the
    			// first load into an empty list notifies.
    			int count0 = _albums.size();
    			
    			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    			ContentResolver resolver = x.app().getContentResolver();
    			_cursor = resolver.query(uri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
    		    		new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
    			_cursor = resolver.query(uri, null, null,
    		    		null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    			
    			// A failed query still clears the guard. It notifies when nothing was loaded, so
    			// an empty screen can update.
    			if (_cursor == null){
    				Initializing = false;
    				LogUtil.d("AlbumProxy : init fail");
    				if(count0 == 0){
    					MyFacade.get().sendUINotification("UI_ALBUM_REFRESH");
    				}
	        		return;
	        	}
    			
    			_cursor.moveToFirst();
    			_tempAlbums.clear();
    			refresh();
    			// Publishes a copy, so later clears of _tempAlbums do not change the list readers
    			// already hold.
    			_albums = new ArrayList<AlbumItem>(_tempAlbums);
    			
    			Initializing = false;
    			if(count0 == 0){
    				MyFacade.get().sendUINotification("UI_ALBUM_REFRESH");
    				LogUtil.d("AlbumProxy : UI_ALBUM_REFRESH");
    			}else{
    				LogUtil.d("AlbumProxy : NOT NEED TO REFRESH");
    			}
    		} 
    	});
	}
	
	/**
	 * Reads every row from the current cursor into _tempAlbums and returns true if the cursor was
	 * open. Once all rows are read the cursor is closed, so a second call on the same cursor
	 * returns false and adds nothing.
	 */
	public boolean refresh(){
		boolean isSuccess = false;
		if (_cursor != null && !_cursor.isClosed()) {
        	int count = _cursor.getCount();
        	if (count > 0) {
        		for(int i = 0; i < count; i++){
        			String path = _cursor.getString(_cursor
				        		.getColumnIndex(MediaStore.Images.Media.DATA));
				        AlbumItem item = new AlbumItem();
				        item.imagePath = path;
				        item.size = _cursor.getLong(_cursor
				        		.getColumnIndex(ImageColumns.SIZE));
				        item.ID = _cursor.getInt(_cursor
					        		.getColumnIndex(ImageColumns._ID));
				        item.modifyDate = _cursor.getString(_cursor
					        		.getColumnIndex(ImageColumns.DATE_MODIFIED));
				        item.height = _cursor.getInt(_cursor
					        		.getColumnIndex(ImageColumns.HEIGHT));
				        item.width = _cursor.getInt(_cursor
					        		.getColumnIndex(ImageColumns.WIDTH));
				        item.thumbPath = item.imagePath;
				        File newPath = new File(item.imagePath);
					    // Rows whose file is gone or is a directory are skipped, so the list can
					    // be shorter than the cursor count.
					    if (newPath.exists() && !newPath.isDirectory()) {
					    	//degree
					    	if(this.refreshCount != 0){// degrees are not read on the first refresh
					    		int degree = new ImageDisplayHelper().readPictureDegree(newPath.getAbsolutePath());
						    	if(degree != 0)degreeMap.put(newPath.getAbsolutePath(), degree);
					    	}
					    	_tempAlbums.add(item);
					    }
					    // The cursor is closed when the last row is passed, ending the loop early
					    // even if count said more.
					    if(!_cursor.moveToNext()){
					    	_cursor.close();
					    	break;
					    }
        		}
        	}
        	isSuccess = true;
        	this.refreshCount++;
		}
		return isSuccess;
	}
	
	/**
	 * Images with no stored rotation, including all from the first load, report 0.
	 */
	public int getDegree(String imagePath){
		if(degreeMap.containsKey(imagePath)){
			return degreeMap.get(imagePath);
		}
		return 0;
	}
	
	/**
	 * Refreshes the selection snapshot from the current album list and returns the live list, not
	 * a copy.
	 */
	public List<AlbumItem> getAlbums(){
		if(_albums == null){
			_openingAlbums = new ArrayList<AlbumItem>();
			return new ArrayList<AlbumItem>();
		}else{
			_openingAlbums.clear();
			_openingAlbums.addAll(_albums);
			return _albums;
		}
	}
	
	public int getAlbumsCount(){
		return _albums.size();
	}
	
	public void unSelectAll(){
		for(AlbumItem item : _albums){
			item.selected = false;
		}
	}
	
	public List<AlbumItem> getSelectedItems(){
		List<AlbumItem> selectedItems = new ArrayList<AlbumItem>();
		// Reads the snapshot, so it reflects only items present at the last getAlbums call.
		for(AlbumItem item : _openingAlbums){
			if(item.selected){
				selectedItems.add(item);
			}
		}
		return selectedItems;
	}
	
	public int getSelectedCount(){
		int selecteds = 0;
		for(AlbumItem item : _openingAlbums){
			if(item.selected){
				selecteds++;
			}
		}
		return selecteds;
	}
	
	/**
	 * Returns the held list itself, so callers' changes affect it. setFBSelectedItems copies into
	 * it and never replaces it.
	 */
	public List<AlbumItem> getFBSelectedItems(){
		return fbSelectedItems;
	}
	public void setFBSelectedItems(List<AlbumItem> items){
		fbSelectedItems.clear();
		fbSelectedItems.addAll(items);
	}
	
	/**
	 * Cuts the largest top-left square into a 3x3 grid. For a 1200x900 image, w is 900 / 3 = 300,
	 * and the tiles cover the 900x900 corner.
	 */
	public void cutImage(String path){
		BitmapRegionDecoder brd = null;
		try {
			brd = BitmapRegionDecoder.newInstance(path, false);
		} catch (IOException e) {
			LogUtil.e(e.getMessage());
		}
		if(brd != null){
			int width = brd.getWidth();
			int height = brd.getHeight();
			int w = 0;
			if(width > height)w = height/3;
			else w = width/3;
			Rect rect = null;
			int index = 1;
			
			// Tiles go to a fixed folder under the public Pictures directory and overwrite 1.png
			// to 9.png on every call.
			File DIR = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "finkysCut");
			DIR.mkdirs();
			// split into a 3x3 grid of square tiles
			for(int i = 0; i < 3; i++){
				for(int j = 0; j < 3; j++){
					File file = new File(DIR, index + ".png");
					// i steps along x and j along y, and j is the inner loop, so files 1 to 3 form
					// the first column from top to bottom.
					rect = new Rect(i*w, j*w, (i+1)*w, (j+1)*w);
					CommonUtils.saveBitmapSDCard(brd.decodeRegion(rect, null), file, 100);
					// Each tile is announced to the media scanner so it shows up in galleries.
					Intent intentTest = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intentTest.setData(uri);
                    MyFacade.getContext().sendBroadcast(intentTest);
					index++;
				}
			}
		}
	}
	
}
