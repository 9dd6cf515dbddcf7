/*
 * Wraps a PhotoWallFragment in a PureMVC mediator named NAME plus the uid, so each uid gets its
 * own entry in the facade. register, remove and get all use that key, letting other code reach the
 * fragment through get(uid). It declares no notification interests, handles none, and only logs on
 * register and remove.
 */
package com.welrorel.home.fragments;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class PhotoWallVM extends Mediator {
    public static final String NAME = "PhotoWallVM";

    public static void register(PhotoWallFragment f, String uid) {
        // One mediator per uid; a second register call for the same uid keeps the first fragment.
        if (!MyFacade.get().hasMediator(NAME + uid)) {
            MyFacade.get().registerMediator(new PhotoWallVM(f, uid));
        }
    }

    public static void remove(String uid) {
        MyFacade.get().removeMediator(NAME + uid);
    }

    public static PhotoWallVM get(String uid) {
        return (PhotoWallVM) MyFacade.get().retrieveMediator(NAME + uid);
    }

    private PhotoWallFragment _fragment;

    public PhotoWallVM(PhotoWallFragment fragment, String uid) {
        // The view component is null, so the fragment is kept in its own field.
        super(NAME + uid, null);
        _fragment = fragment;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
        };
    }

    @Override
    public void handleNotification(INotification notification) {
    }

    @Override
    public void onRegister() {
        super.onRegister();
        LogUtil.d("PhotoWallVM:注册");
    }

    @Override
    public void onRemove() {
        super.onRemove();
        LogUtil.d("PhotoWallVM:注销");
    }

    public PhotoWallFragment getFragment() {
        return _fragment;
    }
}
