/*
 * Callback that SoundPlayer invokes when a non-blocking playback completes.
 */
package com.welrorel.session.sound;

public interface ISoundListener {
    //当前音频播放完成
    void onFinished();
}
