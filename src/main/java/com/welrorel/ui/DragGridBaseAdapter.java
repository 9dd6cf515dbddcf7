/*
 * Declares three adapter callbacks: move an item between positions, hide one position, and end a
 * reorder.
 */
package com.welrorel.ui;

public interface DragGridBaseAdapter {
    /**
     * 调整拖动落点位置
     */
    void reorderItems(int oldPosition, int newPosition);

    /**
     * 隐藏被拖动的位置
     */
    void setHideItem(int hidePosition);

    /**
     * 拖动之后
     */
    void finishRecorderItems();
}
