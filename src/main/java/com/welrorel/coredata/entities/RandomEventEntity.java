/*
 * Stores one preset event of the random_event table through xUtils: title, description, place,
 * duration, gender, recommended hours and cover paths. Every value is kept as a plain string, int
 * or long. Splitting covers and reading recommendedHours is left to the code that loads these
 * rows.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A preset event offered when the player creates one at random, matched by title.
 */
@Table(name = "random_event")
public class RandomEventEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "title")
    private String title;
    @Column(name = "description")
    private String description;
    @Column(name = "place")
    private String place;
    @Column(name = "duration")
    private int duration;
    @Column(name = "sexual")
    private int sexual;
    /**
     * Kept as one string; its format is not parsed here.
     */
    @Column(name = "recommendedHours")
    private String recommendedHours;
    /** Cover paths, comma separated. */
    @Column(name = "covers")
    private String covers;
    @Column(name = "createTime")
    private long createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSexual() {
        return sexual;
    }

    public void setSexual(int sexual) {
        this.sexual = sexual;
    }

    public String getRecommendedHours() {
        return recommendedHours;
    }

    public void setRecommendedHours(String recommendedHours) {
        this.recommendedHours = recommendedHours;
    }

    /**
     * Returns the raw comma-separated text, for example "a.jpg,b.jpg" for two covers. Splitting it
     * is up to the caller.
     */
    public String getCovers() {
        return covers;
    }

    public void setCovers(String covers) {
        this.covers = covers;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
