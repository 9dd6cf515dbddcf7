/* Stand-in for the AMap 3D map SDK's MyLocationStyle (not served by any registry): how the own-position dot is drawn. */
package com.amap.api.maps.model;

public class MyLocationStyle {
    public BitmapDescriptor icon;
    public float strokeWidth = 1;
    public int strokeColor = 0x800000FF;
    public int radiusFillColor = 0x200000FF;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }
}
