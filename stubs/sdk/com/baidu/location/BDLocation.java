/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): a fix from Android's
 * LocationManager, with the address of the nearest shipped place (within 100 km) when an address is asked for.
 * Coordinates are passed on as the device gives them (no bd09ll shift).
 */
package com.baidu.location;

import android.location.Location;

import com.baidu.mapapi.PlacesData;
import com.baidu.mapapi.model.LatLng;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private String country, province, city, district;

    BDLocation(Location fix, boolean withAddress) {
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
