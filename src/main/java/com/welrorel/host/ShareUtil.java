/*
 * Builds share requests for an event or for the app itself and sends them to QQ, Qzone, WeChat,
 * Weibo, email, SMS or the clipboard. The overloads that take only an activity and an event fill a
 * null activity from MyFacade. They derive a prefixed title, a description and a link made of the
 * share URL base plus the event's date ID, then delegate to a lower-level overload that talks to
 * an SDK or an Intent. QQ, Qzone and email need a local image file, so they first write a 120x120
 * JPEG through getThumbPath; WeChat and Weibo take a Bitmap and shrink it in memory. MyShareDialog
 * is a bottom-anchored, screen-wide dialog whose buttons call these methods and then dismiss it,
 * and the static showingCopyToast flag keeps a single copy notice on screen at a time.
 */
package com.welrorel.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.branch.BranchDebug;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.home.HomeVM;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.ui.MyDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * @description 分享工具类
 */
public class ShareUtil {
    /**
     * QQ SDK
     */
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * WeChat SDK
     */
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Chosen over WECHAT_APP_ID when registering with WeChat if Branch.get() is a BranchDebug; the
     * WXAPI object itself is created with WECHAT_APP_ID in every case.
     */
    public static final String WECHAT_APP_ID_DEBUG = "YOUR_WECHAT_APP_ID_DEBUG";

    /**
     * Weibo SDK
     */
    private final static String WEIBO_APP_ID_DEBUG = "YOUR_WEIBO_APP_ID_DEBUG";
    private final static String WEIBO_APP_ID = "YOUR_WEIBO_APP_ID";
    /**
     * Static, so it is shared by every ShareUtil instance. It is set when the copy notice window
     * is added and cleared by the delayed runnable that removes it, so clipboard shares within
     * those 3 seconds still copy the text but add no second window.
     */
    private static boolean showingCopyToast = false;

