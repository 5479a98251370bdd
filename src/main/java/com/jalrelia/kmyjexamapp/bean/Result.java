package com.jalrelia.kmyjexamapp.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * The envelope of every server reply. Every params value is a string; lists and objects arrive as
 * JSON text that callers parse again. params is never null: a reply without it gives an empty map.
 */
public class Result {
    private boolean success;
    private String message;
    private Map<String, String> params = new HashMap<>();

    public Result() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    /**
     * The param as an int, or defaultValue when the reply has no such param.
     */
    public int paramsAsInt(String key, int defaultValue) {
        String value = getParams().get(key);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }
}
