/*
 * Returns a new Chinese or English string helper on each call, chosen by CommonUtils.isZh().
 */
package com.welrorel.string;

import com.welrorel.chat.model.CommonUtils;

public class StringTool {

    public static StringToolBase get() {
        boolean isZh = CommonUtils.isZh();
        return isZh ? new StringToolCN() : new StringToolEN();
    }
}
