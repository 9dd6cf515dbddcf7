/*
 * Turns system headset broadcasts into SoundPlayer's headset flag and a facade notification for
 * the views. A becoming-noisy broadcast counts as unplugged, while a headset-plug broadcast is
 * used only when it carries the state extra.
 */
package com.welrorel.session.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY://拔出耳机后的相关操作
                SoundPlayer.get().setHeadsetPlug(false);
                MyFacade.get().sendNotification("CallHeadsetPullOut");
                break;
            case Intent.ACTION_HEADSET_PLUG:
                if (intent.hasExtra("state")) {
                    // A state of 0 means unplugged and any other value means plugged; the same
                    // test picks the notification name below.
                    int extra = intent.getIntExtra("state", 0);
                    SoundPlayer.get().setHeadsetPlug(extra != 0);
                    //通知视图
                    MyFacade.get().sendNotification(extra == 0 ? "CallHeadsetPullOut" : "CallHeadsetPlug");
                    Logger.d("当前耳机状态..%d", extra);
                }
                break;
        }
    }

}