    /**
     * 提示未安装对应的应用
     */
    public static void showNoAppDialog(final Context context, final String appName) {
        // All dialog work is deferred into a Runnable given to ThreadHelper.run. appName is
        // formatted into the app_not_install string, and the only button just dismisses the
        // dialog.
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                final MyDialog myDialog = new MyDialog(context);
                myDialog.setTitle(String.format(context.getString(R.string.app_not_install), appName));
                myDialog.setYellowBtnText(context.getString(R.string.okay));
                myDialog.setYellowBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                    }
                });
                myDialog.show();
            }
        });
    }

    /**
     * 分享到QQ好友
     *
     * @param activity 分享的Activity
     * @param title    标题
     * @param summary  摘要
     * @param url      链接
     * @param path     图片地址
     */
    public void shareToQQFriend(Activity activity, String title, String summary,
                                String url, String path) {
        // Fills the Bundle keys read by the Tencent SDK for a QQ share: req_type 1, title,
        // summary, target URL, a local image path and the app name from resources. A new Tencent
        // instance is created on each call with QQ_APP_ID, and results go to a BaseUiListener. The
        // image must be a local file path, which is why the Bitmap and event overloads write a
        // thumbnail first.
        Bundle params = new Bundle();
        String appName = activity.getResources().getString(R.string.app_name);
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("imageLocalUrl", path);
        params.putString("appName", appName);
        Tencent.createInstance(QQ_APP_ID, activity).shareToQQ(activity, params, new BaseUiListener());
    }

    /**
     * @param activity 分享的Activity
     * @param title    标题
     * @param summary  摘要
     * @param url      链接
     * @param bitmap   图片
     */

    public void shareToQQFriend(Activity activity, String title, String summary, String url, Bitmap bitmap) {
        // 先获得bitmap的缩略图
        String path = getThumbPath(bitmap);
        // getThumbPath returns null when writing the JPEG fails; then nothing is shared and a
        // generic failure dialog appears instead. The stat call, with second argument 1, runs only
        // after a share was attempted.
        if (path != null) {
            shareToQQFriend(activity, title, summary, url, path);
            StatUtils.share(2, 1);
        } else {
            MyDialog.showSimpleDialogYellowBtn(activity, activity.getString(R.string.common_operation_fail), activity.getString(R.string.common_confirm));
        }
    }

    /**
     * 分享event 到 QQ 好友
     */
    public void shareToQQFriend(Activity activity, String title, String summary,
                                String shareURL, GhostEventEntity eventEntity) {
        // Uses the event's poster thumbnail file. Null comes back when the entity has no poster
        // path or the file does not exist, which leads to the failure dialog; second stat argument
        // 0 marks an event share.
        String path = getThumbPath(eventEntity);
        if (path != null) {
            shareToQQFriend(activity, title, summary, shareURL, path);
            StatUtils.share(2, 0);
        } else {
            MyDialog.showSimpleDialogYellowBtn(activity, activity.getString(R.string.common_operation_fail), activity.getString(R.string.common_confirm));
        }
    }

    /**
     * 分享到 QQ 好友
     */
    public void shareToQQFriend(Activity activity, GhostEventEntity eventEntity) {
        // A null entity makes this a no-op. A null activity is replaced by MyFacade.getContext(),
        // which must then be an Activity or the cast throws ClassCastException. Example: title "X"
        // becomes common_share_suffix + "X", and date ID 42 gives getShareUrlBase() + "42" as the
        // target URL.
        if (eventEntity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            String path = getThumbPath(eventEntity);
            if (path != null) {
                shareToQQFriend(activity, activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                        eventEntity.getDescription(), SettingProxy.get().getShareUrlBase() + eventEntity.getDateID(), path);
                StatUtils.share(2, 0);
            } else {
                MyDialog.showSimpleDialogYellowBtn(activity, activity.getString(R.string.common_operation_fail), activity.getString(R.string.common_confirm));
            }
        }
    }

    /**
     * 这个是发布说说
     *
     * @param activity 分享者的activity
     * @param title    标题
     * @param summary  摘要
     * @param url      链接
     * @param path     图片路径
     */
    public void shareToQzone(Activity activity, String title, String summary, String url, String path) {
        // Same Bundle shape as the QQ friend share but with req_type 0. The image goes in as a
        // one-element ArrayList under imageUrl rather than imageLocalUrl, and a null path is still
        // added as a single null element.
        final String appName = activity.getResources().getString(R.string.app_name);
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 0);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", url);
        bundle.putString("appName", appName);
        ArrayList<String> filePath = new ArrayList<>();
        filePath.add(path);
        bundle.putStringArrayList("imageUrl", filePath);
        Tencent.createInstance(QQ_APP_ID, activity).shareToQzone(activity, bundle, new BaseUiListener());
    }


    /**
     * 这个是发布说说
     */
    public void shareToQzone(Activity activity, String title, String summary,
                             String url, Bitmap bitmap) {
        // Thumbnail first, as in the QQ Bitmap overload. getThumbPath(Bitmap) recycles the passed
        // bitmap, so callers must not draw or reuse it after this call.
        String path = getThumbPath(bitmap);
        if (path != null) {
            shareToQzone(activity, title, summary, url, path);
            StatUtils.share(3, 1);
        } else {
            MyDialog.showSimpleDialogYellowBtn(activity, activity.getString(R.string.common_operation_fail), activity.getString(R.string.common_confirm));
        }
    }

    /**
     * 分享 event 到 qq 空间
     */
    public void shareToQzone(Activity activity, String title, String summary,
                             String shareURL, GhostEventEntity eventEntity) {
        // Event poster variant. A null path means the poster path is absent or names a nonexistent
        // file, and the failure dialog is shown.
        String path = getThumbPath(eventEntity);
        if (path != null) {
            shareToQzone(activity, title, summary, shareURL, path);
            StatUtils.share(3, 0);
        } else {
            MyDialog.showSimpleDialogYellowBtn(activity, activity.getString(R.string.common_operation_fail), activity.getString(R.string.common_confirm));
        }
    }

    /**
     * 分享 eventEntity 到 qq 空间
     */
    public void shareToQzone(Activity activity, GhostEventEntity eventEntity) {
        // Same activity fallback and link building as the QQ event overload, with first stat
        // argument 3 and second argument 0.
        if (eventEntity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            String path = getThumbPath(eventEntity);
            if (path != null) {
                shareToQzone(activity, activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                        eventEntity.getDescription(), SettingProxy.get().getShareUrlBase() + eventEntity.getDateID(), path);
                StatUtils.share(3, 0);
            } else {
                MyDialog.showSimpleDialogYellowBtn(activity, activity.getString(R.string.common_operation_fail), activity.getString(R.string.common_confirm));
            }
        }
    }

    /**
     * 分享至 微信 好友
     */
    public void shareToWeChatFriend(Activity activity, String title,
                                    String description, String url, Bitmap bitmap) {
        // Flag 0 selects the WeChat chat session inside wechatShare. The stat call runs even when
        // WeChat is not installed and only the no-app dialog appears.
        wechatShare(0, activity, title, description, url, bitmap);
        StatUtils.share(0, 1);
    }

    /**
     * 分享至 微信 朋友圈
     */
    public void shareToWeChatZone(Activity activity, String title,
                                  String description, String url, Bitmap bitmap) {
        // Flag 1 selects the timeline scene; as with the friend share, the stat call is made
        // whether or not WeChat is installed.
        wechatShare(1, activity, title, description, url, bitmap);
        StatUtils.share(1, 1);
    }

    /**
     * 分享event 到好友
     */
    public void shareToWeChatFriend(Activity activity, GhostEventEntity entity) {
        // No file is written for WeChat: the poster is decoded to a Bitmap here, and wechatShare
        // shrinks it in memory.
        if (entity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            wechatShare(0, activity, activity.getString(R.string.common_share_suffix) + entity.getTitle(),
                    entity.getDescription(), SettingProxy.get().getShareUrlBase() + entity.getDateID(),
                    BitmapFactory.decodeFile(entity.getPosterThumbPath()));
            StatUtils.share(0, 0);
        }
    }

    /**
     * 分享至 微信 朋友圈
     */
    public void shareToWeChatZone(Activity activity, GhostEventEntity entity) {
        // Same as the friend overload, but flag 1 routes to the timeline; the description is the
        // event description.
        if (entity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            wechatShare(1, activity, activity.getString(R.string.common_share_suffix) + entity.getTitle(),
                    entity.getDescription(), SettingProxy.get().getShareUrlBase() + entity.getDateID(),
                    BitmapFactory.decodeFile(entity.getPosterThumbPath()));
            StatUtils.share(1, 0);
        }
    }

    /**
     * 分享至微信
     *
     * @param flag        微信分享的标记
     *                    0: 分享给微信好友
     *                    1：分享到微信朋友圈
     * @param activity    上下文
     * @param title       标题
     * @param description 描述
     * @param url         链接
     * @param bitmap      图片
     */
    private void wechatShare(int flag, Activity activity, String title,
                             String description, String url, Bitmap bitmap) {
        // Created before anything else because the install check needs this API object. When
        // WeChat is absent, the method only shows the no-app dialog and sends nothing.
        IWXAPI msgAPI = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID);
        if (msgAPI.isWXAppInstalled()) {
            // 压缩图片
            Bitmap bmp = ThumbnailUtils.extractThumbnail(bitmap, 240, 240);

            // 将应用的appId注册到微信
            String appID = Branch.get() instanceof BranchDebug ? WECHAT_APP_ID_DEBUG : WECHAT_APP_ID;
            // Uses WECHAT_APP_ID_DEBUG when Branch.get() is a BranchDebug, otherwise the release
            // id. Registration runs after the thumbnail is made and before sendReq.
            msgAPI.registerApp(appID);

            /** 初始化一个网页对象，填写分享的链接 */
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            /** 用网页对象初始化一个WXMediaMessage对象 */
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;
            // Takes the 240x240 center-cropped thumbnail from above. The link itself travels in
            // the web page object, not in the text fields.
            msg.setThumbImage(bmp);

            /** 构造一个Req */
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds is the transaction tag, so two shares in the same
            // millisecond would carry the same tag.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // Only flag 0 maps to the chat session; every other value, for example 1 or 2, goes to
            // the timeline.
            req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            /** 调用api接口发送数据到微信 */
            msgAPI.sendReq(req);
        } else {
            showNoAppDialog(activity, activity.getString(R.string.share_wechat));
        }
    }

    /**
     * 分享到新浪微博
     */
    public void shareToWeibo(Activity activity, GhostEventEntity entity) {
        if (entity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            // Weibo gets one text block: the prefixed title, the description and the link joined
            // by newlines. For example, suffix+"X", "desc" and base+"42" end up on three lines.
            // isEvent is true, so the stat's second argument is 0.
            shareToWeibo(activity, activity.getString(R.string.common_share_suffix) + entity.getTitle() + "\n"
                            + entity.getDescription() + "\n" + SettingProxy.get().getShareUrlBase()
                            + entity.getDateID(), BitmapFactory.decodeFile(entity.getPosterThumbPath())
                    , true);
        }
    }


    /**
     * 分享至微博
     *
     * @param activity    上下文
     * @param description 描述内容
     * @param bitmap      图片
     * @param isEvent     是否分享的是活动
     */
    public void shareToWeibo(Activity activity, String description,
                             Bitmap bitmap, boolean isEvent) {
        // Stats are recorded before the install check, so an attempt counts even when Weibo is not
        // installed. The API is created with WEIBO_APP_ID and registered before
        // isWeiboAppInstalled is asked.
        StatUtils.share(4, isEvent ? 0 : 1);
        // 1. 初始化微博的分享SDK
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, WEIBO_APP_ID);
        // 2. 注册to你的应用程序
        mWeiboShareAPI.registerApp();
        // 3. 当微博客户端安装是
        if (mWeiboShareAPI.isWeiboAppInstalled()) {
            // 压缩图片
            Bitmap bmp = ThumbnailUtils.extractThumbnail(bitmap, 80, 80);
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            // 设置图片事件
            ImageObject imageObject = new ImageObject();
            // The image is an 80x80 center crop; when that thumbnail is null, the message goes out
            // with text only.
            if (bmp != null) {
                // 设置图片对象
                imageObject.setImageObject(bmp);
                weiboMessage.mediaObject = imageObject;
            }
            // 设置文本事件
            TextObject textObject = new TextObject();
            // Null or empty text is replaced by a single space, for example "" becomes " ", so the
            // text object never holds an empty string.
            textObject.text = (description == null || description.isEmpty()) ? " " : description;
            weiboMessage.textObject = textObject;

            // 4. 初始化微博分享请求,写入相关请求参数
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            // 5. 发送分享请求
            mWeiboShareAPI.sendRequest(activity, request);
        } else {
            showNoAppDialog(activity, activity.getString(R.string.share_sina));
        }
    }


    /**
     * 分享至邮件
     */
    public void shareToEmail(Activity activity, GhostEventEntity entity) {
        if (entity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            // The subject is the plain event title without the share prefix. The prefix goes in
            // front of the description in the body, followed by a newline and the event link.
            shareToEmail(activity, entity.getTitle(), activity.getString(R.string.common_share_suffix) + entity.getDescription() + "\n" +
                            SettingProxy.get().getShareUrlBase() + entity.getDateID(),
                    BitmapFactory.decodeFile(entity.getPosterThumbPath()), true);
        }
    }

    /**
     * 分享至邮件
     */
    public void shareToEmail(Activity activity, String title, String description,
                             Bitmap bitmap, boolean isEvent) {
        // The image is attached through EXTRA_STREAM as a file Uri, so it must first be written to
        // disk. If writing fails, the null path sends the flow to the no-app dialog for email.
        StatUtils.share(6, isEvent ? 0 : 1);
        String path = getThumbPath(bitmap);
        if (path == null) {
            showNoAppDialog(activity, activity.getString(R.string.app_name_email));
        } else {
            Uri uriToImage = Uri.fromFile(new File(path));
            Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
            // 附带的图片内容
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            // ACTION_SENDTO with mailto: data narrows the matching activities to mail handlers, so
            // the query below tells whether any email app exists.
            shareIntent.setData(Uri.parse("mailto:"));
            // 主题title
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // description
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            PackageManager packageManager = activity.getPackageManager();
            // 判断是否有邮件软件能处理这个发送邮件的事件
            List<ResolveInfo> activities = packageManager.queryIntentActivities(shareIntent, 0);
            // 大于0说明有符合的邮件action能处理这个信息
            if (activities != null && activities.size() > 0) {
                // Started only when at least one activity matched; with a null or empty list, the
                // no-app dialog is shown instead of launching an intent nobody handles.
                activity.startActivity(shareIntent);
            } else {
                showNoAppDialog(activity, activity.getString(R.string.app_name_email));
            }
        }
    }

    /**
     * 分享至短信
     */
    public void shareToSMS(Activity activity, GhostEventEntity entity) {
        if (entity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            // The SMS body is the share prefix, the event description, a newline and the event
            // link; the title is not included.
            shareToSMS(activity, activity.getString(R.string.common_share_suffix) + entity.getDescription() + "\n" + SettingProxy.get().getShareUrlBase()
                    + entity.getDateID(), true);
        }
    }

    /**
     * 分享至短信
     */
    public void shareToSMS(Activity activity, String description, boolean isEvent) {
        StatUtils.share(5, isEvent ? 0 : 1);
        // ACTION_SENDTO with smsto: targets messaging apps. The text is stored under both sms_body
        // and EXTRA_TEXT so apps reading either key receive it.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // 短信的内容
        smsIntent.putExtra("sms_body", description);
        smsIntent.putExtra(Intent.EXTRA_TEXT, description);
        PackageManager packageManager = activity.getPackageManager();
        // 判断是否有短信软件能处理这个发送短信的事件
        List<ResolveInfo> activities = packageManager.queryIntentActivities(smsIntent, 0);
        // 大于0说明有符合的短信action能处理这个信息
        if (activities != null && activities.size() > 0) {
            // Same handler check as email: the intent is launched only when queryIntentActivities
            // finds a match.
            activity.startActivity(smsIntent);
        } else {
            showNoAppDialog(activity, activity.getString(R.string.app_name_message));
        }
    }

    /**
     * 分享到剪切板
     */
    public void shareToClipboard(Activity activity, GhostEventEntity entity) {
        if (entity != null) {
            if (activity == null) {
                activity = (Activity) MyFacade.getContext();
            }
            // Only the event link is copied. isEvent is true, so the notice shows share_event_link
            // and the stat argument is 0.
            shareToClipboard(activity, SettingProxy.get().getShareUrlBase() + entity.getDateID(), true);
        }
    }

    /**
     * 复制到剪切板
     */
    public void shareToClipboard(Activity activity, String description) {
        // Non-event copy: isEvent false selects the share_link notice text and stat argument 1.
        shareToClipboard(activity, description, false);
    }

    /**
     * Copies the text, then shows a three-second notice as a separate overlay window. The
     * clipboard is written on every call; the window is added only when showingCopyToast is false.
     */
    public void shareToClipboard(Activity activity, String description, boolean isEvent) {
        StatUtils.share(7, isEvent ? 0 : 1);
        // 获取系统剪贴板
        final ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
        ClipData clipData = ClipData.newPlainText("COPY", description);
        // 把数据集设置（复制）到剪贴板
        cm.setPrimaryClip(clipData);
        if (!showingCopyToast) {
            showingCopyToast = true;
            // The WindowManager comes from HomeVM's activity, not from the passed activity. It is
            // captured as final so the delayed runnable removes the view from that same manager.
            final WindowManager _windowManager = (WindowManager) HomeVM.get()._activity.getSystemService(Context.WINDOW_SERVICE);
            TextView textView = new TextView(activity);
            textView.setTextColor(0xffffffff);
            textView.setGravity(Gravity.CENTER);
            // dp5 is 5dp in pixels. Padding is four times that on the sides and once on top and
            // bottom, for example dp5 = 10 gives 40px left and right and 10px top and bottom.
            int dp5 = LocalDisplay.dp2px(5);
            textView.setPadding(dp5 * 4, dp5, dp5 * 4, dp5);
            textView.setTextSize(13);
            textView.setBackgroundResource(R.drawable.link_copy_toast_bg);
            textView.setText(activity.getString(isEvent ? R.string.share_event_link : R.string.share_link));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the text spans the width of its
            // transparent frame, wraps its height and is centered.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
            lp.gravity = Gravity.CENTER;
            final FrameLayout linearLayout = new FrameLayout(activity);
            linearLayout.setBackgroundColor(0);
            linearLayout.addView(textView, lp);

            // 以悬浮窗的形式显示复制成功的提示，3 秒后移除
            WindowManager.LayoutParams _lp = new WindowManager.LayoutParams();
            _lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            _lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            _lp.type = WindowManager.LayoutParams.TYPE_TOAST;
            // Not focusable and not touchable, so the notice neither takes key focus nor blocks
            // taps on the screen beneath. It keeps the screen on while shown and animates with
            // MyBubbleAnim.
            _lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            _lp.format = PixelFormat.RGBA_8888;
            _lp.gravity = Gravity.CENTER;
            _lp.windowAnimations = R.style.MyBubbleAnim;
            _windowManager.addView(linearLayout, _lp);
            // After 3000 ms, the flag is cleared and then the view is removed, so a second copy
            // inside that span adds no window.
            ThreadHelper.runDelay(3000, new Runnable() {
                @Override
                public void run() {
                    showingCopyToast = false;
                    _windowManager.removeView(linearLayout);
                }
            });
        }
    }

    /**
     * 获取压缩后的图片的路径
     */
    private static String getThumbPath(Bitmap bitmap) {
        // Writes the bitmap as a 120x120 center-cropped JPEG at quality 60 under the app's
        // external Pictures/share folder and returns its absolute path. The name is the MD5 of
        // "share" plus the current millis, so calls in different milliseconds make different
        // files, and nothing here deletes them. The result of mkdirs is not checked; if the folder
        // cannot be made, opening the stream throws and null is returned.
        File folder = MyFacade.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dir = new File(folder, "share");
        dir.mkdirs();
        // OPTIONS_RECYCLE_INPUT recycles the caller's bitmap as the crop is made, and the
        // thumbnail is recycled after writing, so neither bitmap may be used afterwards.
        Bitmap bmp = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        File thumb = new File(dir, CommonUtils.generateMD5("share" + System.currentTimeMillis()) + ".jpg");
        try {
            FileOutputStream fOut = new FileOutputStream(thumb);
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
            fOut.flush();
            fOut.close();
            bmp.recycle();
        } catch (IOException e) {
            // Only the exception message is logged; the null return tells callers to show their
            // failure or no-app dialog.
            LogUtil.e(e.getMessage());
            return null;
        }
        return thumb.getAbsolutePath();
    }

    /**
     * 获取压缩后的图片的路径
     */
    private static String getThumbPath(GhostEventEntity eventEntity) {
        // Reads the event's poster thumbnail file and writes the same 120x120, quality-60 JPEG as
        // the Bitmap overload. Null is returned only when the entity's poster path is null or
        // names a file that does not exist.
        File folder = MyFacade.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File dir = new File(folder, "share");
        dir.mkdirs();
        File fIn = eventEntity.getPosterThumbPath() == null ? null : new File(eventEntity.getPosterThumbPath());
        if (fIn == null || !fIn.exists()) {
            return null;
        }
        // The decoded source is recycled by OPTIONS_RECYCLE_INPUT when the crop is cut, and the
        // crop is recycled once written.
        Bitmap src = BitmapFactory.decodeFile(fIn.getAbsolutePath());
        Bitmap bmp = ThumbnailUtils.extractThumbnail(src, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        File thumb = new File(dir, CommonUtils.generateMD5("share" + System.currentTimeMillis()) + ".jpg");
        try {
            FileOutputStream fOut = new FileOutputStream(thumb);
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
            fOut.flush();
            fOut.close();
            bmp.recycle();
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
        }
        return thumb.getAbsolutePath();
    }

    /**
     * 展示dialog
     *
     * @param eventEntity
     */
    public void showDialog(Activity activity, GhostEventEntity eventEntity) {
        // Shows the share dialog bound to this event; its buttons use the event's title,
        // description, poster path and date ID.
        new MyShareDialog(activity, eventEntity).show();
    }

    /**
     * 展示分享应用本身的dialog
     */
    public void showDialog(Activity activity) {
        // A null entity makes the dialog share the app itself, using string resources and the
        // launcher icon.
        new MyShareDialog(activity, null).show();
    }

    /**
     * 将我的活动转换后展示分享dialog
     *
     * @param myEventEntity 我的活动的Entity
     */
    public void showDialog(Activity activity, MyEventEntity myEventEntity) {
        // Copies the fields the dialog reads into a GhostEventEntity. The event ID becomes the
        // date ID used in links, and the poster thumbnail becomes the poster path read from disk;
        // myEventEntity must be non-null.
        GhostEventEntity eventEntity = new GhostEventEntity();
        eventEntity.setDateID(myEventEntity.getEventID());
        eventEntity.setTitle(myEventEntity.getTitle());
        eventEntity.setPosterThumbPath(myEventEntity.getPosterThumbnail());
        eventEntity.setPosterDomain(myEventEntity.getPosterDomain());
        eventEntity.setDescription(myEventEntity.getDescription());
        new MyShareDialog(activity, eventEntity).show();
    }

    /**
     * QQ 分享回调
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * 分享弹框
     */
    private class MyShareDialog extends Dialog {
        private Activity _activity;

        /**
         * @param activity    上下文activity
         * @param eventEntity 要分享的活动，为空时分享应用本身
         */
        public MyShareDialog(final Activity activity, final GhostEventEntity eventEntity) {
            // Builds the dialog from R.layout.dialog_share with the My_Sheet_Action style and
            // keeps the activity so every listener shares through it.
            super(activity, R.style.My_Sheet_Action);
            _activity = activity;
            Window window = getWindow();

            View view = window
                    .getLayoutInflater()
                    .inflate(R.layout.dialog_share, null);

            setContentView(view);
            x.view().inject(view);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width is DeviceHelper.SCREEN_WIDTH_PIXELS and the gravity is bottom-center, so
            // the layout sits along the bottom edge at full width.
            lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // The event branch builds each message from eventEntity and passes it to that
            // channel's overload; every listener dismisses the dialog right after starting its
            // share.
            if (eventEntity != null) {
                view.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the five-argument event overload, so the poster file becomes the QQ
                        // image and the stat's second argument is 0.
                        shareToQQFriend(_activity,
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                                eventEntity.getDescription(), SettingProxy.get().getShareUrlBase()
                                        + eventEntity.getDateID(), eventEntity);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_qq_zone).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQzone(_activity,
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                                eventEntity.getDescription(), SettingProxy.get().getShareUrlBase()
                                        + eventEntity.getDateID(), eventEntity);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes isEvent true, so the Weibo stat marks an event share.
                        shareToWeibo(_activity,
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getTitle() + "\n"
                                        + eventEntity.getDescription() + "\n" + SettingProxy.get().getShareUrlBase()
                                        + eventEntity.getDateID(), BitmapFactory.decodeFile(eventEntity.getPosterThumbPath()), true);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The timeline share receives the prefixed title as both title and
                        // description.
                        shareToWeChatZone(_activity,
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                                SettingProxy.get().getShareUrlBase() + eventEntity.getDateID()
                                , BitmapFactory.decodeFile(eventEntity.getPosterThumbPath()));
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_weixin_friend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The friend share uses the event description as its description, unlike
                        // the timeline button above.
                        shareToWeChatFriend(_activity,
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getTitle(),
                                eventEntity.getDescription(), SettingProxy.get().getShareUrlBase() + eventEntity.getDateID(),
                                BitmapFactory.decodeFile(eventEntity.getPosterThumbPath()));
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_native_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToSMS(_activity,
                                _activity.getString(R.string.common_share_suffix) + eventEntity.getDescription() + "\n" +
                                SettingProxy.get().getShareUrlBase() + eventEntity.getDateID(), true);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delegates to the event email overload, which rebuilds subject and body
                        // from the entity.
                        shareToEmail(_activity, eventEntity);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_copy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the two-argument overload, so isEvent is false here: the notice
                        // shows share_link and the stat argument is 1, unlike
                        // shareToClipboard(Activity, GhostEventEntity).
                        shareToClipboard(_activity, SettingProxy.get().getShareUrlBase() + eventEntity.getDateID());
                        dismiss();
                    }
                });
            } else {
                // App branch: buttons draw on the share_title, share_content and share_url
                // resources, and channels that take an image get the launcher icon decoded from
                // R.mipmap.ic_launcher.
                view.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQQFriend(_activity,
                                _activity.getResources().getString(R.string.share_title),
                                _activity.getResources().getString(R.string.share_content),
                                _activity.getResources().getString(R.string.share_url),
                                BitmapFactory.decodeResource(_activity.getResources(), R.mipmap.ic_launcher));
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_qq_zone).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToQzone(_activity,
                                _activity.getResources().getString(R.string.share_title),
                                _activity.getResources().getString(R.string.share_content),
                                _activity.getResources().getString(R.string.share_url),
                                BitmapFactory.decodeResource(_activity.getResources(), R.mipmap.ic_launcher));
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Weibo text is title and content joined by a newline; share_url is
                        // not added.
                        shareToWeibo(_activity,
                                _activity.getResources().getString(R.string.share_title) + "\n" +
                                        _activity.getResources().getString(R.string.share_content),
                                BitmapFactory.decodeResource(_activity.getResources(), R.mipmap.ic_launcher), false);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_weixin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The timeline share uses share_content as both title and description.
                        shareToWeChatZone(_activity,
                                _activity.getResources().getString(R.string.share_content),
                                _activity.getResources().getString(R.string.share_content),
                                _activity.getResources().getString(R.string.share_url),
                                BitmapFactory.decodeResource(_activity.getResources(), R.mipmap.ic_launcher));
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_weixin_friend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToWeChatFriend(_activity,
                                _activity.getResources().getString(R.string.share_title),
                                _activity.getResources().getString(R.string.share_content),
                                _activity.getResources().getString(R.string.share_url),
                                BitmapFactory.decodeResource(_activity.getResources(), R.mipmap.ic_launcher));
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_native_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The SMS carries only share_content, with isEvent false.
                        shareToSMS(_activity,
                                _activity.getResources().getString(R.string.share_content), false);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The launcher icon is written to a thumbnail file by shareToEmail and
                        // attached; isEvent false gives stat argument 1.
                        shareToEmail(_activity, _activity.getResources().getString(R.string.share_title),
                                _activity.getResources().getString(R.string.share_content),
                                BitmapFactory.decodeResource(_activity.getResources(), R.mipmap.ic_launcher), false);
                        dismiss();
                    }
                });

                view.findViewById(R.id.share_copy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies share_url through the non-event overload, so the notice shows
                        // share_link.
                        shareToClipboard(_activity,
                                _activity.getResources().getString(R.string.share_url));
                        dismiss();
                    }
                });
            }
        }
    }
}
