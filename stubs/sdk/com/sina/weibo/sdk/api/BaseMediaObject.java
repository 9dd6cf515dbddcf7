/* Stand-in for the Weibo SDK's BaseMediaObject (not served by any registry). */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
