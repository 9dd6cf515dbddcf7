/*
 * Stand-in for the Baidu search SDK's GeoCoder (not served by any registry): reverse-geocodes a point to the
 * nearest place of the shipped places data (within 100 km), answering on the main thread like the SDK.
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
        if (place == null) {
            result.error = ReverseGeoCodeResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
            result.addressDetail.province = place.province;
            result.addressDetail.city = place.city;
            result.addressDetail.district = place.district;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }
}
