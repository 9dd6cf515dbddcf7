/*
 * Reports a traced call session under StatType.Call with a fixed session type, the traced ID, the
 * trace action and the duration. The constructor only stores the values, and addOption writes them
 * as strings.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostCall80 extends StatBaseTask {
    private long sid;          //会话ID
    private String targetID;   //被trace的 ID
    private int action;       //trace行为，开始：通话开始 ，中间：通话中，结束：通话结束
    private long duration;    //会话时长

    public PostCall80(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, long sid, String targetID, int action, long duration) {
        super(StatType.Call, playID, gender, birthday, secret, pro, flavor);
        this.sid = sid;
        this.targetID = targetID;
        this.action = action;
        this.duration = duration;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // session_type is written as 0 rather than taken from a field, so every instance reports
        // the same type.
        dict.put("session_type", String.valueOf(0));
        dict.put("session_id", String.valueOf(sid));
        dict.put("to_id", String.valueOf(targetID));
        dict.put("stranger_session_action", String.valueOf(action));
        dict.put("duration", String.valueOf(duration));
    }
}
