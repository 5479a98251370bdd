/*
 * Maps a file name to a MIME type by its extension, using a fixed table filled once in the static
 * initialiser, with "*" as the fallback entry.
 */
package com.jalrelia.kmyjexamapp.bean;

import java.util.HashMap;
import java.util.Map;

public class MimeType {

    private static Map<String, String> knownMimes;

    static {
        knownMimes = new HashMap<String, String>();
        knownMimes.put(".png", "image/png");
        knownMimes.put(".jpeg", "image/jpeg");
        knownMimes.put(".jpg", "image/jpeg");
        knownMimes.put(".gif", "image/gif");
        knownMimes.put("*", "application/octet-stream");
    }

    public static String getMimeTypeFromFilename(String fname) {
        // The extension runs from the last dot and is lower-cased, so "Photo.JPG" gives ".jpg" and
        // "image/jpeg". With no dot the whole name is used, so "README" misses and falls back;
        // fname must not be null.
        int lastdot = fname.indexOf(".") == -1 ? 0 : fname.lastIndexOf(".");
        String extension = fname.substring(lastdot).toLowerCase();
        if (knownMimes.containsKey(extension)) {
            return knownMimes.get(extension);
        }
        return knownMimes.get("*");
    }
}
