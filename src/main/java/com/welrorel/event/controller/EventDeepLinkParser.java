/*
 * Mediator that, run on its own thread, keeps starting a Branch session for the stored intent
 * until the callback returns parameters that hold +clicked_branch_link. It then sends
 * EventUiDeepLinkJump with the aid when the link was clicked and an aid is present. It removes
 * itself from the facade on every exit path, including when no intent was given. The callback and
 * the polling loop share _json and the volatile success flag.
 */
package com.welrorel.event.controller;

import android.app.Activity;
import android.content.Intent;

import com.welrorel.coredata.MyFacade;
import com.melnedor.ThreadHelper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 * Deep link 解析
 */

public class EventDeepLinkParser extends Mediator implements Runnable {

    public static final String NAME = "EventDeepLinkParser";

    private JSONObject _json;
    private Intent _intent;
    /**
     * Volatile because the Branch callback sets it and the worker thread polls it.
     */
    private volatile boolean _linkFetchSuccess;
    private boolean _pause;

    public EventDeepLinkParser(Intent intent) {
        super(NAME, null);
        _intent = intent;
    }

    public synchronized boolean isPause() {
        return _pause;
    }

    public void setPause(boolean pause) {
        _pause = pause;
    }

    public static void register(Intent intent) {
        MyFacade.get().registerMediator(new EventDeepLinkParser(intent));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Registers a parser with no intent if none exists; running that parser just removes it.
     */
    public static EventDeepLinkParser get() {
        if (!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new EventDeepLinkParser(null));
        return (EventDeepLinkParser) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    public void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        // A parser made by get() has no intent and unregisters at once.
        if (_intent == null) {
            remove();
            return;
        }

        // 反复初始化会话, 直到拿到有效的 deep link 参数
        _linkFetchSuccess = false;
        // Each pass starts a session, waits one second for the callback, then resets the user
        // session before checking the flag again.
        while (!_linkFetchSuccess) {
            final Branch branch = Branch.getInstance();
            final Activity activity = (Activity) MyFacade.getContext();
            // Branch starts its session on a Looper thread: the main thread
            ThreadHelper.run(new Runnable() {
                @Override
                public void run() {
                    branch.initSession(new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, BranchError error) {
                            LogUtil.w("EventDeepLinkParser: deep link =" + referringParams);
                            if (checkLinkValid(referringParams)) {
                                // _json is written before the flag, so the worker reads it only
                                // after the flag is set.
                                _json = referringParams;
                                _linkFetchSuccess = true;
                            }
                        }
                    }, _intent.getData(), activity);
                }
            });
            ThreadHelper.sleep(1000);
            branch.resetUserSession();
        }

        LogUtil.i("EventDeepLinkParser: " + _json);
        try {
            // Any valid params hold this key, so getBoolean throws only when its value is not
            // boolean-like.
            boolean parsed = _json.getBoolean("+clicked_branch_link");
            if (parsed == false) { // 未解析成功
                remove();
                return;
            }

            if (_json.has("aid")) {
                String aid = _json.getString("aid");
                gotoEventDetail(aid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after a JSON error or after the jump, so the mediator is removed in both cases.
        remove();
    }

    private boolean checkLinkValid(JSONObject json) {
        if (json == null || !json.has("+clicked_branch_link")) {
            return false;
        }
        return true;
    }

    private void gotoEventDetail(String aid) {
        MyFacade.get().sendUINotification("EventUiDeepLinkJump", aid);
    }

}
