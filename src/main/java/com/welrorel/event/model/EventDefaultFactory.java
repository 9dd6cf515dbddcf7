/*
 * Builds a fixed, ordered list of ten preset activities. Each preset pairs a title, a description,
 * a one-element cover list, a place label, a whole-day count of seconds and a TargetGender value.
 * Covers come from the public COVER_URL constants, which share one directory prefix. The private
 * builder returns a new ArrayList on every call, so nothing is shared between callers.
 */
package com.welrorel.event.model;

import com.welrorel.thrift.PresetActivity;
import com.welrorel.thrift.TargetGender;

import java.util.ArrayList;
import java.util.List;

/**
 * Event:Factory:数据
 */
public class EventDefaultFactory {

    /**
     * Relative cover keys under one shared prefix. Preset i below takes COVER_URL_i, so the
     * constant index matches the preset's position in the returned list.
     */
    public static final String COVER_URL_0 = "covers/e943217356b44eb7972dcff90aa6d1aa/278c098d258594aacc921fa1c22a8290";
    public static final String COVER_URL_1 = "covers/e943217356b44eb7972dcff90aa6d1aa/43cff02a8f1db3e1e2822fd69cd5fafe";
    public static final String COVER_URL_2 = "covers/e943217356b44eb7972dcff90aa6d1aa/0d7c3295f46275359c5821f0499ee66e";
    public static final String COVER_URL_3 = "covers/e943217356b44eb7972dcff90aa6d1aa/e9857402a9ae7b7c19ac89c90b3e5642";
    public static final String COVER_URL_4 = "covers/e943217356b44eb7972dcff90aa6d1aa/13d76bac42533251e2377570ff45cafc";
    public static final String COVER_URL_5 = "covers/e943217356b44eb7972dcff90aa6d1aa/3e3dc12b8482a34209a52ff2079b3de9";
    public static final String COVER_URL_6 = "covers/e943217356b44eb7972dcff90aa6d1aa/8a28f674f8372471291bbb988ef6f918";
    public static final String COVER_URL_7 = "covers/e943217356b44eb7972dcff90aa6d1aa/42b06f1b2bb1f02e779b1ee65344f3a8";
    public static final String COVER_URL_8 = "covers/e943217356b44eb7972dcff90aa6d1aa/48130ff803d299d54d902b990a2e2652";
    public static final String COVER_URL_9 = "covers/e943217356b44eb7972dcff90aa6d1aa/0d7c3295f46275359c5821f0499ee66e";


    /**
     * Fills the list in a fixed order and caches nothing, so every call constructs ten fresh
     * PresetActivity objects. Callers can rely on index positions, for example index 4 is the
     * red-wine preset.
     */
    private List<PresetActivity> buildDefaultEvents(){
        List<PresetActivity> _defaultEvents = new ArrayList<>();
        // A new list instance is created for every preset and filled with its cover before each
        // constructor call.
        List<String> url = new ArrayList<>();
        // Each cover list holds exactly one key, so every preset carries a single cover.
        url.add(COVER_URL_0);
        // 户外摄影
        _defaultEvents.add(new PresetActivity(
                "户外摄影",
                "对人，对大自然的描绘，是对美的追寻，也是对情操的陶冶。欲与热爱艺术的人，一起共享创作的时光。",
                url,
                "城市、郊外",
                1 * 24 * 3600 * 2,
                TargetGender.HETEROSEXUAL));
        // A new list must be created before the next add so that each preset is built with only its own
        // single cover.
        url = new ArrayList<>();
        // The fifth argument is written as days * 24 * 3600. The first preset's 1 * 24 * 3600 * 2
        // evaluates to 172800, the same as the 2 * 24 * 3600 used later, while this preset gives
        // 86400.
        url.add(COVER_URL_1);
        // 烤鱼的美味
        _defaultEvents.add(new PresetActivity(
                "烤鱼的美味",
                "你喜欢吃烤鱼吗？寻有缘的人一起吃重庆烤鱼。",
                url,
                "餐厅",
                1 * 24 * 3600,
                TargetGender.HETEROSEXUAL));
        url = new ArrayList<>();
        url.add(COVER_URL_2);
        // 一起吃个烧烤呗
        _defaultEvents.add(new PresetActivity(
                "一起吃个烧烤呗",
                "烧烤是简简单单的美食，却能吃出城市的味道。",
                url,
                "烧烤店/路边摊",
                1 * 24 * 3600,
                TargetGender.HETEROSEXUAL));
        url = new ArrayList<>();
        url.add(COVER_URL_3);
        // 释放自己
        _defaultEvents.add(new PresetActivity(
                "释放自己",
                "一起去酒吧喝酒、听摇滚、看表演、跳舞、玩骰子，释放工作的压力。",
                url,
                "酒吧／夜店",
                1 * 24 * 3600,
                TargetGender.HETEROSEXUAL));
        url = new ArrayList<>();
        // This preset and the next are the only two built with TargetGender.UNSET; the other eight
        // use HETEROSEXUAL.
        url.add(COVER_URL_4);
        // 品红酒，讲故事
        _defaultEvents.add(new PresetActivity(
                "品红酒，讲故事",
                "寻一个有故事的人，一边品红酒，一边聆听彼此。",
                url,
                "酒庄／私人会所",
                1 * 24 * 3600,
                TargetGender.UNSET));
        url = new ArrayList<>();
        url.add(COVER_URL_5);
        // 撸啊撸求组
        _defaultEvents.add(new PresetActivity(
                "撸啊撸求组",
                "听说过打不死战队么？我当初是主力！",
                url,
                "烧烤店/路边摊",
                1 * 24 * 3600,
                TargetGender.UNSET));
        url = new ArrayList<>();
        url.add(COVER_URL_6);
        // 韩国料理
        _defaultEvents.add(new PresetActivity(
                "韩国料理",
                "韩国烤肉、韩式泡菜、韩式冷面、糖醋鱿鱼卷、五花肉泡菜卷、豆腐花蛤泡菜锅、凉拌海青菜……找人一起寻觅浪漫韩剧的味道。",
                url,
                "韩国料理店",
                1 * 24 * 3600,
                TargetGender.HETEROSEXUAL));
        url = new ArrayList<>();
        // The last three presets use 172800 like the first one, while presets 1 to 6 use 86400.
        url.add(COVER_URL_7);
        // 摄影+周边游
        _defaultEvents.add(new PresetActivity(
                "摄影+周边游",
                "想找个妹纸一起拍拍照，我拿相机，你当模特。",
                url,
                "户外",
                2 * 24 * 3600,
                TargetGender.HETEROSEXUAL));
        url = new ArrayList<>();
        url.add(COVER_URL_8);
        // 兜风
        _defaultEvents.add(new PresetActivity(
                "兜风",
                "你坐副驾，我们去做Uber司机，调戏乘客（车型：Benz）",
                url,
                "车上",
                2 * 24 * 3600,
                TargetGender.HETEROSEXUAL));
        url = new ArrayList<>();
        url.add(COVER_URL_9);
        // 无人机俱乐部
        _defaultEvents.add(new PresetActivity(
                "无人机俱乐部",
                "体验一起放飞机，高空自拍的快感，诚邀一人，一起放飞机。",
                url,
                "城市、郊外",
                2 * 24 * 3600,
                TargetGender.HETEROSEXUAL));

        // Always ten entries in a list owned by the caller.
        return _defaultEvents;
    }
}
