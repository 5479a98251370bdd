/*
 * Implements CookieStore for the HTTP client and gives the WebView the same session. Reads go to
 * the in-memory store. Each add or remove rewrites the whole "cookie_prefs" file, and the
 * constructor reloads it. getInstance ties one instance to the application context.
 */
package com.jalrelia.kmyjexamapp.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The cookie store behind OkHttpUtil's client. The cookies live in the platform's in-memory store
 * and are copied to SharedPreferences, through SerializableHttpCookie, after every change, so the
 * server session survives a restart of the app.
 */
public class CookieUtil implements CookieStore {
    private static final String COOKIE_PREFS = "cookie_prefs";

    private static CookieUtil instance;

    private final Context context;
    private final SharedPreferences cookiePrefs;
    private final CookieStore cookieStore = new CookieManager().getCookieStore();

    private CookieUtil(Context context) {
        this.context = context;
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        // Each value is a Base64 string written by save. With a null URI the cookie is added
        // without being tied to any URI.
        for (Object value : cookiePrefs.getAll().values()) {
            HttpCookie cookie = decodeCookie((String) value);
            // Cookies that fail to decode or have expired are skipped. They stay in the file until
            // the next save rewrites it.
            if (cookie != null && !cookie.hasExpired()) {
                cookieStore.add(null, cookie);
            }
        }
    }

    /**
     * One store per application context.
     */
    public static synchronized CookieUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a new instance, which reloads the cookies from
        // preferences.
        if (instance == null || instance.context != appContext) {
            instance = new CookieUtil(appContext);
        }
        return instance;
    }

    /**
     * Copies the session cookies for url into the WebView's cookie manager, so a server page the
     * WebView loads next is opened in the app's session.
     */
    public static void setWebViewCookie(Context context, String url) {
        android.webkit.CookieManager webViewCookies = android.webkit.CookieManager.getInstance();
        for (HttpCookie cookie : getInstance(context).get(URI.create(url))) {
            // A cookie named sid with value abc and no path becomes "sid=abc; path=/". Domain and
            // expiry are not copied.
            webViewCookies.setCookie(url, cookie.getName() + "=" + cookie.getValue()
                    + "; path=" + (cookie.getPath() == null ? "/" : cookie.getPath()));
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // synchronized keeps each store change paired with its rewrite of the preferences.
        cookieStore.add(uri, cookie);
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // Reads touch only the in-memory store; preferences are read only in the constructor.
        return cookieStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return cookieStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return cookieStore.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = cookieStore.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = cookieStore.removeAll();
        save();
        return removed;
    }

    private void save() {
        // The file is cleared first and then filled with cookie_0 to cookie_n-1. With three
        // cookies and one removed, it ends up holding cookie_0 and cookie_1, with no leftover
        // cookie_2.
        SharedPreferences.Editor editor = cookiePrefs.edit().clear();
        int i = 0;
        for (HttpCookie cookie : cookieStore.getCookies()) {
            editor.putString("cookie_" + i++, encodeCookie(cookie));
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    private String encodeCookie(HttpCookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
        } catch (IOException e) {
            return null;
        }
        // NO_WRAP keeps the value on one line, and decodeCookie decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private HttpCookie decodeCookie(String value) {
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        } catch (IOException | ClassNotFoundException e) {
            // Any read failure gives null, which the constructor skips.
            return null;
        }
    }
}
