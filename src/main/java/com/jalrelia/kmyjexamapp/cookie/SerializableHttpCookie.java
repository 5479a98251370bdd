/*
 * Makes a java.net.HttpCookie storable with Java serialization, since the wrapped cookie is held
 * in transient fields. writeObject writes the cookie's attributes one by one, and readObject
 * rebuilds a fresh HttpCookie from them in the same order. getCookie hides which of the two fields
 * is in use by returning the rebuilt copy when one exists and the original otherwise.
 */
package com.jalrelia.kmyjexamapp.cookie;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class SerializableHttpCookie implements Serializable {

    private static final long serialVersionUID = 6374381323722046732L;

    /**
     * The cookie passed to the constructor; after deserialization this final transient field is
     * null, and clientCookie holds the cookie instead.
     */
    private transient final HttpCookie cookie;
    private transient HttpCookie clientCookie;

    public SerializableHttpCookie(HttpCookie cookie) {
        this.cookie = cookie;
    }

    /**
     * 获取cookie
     */
    public HttpCookie getCookie() {
        HttpCookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    /**
     * 写入cookie
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order and kinds of these writes (objects, a long for max age, an int for version,
        // two booleans) must match readObject exactly, or the fields are read back misaligned.
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    /**
     * 读取cookie
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // The name and value are read first because the HttpCookie constructor needs them; the
        // remaining reads mirror writeObject step by step.
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        clientCookie = new HttpCookie(name, value);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setCommentURL((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setMaxAge(in.readLong());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setPortlist((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
        clientCookie.setDiscard(in.readBoolean());
    }
}
