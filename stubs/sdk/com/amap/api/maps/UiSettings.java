/* Stand-in for the AMap 3D map SDK's UiSettings (not served by any registry): keeps the control flags. */
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    /**
     * The flag is only stored in this stub; in AMap it shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
