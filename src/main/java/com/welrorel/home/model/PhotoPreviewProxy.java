/*
 * Holds the album items for photo preview in a shared proxy and converts them to and from a Bundle
 * so the list can be passed between screens. The Bundle form stores a "size" count and one nested
 * Bundle per item keyed by its index.
 */
package com.welrorel.home.model;

import android.os.Bundle;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.coredata.MyFacade;

import java.util.ArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

public class PhotoPreviewProxy extends Proxy {

    public static final String NAME="PhotoPreviewProxy";
    public static void register() {
        MyFacade.get().registerProxy(new PhotoPreviewProxy());
    }
    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    public static PhotoPreviewProxy get() {
        if(!MyFacade.get().hasProxy(NAME)){
            register();
        }
        return (PhotoPreviewProxy) MyFacade.get().retrieveProxy(NAME);
    }

    public PhotoPreviewProxy() {
        super(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("PhotoPreviewProxy: 注册DateProxy");
    }

    @Override
    public void onRemove() {
        super.onRemove();
        LogUtil.d("PhotoPreviewProxy: 注销DateProxy");
    }

    /**
     * The list setter stores the caller's list itself, so later changes by the caller show here.
     */
    private ArrayList<AlbumItem> _albumItems=new ArrayList<AlbumItem>();

    public  ArrayList<AlbumItem> getAlbumItems(){
        return  _albumItems;
    }
    public void setAlbumItems(ArrayList<AlbumItem> albumItems){
        _albumItems=albumItems;
    }
    /**
     * Reads "size", then nested bundles "0", "1", and so on; a Bundle without "size" gives 0 and
     * an empty list.
     */
    public void setAlbumItems(Bundle bundle){
        _albumItems=new ArrayList<AlbumItem>();
        int size=bundle.getInt("size");

        for(int index=0;index<size;index++){
            Bundle temp=bundle.getBundle(index+"");
            AlbumItem albumItem=new AlbumItem(temp);
            _albumItems.add(albumItem);
        }
    }
    /**
     * Writes the format setAlbumItems(Bundle) reads, e.g. two items give size 2 with keys "0" and
     * "1".
     */
    public Bundle getAlbumItemsBundle(){
        Bundle t=new Bundle();
        t.putInt("size",_albumItems.size());
        for(int index=0;index<_albumItems.size();index++){
            int item=index;
            t.putBundle(item+"",_albumItems.get(index).getBundle());
        }
        return t;
    }
}
