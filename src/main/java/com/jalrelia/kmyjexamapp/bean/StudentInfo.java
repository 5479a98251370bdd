/*
 * Holds a student's number and name behind getters, plus a public certificationPassed flag that is
 * read and set directly.
 */
package com.jalrelia.kmyjexamapp.bean;

public class StudentInfo {
    private String studentNo;
    private String name;
    public boolean certificationPassed;

    public String getStudentNo() {
        return studentNo;
    }

    public String getName() {
        return name;
    }
}
