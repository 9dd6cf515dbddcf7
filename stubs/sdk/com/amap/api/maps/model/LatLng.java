/* Stand-in for the AMap 3D map SDK's LatLng (not served by any registry): a plain coordinate pair. */
package com.amap.api.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, true);
    }

    /** isCheck true clamps the values to the valid ranges, false keeps them as given. */
    public LatLng(double latitude, double longitude, boolean isCheck) {
        this.latitude = isCheck ? Math.max(-90, Math.min(90, latitude)) : latitude;
        this.longitude = isCheck ? ((longitude + 180) % 360 + 360) % 360 - 180 : longitude;
    }
}
