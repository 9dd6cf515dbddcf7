/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): a fix from Android's
 * LocationManager, with the address of the nearest shipped place (within 100 km) when an address is asked for.
 * Coordinates are passed on as the device gives them (no bd09ll shift).
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import com.baidu.mapapi.PlacesData;
import com.baidu.mapapi.model.LatLng;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private String country, province, city, district;

    BDLocation(Location fix, boolean withAddress) {
        // Only GPS or network types come from this stub; the Baidu SDK can also report cache and
        // offline fixes.
        locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        PlacesData.Place place = withAddress ? PlacesData.nearest(new LatLng(latitude, longitude), 100000) : null;
        if (place != null) {
            country = "中国";
            province = place.province;
            city = place.city;
            district = place.district;
        }
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /** Baidu's numeric city code; the places data has none. */
    public String getCityCode() {
        return null;
    }

    public String getDistrict() {
        return district;
    }
}
