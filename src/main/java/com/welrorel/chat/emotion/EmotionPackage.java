package com.welrorel.chat.emotion;

import java.util.ArrayList;

/**
 * An emoticon package and its items, shown 12 to a page.
 */
public class EmotionPackage {
    public String id;
    public String name;
    public String name_zh;
    public String description;
    public String description_zh;
    public boolean inAssets;
    public String previewPath;
    /**
     * items starts as an empty list, so a new package can be iterated before any item is added.
     */
    public ArrayList<EmotionItem> items = new ArrayList<>();
    public int emotionCount;
    public int pageCount;
}
