package com.jalrelia.kmyjexamapp.bean;

/**
 * Sent as Gson JSON, so the field names are the keys the server reads.
 */
public class LoginInfo {
    private String studentNo;
    private String name;
    private String password;
    private String email;
    private String passcode;

    public void setStudentNo(String studentNo) {
        this.studentNo = studentNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }
}
