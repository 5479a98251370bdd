package com.jalrelia.kmyjexamapp.bean;

/**
 * Parsed from the text of the class QR code.
 */
public class ClassSignInToken {
    private String token;
    private String teacherId;

    public String getToken() {
        return token;
    }

    public String getTeacherId() {
        return teacherId;
    }
}
