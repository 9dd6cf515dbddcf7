/*
 * Stand-in for the Baidu search SDK's GeoCoder (not served by any registry): reverse-geocodes a point to the
 * nearest place of the shipped places data (within 100 km; farther, empty names), answering on the main
 * thread like the SDK.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlacesData;

public class GeoCoder {
    private static final double MAX_METRES = 100000;
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null || listener == null) return false;
        final OnGetGeoCoderResultListener l = listener;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        PlacesData.Place place = PlacesData.nearest(option.location, MAX_METRES);
        // Like the SDK for a point it knows no region of: an answer with empty names.
        result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
        result.addressDetail.province = place == null ? "" : place.province;
        result.addressDetail.city = place == null ? "" : place.city;
        result.addressDetail.district = place == null ? "" : place.district;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }
}
