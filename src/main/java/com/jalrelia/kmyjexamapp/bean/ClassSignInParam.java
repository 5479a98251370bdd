package com.jalrelia.kmyjexamapp.bean;

import java.io.Serializable;

/**
 * Sent as Gson JSON in the form field "vo"; Serializable because it travels as an extra to the
 * geofence screen and back.
 */
public class ClassSignInParam implements Serializable {
    private String token;
    private String teacherId;
    public String deviceToken;
    public String ibeaconToken;
    private String[] lngLatSet;

    public void setToken(String token) {
        this.token = token;
    }

    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    public String[] getLngLatSet() {
        return lngLatSet;
    }

    public void setLngLatSet(String[] lngLatSet) {
        this.lngLatSet = lngLatSet;
    }
}
