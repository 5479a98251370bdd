/*
 * Holds one news article's title, release time and HTML body, read through getters only.
 */
package com.jalrelia.kmyjexamapp.bean;

public class NewsDetailInfo {
    private String title;
    private String releaseTime;
    /**
     * The article as HTML.
     */
    private String news;

    public String getTitle() {
        return title;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getNews() {
        return news;
    }
}
