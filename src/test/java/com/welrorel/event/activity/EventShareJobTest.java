/*
 * Checks that every share channel on another user's event carries the same link: the settings'
 * share URL base followed by the event id. A second account signs in, opens the first account's
 * event from the home list, and shares once through each button of the share sheet. The WeChat, QQ
 * and Weibo requests are read from the static SHARED lists on those SDK entry classes, always
 * taking their last element. The SMS share is read from the next started activity and the link
 * copy from the clipboard. The share helper reopens the sheet before each button.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: share an event from its detail screen: WeChat, QQ, Weibo, SMS, link copy; all carry its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventShareJobTest {
    @Test
    public void shareEvent() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns lily = AppDriver.otherUser(server, "13800000381", "Lily", Gender.FEMALE);
        String aid = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        // This account differs from the publisher's, so the home row opens someone else's event
        // and reaches the screen with the date_detail_share button.
        Activity home = AppDriver.signIn(server, "13800000380", "Tom", Gender.MALE);
        ListView list = home.findViewById(R.id.date_list);
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 1, 15000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = AppDriver.follow(5000);
        AppDriver.idle(1500);
        // The expected link is built the same way for every channel. The http check fails early,
        // with the link as its message, if the base is not a web address.
        String link = SettingProxy.get().getShareUrlBase() + aid;
        assertTrue(link, link.startsWith("http"));

        share(detail, R.id.share_weixin_friend);
        // The last element is the request from the share just made; earlier shares in the same
        // list would sit before it.
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.SHARED.get(WXAPIFactory.SHARED.size() - 1);
        assertEquals(link, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
        assertTrue(wx.message.title.contains("Coffee at Wangfujing"));

        share(detail, R.id.share_qq);
        assertEquals(link, ((Bundle) Tencent.SHARED.get(Tencent.SHARED.size() - 1)).getString("targetUrl"));

        share(detail, R.id.share_weibo);
        String weibo = ((SendMultiMessageToWeiboRequest) WeiboShareSDK.SHARED.get(WeiboShareSDK.SHARED.size() - 1)).multiMessage.textObject.text;
        // Weibo gets free text rather than a URL field, so the only check is that the link ends
        // it.
        assertTrue(weibo, weibo.endsWith(link));

        // the device has a messaging app
        android.content.pm.ResolveInfo sms0 = new android.content.pm.ResolveInfo();
        sms0.activityInfo = new android.content.pm.ActivityInfo();
        sms0.activityInfo.packageName = "com.android.mms";
        sms0.activityInfo.name = "com.android.mms.ComposeMessageActivity";
        // Registers a handler for a SENDTO intent on an smsto: URI in the shadow package manager,
        // so that intent resolves to a messaging app on the test device.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:")), sms0);
        share(detail, R.id.share_native_message);
        // Takes the next activity start recorded by the shadow application, which the SMS button
        // has just made, and expects the link at the end of the sms_body extra.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));

        share(detail, R.id.share_copy);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button has to put exactly the link, with no surrounding text, as the clip's
        // first item.
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Opens the share sheet and taps one of its buttons. Each call taps the share button first, so
     * the latest dialog is the sheet opened just now, not a stale one. The short idle lets the
     * chosen channel finish its work before the caller reads the result.
     */
    private static void share(Activity detail, int button) {
        EventDriver.tap(detail.findViewById(R.id.date_detail_share));
        Dialog sheet = ShadowDialog.getLatestDialog();
        EventDriver.tap(sheet.findViewById(button));
        AppDriver.idle(300);
    }
}
