/*
 * Keeps one shared list of debug message strings in insertion order, reachable only through
 * getInstance because the constructor is private.
 */
package com.jalrelia.kmyjexamapp.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugInfo {
    private static DebugInfo instance = new DebugInfo();

    private List<String> _messages = new ArrayList<>();

    private DebugInfo() {

    }

    public List<String> getMessages() {
        // Copies into a new array first, so later addMessage calls never show up in a list already
        // returned. The result is fixed-size, so calling add or remove on it throws.
        return Arrays.asList(_messages.toArray(new String[0]));
    }

    public static DebugInfo getInstance() {
        return instance;
    }

    public void addMessage(String msg) {
        _messages.add(msg);
    }
}
