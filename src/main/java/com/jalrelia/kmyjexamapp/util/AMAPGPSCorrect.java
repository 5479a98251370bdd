/*
 * Shifts a latitude/longitude pair by an offset taken from fixed polynomial-and-sine formulas, and
 * writes the result into `pos[0]` (lat) and `pos[1]` (lng). Points outside a fixed bounding box
 * are copied unchanged. The two helper formulas give raw offsets from the point's distance to (35,
 * 105). transform then turns them into degrees by dividing by the ellipsoid's meridian radius for
 * latitude and its parallel radius for longitude.
 */
package com.jalrelia.kmyjexamapp.util;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class AMAPGPSCorrect {

    private static final double PI = 3.14159265358979324;
    private static final double SEMI_MAJOR_AXIS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    /**
     * The caller must pass an array of at least two elements; nothing is returned.
     */
    public static void transform (double lat, double lng,double[] pos) {
        if (outOfChina(lat, lng)) {
            pos[0]=lat;
            pos[1]=lng;
            return;
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLon(lng - 105.0, lat - 35.0);

        // `magic` becomes 1 − e²·sin²(lat); at the equator it is 1, so both radii reduce to the
        // plain semi-major axis.
        double radLat = lat / 180.0 * PI;
        double magic = sin(radLat);
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic;
        double sqrtMagic = sqrt(magic);
        // The raw offset is divided by the meridian radius a(1−e²)/magic^1.5 converted per degree
        // (×π/180), which turns it into degrees of latitude.
        dLat = (dLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * PI);
        // Uses the prime-vertical radius a/√magic scaled by cos(lat), the radius of the parallel,
        // so the longitude shift grows toward higher latitudes.
        dLng = (dLng * 180.0) / (SEMI_MAJOR_AXIS /sqrtMagic * cos(radLat) * PI);

        pos[0]=lat + dLat;
        pos[1]=lng + dLng;
    }

    /**
     * x is longitude minus 105 and y is latitude minus 35; the raw offset is a polynomial plus
     * sine terms in those values.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Box test on latitude 0.8293–55.8271 and longitude 72.004–137.8347; edge values count as
     * inside.
     */
    private static boolean outOfChina(double lat, double lon) {
        return (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271);
    }
}
