/* Stand-in for the WeChat SDK's BaseReq (not served by any registry): base of the requests sent to WeChat. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
