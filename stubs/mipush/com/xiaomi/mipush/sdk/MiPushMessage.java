// Plain stand-in for the push service SDK's message (com.xiaomi.mipush.sdk), which no registry
// serves. Own code, written from the callers in this tree (pusher/AppMessageReceiver).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A pushed message. Serializable, because the app forwards it in a Bundle.
 */
public class MiPushMessage implements Serializable {

    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "title={" + title + "}";
    }
}
