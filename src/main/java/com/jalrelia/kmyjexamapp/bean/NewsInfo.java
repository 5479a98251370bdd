package com.jalrelia.kmyjexamapp.bean;

/**
 * One row of the news list. id is an int because the detail screen reads it with getIntExtra.
 */
public class NewsInfo {
    private int id;
    private String title;
    private String releaseTime;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getReleaseTime() {
        return releaseTime;
    }
}
