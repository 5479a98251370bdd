/*
 * Sets up crash reporting, push registration and a re-login on each return from the background.
 * Lifecycle callbacks count started activities; when the count falls to zero the app is marked as
 * in the background, and the next start calls back2App, which logs in again if an earlier login
 * succeeded. That login posts the app version and the saved device token through OkHttp. Success
 * stores the student number. A rejection shows a session-expired toast through the handler, and
 * any failure clears the saved login flag and restarts at LoginActivity in a fresh task.
 */
package com.jalrelia.kmyjexamapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tencent.bugly.crashreport.CrashReport;
import com.jalrelia.kmyjexamapp.bean.DebugInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GlobalData;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.util.List;

public class ExamApplication extends Application {

    public static final String TAG = "com.jalrelia.kmyjexamapp";
    public static final String TAG4LOG = "KMMC";
    public static final String BROADCAST_MESSAGE = "broad.cast.message";
    public static final String MI_APP_ID = "YOUR_MI_APP_ID";
    public static final String MI_APP_KEY = "YOUR_MI_APP_KEY";

    /**
     * Message code that handleMessage checks before showing the session-expired toast.
     */
    private final int RELOGIN_MESSAGE = 2090;
    private int appCount = 0;//appCount：app前后台切换原理
    private boolean isRunInBackground = false;
    private String downloadUrl;
    private String updateVersion;

    public ExamApplication() {
        instance = this;
    }

    public static ExamApplication getInstance() {
        return instance;
    }

    private static ExamApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        initBackgroundCallBack();
        configBugly();
        configMiPush();
    }

    /**
     * 为手机集成小米推送
     */
    private void configMiPush() {
        DebugInfo.getInstance().addMessage("init mi push");
        // Application.onCreate runs in every process of the app, so push registration happens only
        // in the main process; the DebugInfo messages record which path was taken.
        if (shouldInit()) {
            DebugInfo.getInstance().addMessage("config mi push");
            MiPushClient.registerPush(this, MI_APP_ID, MI_APP_KEY);
        }else{
            DebugInfo.getInstance().addMessage("config mi push failed");
        }
    }

    /**
     * Finds this process among the running ones by pid and accepts it only if its name equals the
     * application's main processName; a process started under its own process name, or no matching
     * entry, gives false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化Bugly
     */
    private void configBugly() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private void initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Same start/stop count as in BaseApplication: switching between activities keeps
                // it above zero, while Home brings it to 0.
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
        // Cleared before the check, so one return from the background starts at most one login.
        isRunInBackground = false;
        if (SPUtil.getInstance(getApplicationContext()).getBoolean("isLoginSuccess", false)) {
            login();
        }
    }

    private void login() {
        Log.d(TAG4LOG, "正在登录。。。Long Live The King!!!");
        String URL = String.format("%sWebLogin.action", OkHttpUtil.WebRoot);
        PackageInfo packageInfo = null;
        try {
            // Only versionName is read; GET_SIGNATURES just adds signature data to the result.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG4LOG, "获取包信息有误：" + e.getMessage(), e);
        }
        // Unlike BaseApplication.login, this form sends no account or password, only the version
        // and the device token saved under device.token, empty when none is stored.
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("verb", "get") //指定调用方法
                .add("target", "longLiveTheKing") //指定调用web层类
                .add("ver", packageInfo.versionName)
                .add("deviceToken", SPUtil.getInstance(this).getString("device.token", ""));
        Request request = new Request.Builder().url(URL).post(builder.build()).build();
        //new call
        Call call = OkHttpUtil.getClient(this).newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "登录失败", e);
                // Clearing isLoginSuccess stops back2App from retrying until a new login saves the
                // flag again.
                SPUtil.getInstance(getApplicationContext()).saveData("isLoginSuccess", false);
                Intent intent = new Intent(ExamApplication.this, LoginActivity.class);
                // CLEAR_TASK, which needs NEW_TASK alongside it, drops the existing back stack so
                // the login screen is the only one left.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String responseStr = response.body().string();
                    Log.e(TAG, responseStr);
                    Result result = GsonUtil.getInstance().fromJson(responseStr, Result.class);
                    if (result.isSuccess()) {
                        GlobalData.StudentNo = SPUtil.getInstance(ExamApplication.this).getString("acount", "");
                    } else {
                        // The callback runs on an OkHttp worker thread, so the toast is passed to
                        // handler to be shown on the main thread; handleMessage reads only what,
                        // not obj.
                        Message message = new Message();
                        message.what = RELOGIN_MESSAGE;
                        message.obj = result.getMessage();
                        handler.sendMessage(message);
                        SPUtil.getInstance(getApplicationContext()).saveData("isLoginSuccess", false);
                        Intent intent = new Intent(ExamApplication.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析后台返回失败", e);
                    // Parse errors are treated like network failures: the flag is cleared and the
                    // login screen opened.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it; this field is set
     * while the system constructs the application on the main thread, so handleMessage runs there,
     * where a Toast can be shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RELOGIN_MESSAGE) {
                Toast.makeText(getApplicationContext(),
                        "您的会话已失效，请重新登录。", Toast.LENGTH_LONG).show();
            }
        }
    };
}
