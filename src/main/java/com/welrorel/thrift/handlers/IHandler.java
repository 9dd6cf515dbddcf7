/*
 * Callbacks for two server-side session events: authentication failure and a ban.
 */
package com.welrorel.thrift.handlers;

public interface IHandler {

    void onAuthFail();
    void onBanned();
}
