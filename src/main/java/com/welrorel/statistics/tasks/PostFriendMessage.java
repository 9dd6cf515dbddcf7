/*
 * Reports chat activity counts and manages the window they cover. addOption reads eight per-kind
 * send counters from StatAccessor. run reports through the base task, then clears the counters
 * once the stored window start is older than interval.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatAccessor;
import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostFriendMessage extends StatBaseTask {
    /**
     * Window length in milliseconds, compared in run() against differences of
     * System.currentTimeMillis().
     */
    private long interval;

    public PostFriendMessage(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, long interval) {
        super(StatType.FriendMessage, playID, gender, birthday, secret, pro, flavor);
        this.interval = interval;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // Each count is looked up by a fixed key when addOption runs, so it reflects sends up to
        // that moment.
        dict.put("chat_by_yo", String.valueOf(StatAccessor.get().getSendCount("stat_send_yo")));
        dict.put("chat_by_text", String.valueOf(StatAccessor.get().getSendCount("stat_send_text")));
        dict.put("chat_by_emoticon", String.valueOf(StatAccessor.get().getSendCount("stat_send_emo")));
        dict.put("chat_by_album_photo", String.valueOf(StatAccessor.get().getSendCount("stat_send_album")));
        dict.put("chat_by_take_photo", String.valueOf(StatAccessor.get().getSendCount("stat_send_camera")));
        dict.put("chat_by_voice_msg", String.valueOf(StatAccessor.get().getSendCount("stat_send_voice")));
        dict.put("chat_by_audio", String.valueOf(StatAccessor.get().getSendCount("stat_send_audio")));
        dict.put("chat_by_video", String.valueOf(StatAccessor.get().getSendCount("stat_send_video")));
    }

    @Override
    public void run() {
        // The base run comes first; the counters are cleared only afterward, and only when the
        // window has passed.
        super.run();

        long beginTime = StatAccessor.get().getPostChatTime();
        long elapse = System.currentTimeMillis() - beginTime;
        // The comparison is strict. With interval 60000 and a start of 100000, a run at 170000
        // gives 70000 and resets, while a run at exactly 160000 gives 60000 and does not.
        if (elapse > interval) {    //超过间隔后记下时间并清空聊天计数
            // The clock is read a second time here, so the new window start can be slightly later
            // than the time used for elapse.
            StatAccessor.get().setPostChatTime(System.currentTimeMillis());

            StatAccessor.get().resetChatRecord();
        }
    }
}
