/* Stand-in for the AMap 3D map SDK's LocationSource (not served by any registry): the app's position feed for the map. */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
