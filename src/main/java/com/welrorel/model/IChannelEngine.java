/*
 * Callbacks a running ChannelTask uses to report that it finished or to ask for a retry.
 */
package com.welrorel.model;

import com.welrorel.model.tasks.ChannelTask;

public interface IChannelEngine {
    void onStop(ChannelTask task);

    void tryAgain(ChannelTask task);
}
