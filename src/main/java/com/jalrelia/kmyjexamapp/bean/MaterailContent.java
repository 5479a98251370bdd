package com.jalrelia.kmyjexamapp.bean;

public class MaterailContent {
    private String name;
    /**
     * Joined to OkHttpUtil.UploadDir to give the file's URL.
     */
    private String path;
    private String type;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }
}
