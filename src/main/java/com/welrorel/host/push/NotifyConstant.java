/*
 * Integer codes stored under the "code" extra of notification launch bundles, marking which kind
 * of event posted them.
 */
package com.welrorel.host.push;

public class NotifyConstant {
    public static final int CODE_PUBLISH = 1;//收到某人的活动通知
    public static final int CODE_CHAT_MSG = 2;//收到私信
    public static final int CODE_RECOMMEND = 3;//收到推荐通知
    public static final int CODE_PUBLISH_DETAIL = 4;//和我相关的活动过期
    public static final int CODE_ADMIN_MSG = 5;//管理员消息
}
