package com.jalrelia.kmyjexamapp.util;

import android.content.Context;

import com.jalrelia.kmyjexamapp.cookie.CookieUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.net.CookieManager;
import java.net.CookiePolicy;

public class OkHttpUtil {
    /**
     * The server's action folder, ending in "/"; the server root is one folder up. The default is
     * the stand-in server on this machine; the start and the tests point it at theirs.
     */
    public static String WebRoot = "http://127.0.0.1:8080/kmmc/";
    /**
     * Base URL of uploaded files; a material's path is joined to it.
     */
    public static String UploadDir = "http://127.0.0.1:8080/upload/";

    private static OkHttpClient client;
    private static CookieUtil clientCookies;

    /**
     * The one client of the app. It keeps the server's session cookie in CookieUtil, since several
     * calls send no student number and the server knows the student by the session.
     */
    public static synchronized OkHttpClient getClient(Context context) {
        CookieUtil cookies = CookieUtil.getInstance(context);
        if (client == null || clientCookies != cookies) {
            client = new OkHttpClient();
            client.setCookieHandler(new CookieManager(cookies, CookiePolicy.ACCEPT_ALL));
            clientCookies = cookies;
        }
        return client;
    }

    public static Request createRequest(String url) {
        return new Request.Builder().url(url).build();
    }

    public static Request createPost(String url, RequestBody body) {
        return new Request.Builder().url(url).post(body).build();
    }
}
