/*
 * Stores one event the player published as a row of the my_event table through xUtils annotations.
 * Each field maps to the column named in its @Column, and that name is not always the field name.
 * Four alias pairs (dateID, userID, coverURL, thumbFilePath) read and write the same fields as
 * eventID, playerID, posterDomain and posterThumbnail, so both names of a pair always see one
 * stored value. CreateEventVM reads an entity of this type to prefill the create-event form.
 */
package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * An event the player published.
 */
@Table(name = "my_event")
public class MyEventEntity {
    /**
     * Local row key (isId), kept apart from eventID, which identifies the event itself.
     */
    @Column(name = "id", isId = true)
    private int id;
    /**
     * The column is dateID, so xUtils selector conditions on this field must name dateID, not
     * eventID.
     */
    @Column(name = "dateID")
    private String eventID;
    /** The author, that is the player. */
    @Column(name = "userID")
    private String playerID;
    @Column(name = "title")
    private String title;
    @Column(name = "description")
    private String description;
    @Column(name = "place")
    private String place;
    @Column(name = "placeDetail")
    private String placeDetail;
    /**
     * Coordinates of the chosen place. When an event is copied, findSpecData passes this pair, not
     * latitude and longitude, to the builder's setLatitude and setLongitude.
     */
    @Column(name = "placeLatitude")
    private double placeLatitude;
    @Column(name = "placeLongitude")
    private double placeLongitude;
    /**
     * A second coordinate pair, stored in its own columns, independent of the place pair above.
     * The two pairs may hold different values.
     */
    @Column(name = "latitude")
    private double latitude;
    @Column(name = "longitude")
    private double longitude;
    @Column(name = "city")
    private String city;
    @Column(name = "province")
    private String province;
    @Column(name = "country")
    private String country;
    @Column(name = "duration")
    private int duration;
    @Column(name = "durationMax")
    private int durationMax;
    /**
     * Gender stored by its int value.
     */
    @Column(name = "sexual")
    private int sexual;
    @Column(name = "state")
    private int state;
    @Column(name = "loveCount")
    private int loveCount;
    @Column(name = "interestCount")
    private int interestCount;
    @Column(name = "rose")
    private int rose;
    @Column(name = "createTime")
    private long createTime;
    @Column(name = "serverTime")
    private long serverTime;
    @Column(name = "poster")
    private String poster;
    /**
     * Holds the cover URL and is also reachable as coverURL. findSpecData passes it as setCover's
     * first argument.
     */
    @Column(name = "posterDomain")
    private String posterDomain;
    /**
     * Also reachable as thumbFilePath, and passed as setCover's third argument when an event is
     * copied.
     */
    @Column(name = "posterThumbnail")
    private String posterThumbnail;
    /**
     * Field and column keep the upper-case name, so the accessors are getHDFilePath and
     * setHDFilePath.
     */
    @Column(name = "HDFilePath")
    private String HDFilePath;
    /**
     * Passed as setCover's second argument when an event is copied.
     */
    @Column(name = "srcFilePath")
    private String srcFilePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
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

    public String getPlaceDetail() {
        return placeDetail;
    }

    public void setPlaceDetail(String placeDetail) {
        this.placeDetail = placeDetail;
    }

    public double getPlaceLatitude() {
        return placeLatitude;
    }

    public void setPlaceLatitude(double placeLatitude) {
        this.placeLatitude = placeLatitude;
    }

    public double getPlaceLongitude() {
        return placeLongitude;
    }

    public void setPlaceLongitude(double placeLongitude) {
        this.placeLongitude = placeLongitude;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDurationMax() {
        return durationMax;
    }

    public void setDurationMax(int durationMax) {
        this.durationMax = durationMax;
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

    public int getRose() {
        return rose;
    }

    public void setRose(int rose) {
        this.rose = rose;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPosterDomain() {
        return posterDomain;
    }

    public void setPosterDomain(String posterDomain) {
        this.posterDomain = posterDomain;
    }

    public String getPosterThumbnail() {
        return posterThumbnail;
    }

    public void setPosterThumbnail(String posterThumbnail) {
        this.posterThumbnail = posterThumbnail;
    }

    public String getHDFilePath() {
        return HDFilePath;
    }

    public void setHDFilePath(String HDFilePath) {
        this.HDFilePath = HDFilePath;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    /** Same value as eventID. */
    public String getDateID() {
        return eventID;
    }

    /**
     * Writes eventID, so calling setDateID and then setEventID keeps only the last value given.
     */
    public void setDateID(String dateID) {
        this.eventID = dateID;
    }

    /** Same value as playerID. */
    public String getUserID() {
        return playerID;
    }

    public void setUserID(String userID) {
        this.playerID = userID;
    }

    /** Same value as posterDomain. */
    public String getCoverURL() {
        return posterDomain;
    }

    /**
     * Writes posterDomain. After setCoverURL("a") and then setPosterDomain("b"), both getters
     * return "b".
     */
    public void setCoverURL(String coverURL) {
        this.posterDomain = coverURL;
    }

    /** Same value as posterThumbnail. */
    public String getThumbFilePath() {
        return posterThumbnail;
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.posterThumbnail = thumbFilePath;
    }
}
