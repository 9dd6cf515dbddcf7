/* Stand-in for the Weibo SDK's WeiboMultiMessage (not served by any registry): text plus media of a post. */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
