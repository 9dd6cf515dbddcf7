/*
 * Holds one row of the date_by_user table. xUtils reads and writes each field through the name in
 * its @Column annotation, so renaming a field keeps its column, but changing a name string points
 * the field at another column. The accessors only copy values, with no checks or conversion.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * An event published by the user uid, as shown on that user's page.
 */
@Table(name = "date_by_user")
public class DateByUserEntity {
    /**
     * Local row key marked isId, kept apart from dateID.
     */
    @Column(name = "id", isId = true)
    private int id;
    /**
     * uid and userID are separate columns, and this class never sets one from the other, so
     * callers fill each.
     */
    @Column(name = "uid")
    private String uid;
    @Column(name = "userID")
    private String userID;
    @Column(name = "dateID")
    private String dateID;
    @Column(name = "title")
    private String title;
    @Column(name = "description")
    private String description;
    @Column(name = "place")
    private String place;
    @Column(name = "city")
    private String city;
    @Column(name = "province")
    private String province;
    @Column(name = "country")
    private String country;
    /**
     * Both coordinates default to 0.0 when never set, and such a pair reads the same as a real
     * point at 0.0, 0.0.
     */
    @Column(name = "latitude")
    private double latitude;
    @Column(name = "longitude")
    private double longitude;
    /**
     * duration, sexual and state are stored as raw ints; their meaning and units are not fixed in
     * this class.
     */
    @Column(name = "duration")
    private int duration;
    @Column(name = "sexual")
    private int sexual;
    @Column(name = "state")
    private int state;
    /**
     * The counters are plain ints; nothing here increments them or keeps them at or above zero.
     */
    @Column(name = "loveCount")
    private int loveCount;
    @Column(name = "interestCount")
    private int interestCount;
    /**
     * A long with no unit or clock fixed by this class.
     */
    @Column(name = "createTime")
    private long createTime;
    /**
     * coverURL and thumbFilePath are independent columns; setting one leaves the other as it was.
     */
    @Column(name = "coverURL")
    private String coverURL;
    @Column(name = "thumbFilePath")
    private String thumbFilePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        // Plain assignment, as in every setter here: null or an empty string is stored as given.
        this.uid = uid;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDateID() {
        return dateID;
    }

    public void setDateID(String dateID) {
        this.dateID = dateID;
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getLoveCount() {
        return loveCount;
    }

    public void setLoveCount(int loveCount) {
        this.loveCount = loveCount;
    }

    public int getInterestCount() {
        return interestCount;
    }

    public void setInterestCount(int interestCount) {
        this.interestCount = interestCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCoverURL() {
        return coverURL;
    }

    public void setCoverURL(String coverURL) {
        this.coverURL = coverURL;
    }

    public String getThumbFilePath() {
        return thumbFilePath;
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.thumbFilePath = thumbFilePath;
    }
}
