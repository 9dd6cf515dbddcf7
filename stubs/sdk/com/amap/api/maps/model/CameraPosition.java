/* Stand-in for the AMap 3D map SDK's CameraPosition (not served by any registry): target and zoom of the map camera. */
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
