/*
 * Callback run once a database schema upgrade has finished.
 */
package com.welrorel.host;

public interface ISQLUpgrade {
    void onFinished();
}
