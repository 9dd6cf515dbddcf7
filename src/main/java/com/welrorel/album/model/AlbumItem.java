/*
 * Carries one image's MediaStore fields and its selection flags, and round-trips them through a
 * Bundle. The constructor reads the same keys that getBundle writes.
 */
package com.welrorel.album.model;

import android.os.Bundle;

import java.io.Serializable;

public class AlbumItem implements Serializable {
	// information
	public String photoId;
	public String thumbPath;
	public int ID;
	public int height;
	public int width;
	public long size;
	public String imagePath;
	public String modifyDate;
	public String url;
	// control
	public boolean selected;
	/**
	 * Copied through the Bundle along with the other fields; no shown code reads it.
	 */
	public boolean nondestructive = false;
	
	/**
	 * Missing keys fall back to the Bundle defaults: 0, false or null. A Bundle from any source
	 * other than getBundle must use exactly these key names.
	 */
	public AlbumItem(Bundle bundle){
		ID = bundle.getInt("ID");
		width = bundle.getInt("width");
		height = bundle.getInt("height");
		size = bundle.getLong("size");
		thumbPath = bundle.getString("thumbPath");
		imagePath = bundle.getString("imagePath");
		modifyDate = bundle.getString("modifyDate");
		url = bundle.getString("url");
		photoId = bundle.getString("photoId");
		selected = bundle.getBoolean("selected");
		nondestructive = bundle.getBoolean("nondestructive");
	}
	public AlbumItem(){
		size = 0;
		nondestructive = false;
	}
	
	/**
	 * Each key must match the Bundle constructor. Renaming one on either side silently resets that
	 * field when the item is rebuilt.
	 */
	public Bundle getBundle(){
		Bundle data = new Bundle();
		data.putInt("ID", ID);
		data.putInt("width", width);
		data.putInt("height", height);
		data.putLong("size", size);
		data.putString("thumbPath", thumbPath);
		data.putString("imagePath", imagePath);
		data.putString("modifyDate", modifyDate);
		data.putString("url", url);
		data.putString("photoId", photoId);
		data.putBoolean("selected", selected);
		data.putBoolean("nondestructive", nondestructive);
		return data;
	}
}
