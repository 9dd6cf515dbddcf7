package com.welrorel.chat.emotion;

/**
 * One emoticon of a package. Paths starting with "assets/" point into the app's assets, others
 * to downloaded files.
 */
public class EmotionItem {
    public String key;
    public String name;
    public String name_zh;
    public String packageName;
    /** File extension of the image, e.g. "png". */
    public String type;
    public boolean inAssets;
    /**
     * previewPath and path both follow the "assets/" rule in the class comment.
     */
    public String previewPath;
    public String path;
}
