/*
 * Holds a longitude and latitude as public fields; toLatLng passes them latitude first to LatLng.
 */
package com.jalrelia.kmyjexamapp.bean;

import com.amap.api.maps2d.model.LatLng;

public class AMapDumbLngLat {
    public double lng;
    public double lat;


    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }
}
