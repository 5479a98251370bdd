/*
 * Signs a student in and opens the main screen. onCreate fills the account field from the "config"
 * preferences and logs in at once with the saved pair, unless the intent carries "logout" true or
 * no earlier login succeeded. login checks both fields, shows a loading dialog and posts a form to
 * the server's WebLogin.action with OkHttp. The callback runs on a background thread, so it only
 * saves data and sends a message; the handler then acts on the main thread. loadDialog is shared
 * between the two: login sets it and the handler dismisses it.
 */
package com.jalrelia.kmyjexamapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;

/**
 * 登录界面：应用入口。登录成功后保存账号、密码、登录状态和会话令牌，进入 MainActivity。
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    // 设置登录信息的请求码；SetLoginInfoActivity 成功时回传结果码 48
    private static final int REQUEST_SET_LOGIN_INFO = 1;

    /**
     * Set to this activity in onCreate, before any login; the toasts, dialogs, preferences and
     * intents below all use it.
     */
    public Context context;
    private EditText etAccount;
    private EditText etPassword;
    private Button btnLogin;
    private TextView tvFindPwd;
    private TextView tvFirstLogin;

    /**
     * Set by each login call that passes the field checks. The handler dismisses it, so every
     * message it handles assumes a login call created it first.
     */
    private AlertDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must be set before the auto login below, since login reads context for its toasts and
        // preferences.
        context = this;
        initView();

        // 填入上次登录的账号
        etAccount.setText(SPUtil.getInstance(context).getString("acount", ""));

        // 未退出登录且上次登录成功时，用保存的账号密码直接登录
        if (!getIntent().getBooleanExtra("logout", false)
                && SPUtil.getInstance(context).getBoolean("isLoginSuccess", false)) {
            // Uses the pair that the last successful reply saved. If the saved password is empty,
            // login only shows the "请输入密码" toast and no request is sent.
            login(SPUtil.getInstance(context).getString("acount", ""),
                    SPUtil.getInstance(context).getString("password", ""));
        }
    }

    private void initView() {
        etAccount = findViewById(R.id.et_login_account);
        etPassword = findViewById(R.id.et_login_password);
        btnLogin = findViewById(R.id.btn_login);
        tvFindPwd = findViewById(R.id.tv_login_find_pwd);
        tvFirstLogin = findViewById(R.id.tv_login_first);

        btnLogin.setOnClickListener(this);
        tvFindPwd.setOnClickListener(this);
        tvFirstLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compares view identity against the three views that initView registered.
        if (v == btnLogin) {
            login(etAccount.getText().toString(), etPassword.getText().toString());
        } else if (v == tvFindPwd) {
            Intent intent = new Intent(context, FindPwdActivity.class);
            // FindPwdActivity gets the field text under "acount", the same spelling as the
            // preference key; SetLoginInfoActivity below gets it under "account".
            intent.putExtra("acount", etAccount.getText().toString());
            startActivity(intent);
        } else if (v == tvFirstLogin) {
            Intent intent = new Intent(context, SetLoginInfoActivity.class);
            intent.putExtra("account", etAccount.getText().toString());
            // The reply arrives in onActivityResult under REQUEST_SET_LOGIN_INFO.
            startActivityForResult(intent, REQUEST_SET_LOGIN_INFO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录信息设置成功：填入该账号，用新设置的密码登录
        if (requestCode == REQUEST_SET_LOGIN_INFO && resultCode == 48) {
            // Without data the account field keeps its text, but the password is still cleared
            // below.
            if (data != null) {
                etAccount.setText(data.getStringExtra("account"));
            }
            etPassword.setText("");
            ToastUtil.toastLong(context, "登录信息设置成功，请用新密码登录！");
        }
    }

    // 登录
    private void login(final String account, final String password) {
        // TextUtils.isEmpty is true for both null and "". These checks return before the dialog is
        // created, so no dialog is left waiting for a message.
        if (TextUtils.isEmpty(account)) {
            ToastUtil.toastLong(context, "请输入学号！");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.toastLong(context, "请输入密码！");
            return;
        }

        // If the package lookup fails, ver stays "" and the request is still sent.
        String ver = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        loadDialog = MainUtil.showLoadingAlertDialog(context, "登录中...");

        // WebRoot ends in "/", so the action name is appended directly.
        String url = String.format("%sWebLogin.action", OkHttpUtil.WebRoot);
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("verb", "get")
                .add("target", "login")
                .add("account", account)
                .add("password", password)
                .add("ver", ver);
        Request request = OkHttpUtil.createPost(url, builder.build());
        // enqueue runs the callbacks off the main thread, where views and dialogs can't be
        // touched; the handler carries the outcome back.
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "登录失败", e);
                // No obj is set here, so the handler shows the network message.
                handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // An empty body makes Gson return null. The NullPointerException from
                    // isSuccess then lands in the catch below, like malformed JSON does.
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    // 2: 登录成功；1: 登录失败，obj 为服务器返回的原因
                    Message msg = new Message();
                    if (result.isSuccess()) {
                        SPUtil sp = SPUtil.getInstance(context);
                        // Credentials are saved only on success, so the auto login in onCreate
                        // always replays the last pair the server accepted.
                        sp.saveData("acount", account);
                        sp.saveData("password", password);
                        sp.saveData("isLoginSuccess", true);
                        // getParams is never null. A reply without "token" leaves any token saved
                        // earlier in place.
                        if (result.getParams().containsKey("token")) {
                            sp.saveData("session.token", result.getParams().get("token"));
                        }
                        msg.what = DataUtil.HTTP_SUCCESS;
                    } else {
                        msg.what = DataUtil.HTTP_FAILED;
                        // A null or empty server message makes the handler fall back to the
                        // network text.
                        msg.obj = result.getMessage();
                    }
                    handler.sendMessage(msg);
                } catch (Exception ex) {
                    // Parse and I/O errors are reported like a network failure, with no obj.
                    ex.printStackTrace();
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });
    }

    // 1: 登录失败；2: 登录成功
    private Handler handler = new Handler() {
        // Runs on the main looper, because the Handler is created while the activity is
        // constructed on the main thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataUtil.HTTP_SUCCESS:
                    loadDialog.dismiss();
                    startActivity(new Intent(context, MainActivity.class));
                    // finish removes this screen from the back stack, so Back from MainActivity
                    // does not return to the login form.
                    finish();
                    break;
                case DataUtil.HTTP_FAILED:
                    loadDialog.dismiss();
                    // Casting a missing obj gives null, which isEmpty treats like "".
                    if (TextUtils.isEmpty((String) msg.obj))
                        MainUtil.showAlertDialog(context, "温馨提示", "登录失败，请检查网络！");
                    else
                        MainUtil.showAlertDialog(context, "温馨提示", (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages still queued when the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
