package com.welrorel.coredata.entities;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Every event seen from the server, one row per dateID; the other event tables refer to it.
 */
@Table(name = "ghost_event")
public class GhostEventEntity {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "dateID")
    private String dateID;
    @Column(name = "userID")
    private String userID;
    @Column(name = "title")
    private String title;
    @Column(name = "description")
    private String description;
    @Column(name = "place")
    private String place;
    @Column(name = "placeDetail")
    private String placeDetail;
    @Column(name = "placeLat")
    private double placeLat;
    @Column(name = "placeLng")
    private double placeLng;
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
    /** 1 once the position has been decoded into city, province and country. */
    @Column(name = "decode")
    private int decode;
    @Column(name = "duration")
    private int duration;
    @Column(name = "sexual")
    private int sexual;
    @Column(name = "state")
    private int state;
    @Column(name = "favoriteCount")
    private int favoriteCount;
    @Column(name = "accessCount")
    private int accessCount;
    @Column(name = "checkpoint")
    private long checkpoint;
    /** Local clock, ms. */
    @Column(name = "createTime")
    private long createTime;
    @Column(name = "serverTime")
    private long serverTime;
    @Column(name = "name")
    private String name;
    @Column(name = "photoDomain")
    private String photoDomain;
    @Column(name = "photoPath")
    private String photoPath;
    @Column(name = "photoThumbPath")
    private String photoThumbPath;
    @Column(name = "posterDomain")
    private String posterDomain;
    @Column(name = "posterPath")
    private String posterPath;
    @Column(name = "posterThumbPath")
    private String posterThumbPath;
    /** Roses the author attached to the event. */
    @Column(name = "roses")
    private int roses;
    /** Roses this player paid to follow it. */
    @Column(name = "followRose")
    private long followRose;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateID() {
        return dateID;
    }

    public void setDateID(String dateID) {
        this.dateID = dateID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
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

    public double getPlaceLat() {
        return placeLat;
    }

    public void setPlaceLat(double placeLat) {
        this.placeLat = placeLat;
    }

    public double getPlaceLng() {
        return placeLng;
    }

    public void setPlaceLng(double placeLng) {
        this.placeLng = placeLng;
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

    public int getDecode() {
        return decode;
    }

    public void setDecode(int decode) {
        this.decode = decode;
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

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public void setAccessCount(int accessCount) {
        this.accessCount = accessCount;
    }

    public long getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(long checkpoint) {
        this.checkpoint = checkpoint;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoDomain() {
        return photoDomain;
    }

    public void setPhotoDomain(String photoDomain) {
        this.photoDomain = photoDomain;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoThumbPath() {
        return photoThumbPath;
    }

    public void setPhotoThumbPath(String photoThumbPath) {
        this.photoThumbPath = photoThumbPath;
    }

    public String getPosterDomain() {
        return posterDomain;
    }

    public void setPosterDomain(String posterDomain) {
        this.posterDomain = posterDomain;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public void setPosterPath(String posterPath) {
        this.posterPath = posterPath;
    }

    public String getPosterThumbPath() {
        return posterThumbPath;
    }

    public void setPosterThumbPath(String posterThumbPath) {
        this.posterThumbPath = posterThumbPath;
    }

    public int getRoses() {
        return roses;
    }

    public void setRoses(int roses) {
        this.roses = roses;
    }

    public long getFollowRose() {
        return followRose;
    }

    public void setFollowRose(long followRose) {
        this.followRose = followRose;
    }
}
