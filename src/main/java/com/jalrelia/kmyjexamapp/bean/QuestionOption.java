/*
 * Holds the text of up to five answer options, one private string per letter from A to E. Each is
 * read and written through its own getter and setter, and unset options stay null.
 */
package com.jalrelia.kmyjexamapp.bean;

public class QuestionOption {
    private String A;
    private String B;
    private String C;
    private String D;
    private String E;

    public String getA() {
        return A;
    }

    public void setA(String a) {
        A = a;
    }

    public String getB() {
        return B;
    }

    public void setB(String b) {
        B = b;
    }

    public String getC() {
        return C;
    }

    public void setC(String c) {
        C = c;
    }

    public String getD() {
        return D;
    }

    public void setD(String d) {
        D = d;
    }

    public String getE() {
        return E;
    }

    public void setE(String e) {
        E = e;
    }
}
