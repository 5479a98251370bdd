/*
 * Holds one course preview: its id, chapter, course id, HTML content and preview count. The fields
 * are read through getters and have no setters here.
 */
package com.jalrelia.kmyjexamapp.bean;

public class CoursePreviewInfo {
    private int id;
    private int chapter;
    private int courseId;
    /**
     * The preview page as HTML.
     */
    private String content;
    private int previewCount;

    public int getId() {
        return id;
    }

    public int getChapter() {
        return chapter;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getContent() {
        return content;
    }

    public int getPreviewCount() {
        return previewCount;
    }
}
