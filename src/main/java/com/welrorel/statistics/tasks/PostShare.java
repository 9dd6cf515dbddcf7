/*
 * Reports a share action with what was shared and where the share started, as two int codes.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostShare extends StatBaseTask {
    private int shareType;  //分享内容：1：人，2：图片，3：视频，4：约会，5：邀请，6：链接
    private int shareWhere;  //分享地方：1：Cave详情，2：约会详情

    public PostShare(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, int type, int where) {
        super(StatType.Share, playID, gender, birthday, secret, pro, flavor);
        shareType = type;
        shareWhere = where;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // Both codes are written as given; shareWhere goes under share_from.
        dict.put("share_type", String.valueOf(this.shareType));
        dict.put("share_from", String.valueOf(this.shareWhere));
    }
}
