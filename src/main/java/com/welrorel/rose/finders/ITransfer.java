/*
 * Contract for finding nearby users, broadcasting one's own presence for an event, and asking for
 * or answering a meet; NetworkTransfer implements it with server requests.
 */
package com.welrorel.rose.finders;

import com.welrorel.coredata.entities.HumanEntity;

import java.util.List;

public interface ITransfer {
    /**
     * 查找附近的人
     * @param targetID      查找目标的ID,找到后停止查找
     */
    List<HumanEntity> findNearbyUser(String targetID);

    /**
     * 发送广播,让别人知道
     */
    void broadcast(String eventID);

    /**
     * 请求对方见面
     */
    void requestMeet(HumanEntity target);

    /**
     * 响应对方是否接受见面
     */
    void respondMeet(
            String eventID,
            String targetID,
            long meetID,
            boolean accept);
}
