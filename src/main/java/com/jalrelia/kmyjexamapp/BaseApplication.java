/*
 * Keeps a user logged in across trips to the background. Lifecycle callbacks count activities that
 * are started but not yet stopped. When the count falls to zero the app is marked as in the
 * background, and the next activity start calls back2App, which logs in again with the stored
 * account and password if an earlier login succeeded. The login posts a form through OkHttp
 * asynchronously: success records the student number in GlobalData, while a network failure, a
 * rejected login or an unparsable reply opens LoginActivity.
 */
package com.jalrelia.kmyjexamapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GlobalData;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;

import java.io.IOException;

/**
 * 应用基类
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    private int appCount = 0;//appCount：app前后台切换原理
    /**
     * Set when appCount reaches zero and cleared in back2App, so each return from the background
     * triggers at most one login attempt.
     */
    private boolean isRunInBackground = false;
    private String downloadUrl;
    private String updateVersion;
    private PackageInfo packageInfo;

    public BaseApplication() {
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        initBackgroundCallBack();
    }

    private void initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counting on start and stop keeps in-app navigation from looking like
                // backgrounding: going from A to B, B starts (count 2) before A stops (count 1),
                // while pressing Home stops A with nothing started, leaving 0.
                appCount++;
                if (isRunInBackground) {
                    Log.i(TAG, "返回app登录");
                    back2App();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                if (appCount == 0) {
                    isRunInBackground = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void back2App() {
        // Cleared first so later activity starts in the same foreground session do not repeat the
        // login; the login runs only when the saved isLoginSuccess flag is true.
        isRunInBackground = false;
        if (SPUtil.getInstance(getApplicationContext()).getBoolean("isLoginSuccess", false)) {
            login();
        }
    }

    private void login() {
        String URL = String.format("%sWebLogin.action", OkHttpUtil.WebRoot);
        try {
            packageInfo = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // verb and target choose the server handler; the credentials come from the saved keys
        // acount and password, empty when absent, and ver carries the installed versionName.
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("verb", "get") //指定调用方法
                .add("target", "login") //指定调用web层类
                .add("account", SPUtil.getInstance(this).getString("acount", ""))
                .add("password", SPUtil.getInstance(this).getString("password", ""))
                .add("ver", packageInfo.versionName);
        Request request = new Request.Builder().url(URL).post(builder.build()).build();
        //new call
        Call call = OkHttpUtil.getClient(this).newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "登录失败", e);
                // Starting an activity from the application context, which is not an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String responseStr = response.body().string();
                    Log.e(TAG, responseStr);
                    Result result = GsonUtil.getInstance().fromJson(responseStr, Result.class);
                    if (result.isSuccess()) {
                        // On success only the student number is refreshed from the saved account;
                        // no other state changes.
                        GlobalData.StudentNo = SPUtil.getInstance(BaseApplication.this).getString("acount", "");
                    } else {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析后台返回失败", e);
                    // Any parse error, including a reply that does not map to Result, falls
                    // through to onFailure, so the user is sent to the login screen as for a
                    // network error.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }
}
