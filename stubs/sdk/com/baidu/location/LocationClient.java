/*
 * Stand-in for the Baidu location SDK's LocationClient (not served by any registry): hands on to Android's
 * LocationManager (GPS and/or network provider as the option's mode says). start() delivers the newest last known
 * fix, else waits for an update; a scan span under 1000 ms means one fix per start, as in the SDK. Listeners are
 * called on the main thread; no fix, no call.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
            if (option.scanSpan < 1000) manager.removeUpdates(this);
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started || manager == null) return;
        started = true;
        Location best = null;
        for (String provider : providers()) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
            } catch (RuntimeException e) {
                // provider missing or no permission
            }
        }
        if (best != null) deliver(best);
        if (best != null && option.scanSpan < 1000) return;
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, Math.max(1000, option.scanSpan), 0, updates, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // provider missing or no permission
            }
        }
    }

    public void stop() {
        started = false;
        if (manager != null) manager.removeUpdates(updates);
    }

    private List<String> providers() {
        List<String> list = new ArrayList<>();
        if (option.mode != LocationClientOption.LocationMode.Battery_Saving && option.openGps) list.add(LocationManager.GPS_PROVIDER);
        if (option.mode != LocationClientOption.LocationMode.Device_Sensors) list.add(LocationManager.NETWORK_PROVIDER);
        return list;
    }

    private void deliver(Location fix) {
        final BDLocation location = new BDLocation(fix, option.needAddress);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            }
        });
    }
}
