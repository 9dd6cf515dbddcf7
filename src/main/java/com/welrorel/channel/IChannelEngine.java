/*
 * Calls a task makes back into its engine: stop, or retry.
 */
package com.welrorel.channel;

public interface IChannelEngine {
    void onStop(ChannelTask task);
    void tryAgain(ChannelTask task);
}
