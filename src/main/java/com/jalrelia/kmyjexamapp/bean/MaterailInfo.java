package com.jalrelia.kmyjexamapp.bean;

public class MaterailInfo {
    /**
     * JSON text of a list of MaterailContent.
     */
    private String content;

    public String getContent() {
        return content;
    }
}
