/*
 * Default IHandler reaction to server auth events: each callback posts a named async notification
 * through the MyFacade singleton, then writes a debug log line.
 */
package com.welrorel.thrift.handlers;

import com.welrorel.coredata.MyFacade;

import org.xutils.common.util.LogUtil;

public class DefaultHandler implements IHandler {

    @Override
    public void onAuthFail() {
        MyFacade.get().sendAsyncNotification("PlayerKicked");
        LogUtil.d("onAuthFail");
    }

    @Override
    public void onBanned() {
        MyFacade.get().sendAsyncNotification("PlayerBanned");
        LogUtil.d("onBanned");
    }
}
