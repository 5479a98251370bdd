/*
 * Lets the user set up login details: the account comes pre-filled from the launching intent, an
 * email passcode can be requested, and the full form is then submitted. Both actions POST a form
 * to WebLogin.action under OkHttpUtil.WebRoot with verb "put", telling the server which action is
 * meant only by the "target" field. The passcode request reports back through runOnUiThread
 * dialogs, while the final submission sends Messages to the handler field. The handler closes the
 * loading dialog opened before the request and, on success, returns result code 48 and finishes.
 * The click handlers read the EditText fields, so initView must have run in onCreate first.
 */
package com.jalrelia.kmyjexamapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.LoginInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetLoginInfoActivity extends BaseSettingActivity {

    private EditText etAccount;
    private EditText etName;
    private EditText etPwd;
    private EditText etPwdConfirm;
    private EditText etEmail;
    private EditText etPassCode;

    private AlertDialog loadDialog;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_first_login, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置登录信息");
        initView();
    }

    // 初始化页面
    private void initView() {
        etAccount = findViewById(R.id.et_first_login_account);
        etName = findViewById(R.id.et_first_login_name);
        etPwd = findViewById(R.id.et_first_login_password);
        etPwdConfirm = findViewById(R.id.et_first_login_password_confirm);
        etEmail = findViewById(R.id.et_first_login_email);
        etPassCode = findViewById(R.id.etPassCode);
        // Only the account is pre-filled from the "account" extra; every other field starts with
        // whatever the layout provides.
        etAccount.setText(getIntent().getStringExtra("account"));
    }

    // 发送邮箱验证码
    public void passCodeVerification(View v) {
        // Only the account and the email are checked here, because the passcode request sends
        // nothing else; for example, an account of "123" stops at the length check below.
        if(TextUtils.isEmpty(etAccount.getText().toString())) {
            ToastUtil.toastLong(context, "请输入学号！");
            return ;
        }
        if(etAccount.getText().toString().length() < 4) {
            ToastUtil.toastLong(context, "学号长度错误！");
            return ;
        }

        if(TextUtils.isEmpty(etEmail.getText().toString())) {
            ToastUtil.toastLong(context, "请填写邮箱！");
            return ;
        }
        Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher m = pattern.matcher(etEmail.getText().toString().trim());
        if (!m.matches()) {
            ToastUtil.toastLong(context, "邮箱地址不合法！");
            return ;
        }

        String url = String.format("%sWebLogin.action", OkHttpUtil.WebRoot);
        // The email is sent trimmed, matching what was validated, while the account is sent
        // exactly as typed.
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("verb", "put")
                .add("target", "sendPasscode")
                .add("account", etAccount.getText().toString())
                .add("email", etEmail.getText().toString().trim());
        final Request request = new Request.Builder().url(url).post(builder.build()).build();
        // OkHttp runs these callbacks on a background thread, so every toast and dialog is posted
        // back with runOnUiThread.
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // If the body cannot be read or parsed, or the result is null, the error is logged
                // and a failure dialog appears.
                try {
                    String json = response.body().string();
                    // result is final so the Runnables below can capture it; a null result throws
                    // inside this try and ends in the generic failure dialog.
                    final Result result = GsonUtil.getInstance().fromJson(json, Result.class);

                    if(result.isSuccess())
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainUtil.showAlertDialog(context, "温馨提示", "验证码发送请求成功,请进入邮箱查看");
                            }
                        });
                    else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainUtil.showAlertDialog(context, "错误", "验证码发送失败，原因：" + result.getMessage());
                            }
                        });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainUtil.showAlertDialog(context, "错误", "验证码发送失败");
                        }
                    });
                }
            }
        });
    }

    // 确定设置登录信息
    public void confirmSetLoginInfo(View v){
        // checkSetLoginInfo shows a toast for the first field that fails and returns false, so no
        // request or dialog is started.
        if (!checkSetLoginInfo()) return;

        // The dialog is kept in a field so the handler can dismiss it on either outcome.
        loadDialog = MainUtil.showLoadingAlertDialog(context, "设置中...");

        // 封装 POST 请求所需信息
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setStudentNo(etAccount.getText().toString());
        loginInfo.setName(etName.getText().toString());
        loginInfo.setPassword(etPwd.getText().toString());
        loginInfo.setEmail(etEmail.getText().toString().trim());
        loginInfo.setPasscode(etPassCode.getText().toString());

        String url = String.format("%sWebLogin.action", OkHttpUtil.WebRoot);
        FormEncodingBuilder builder = new FormEncodingBuilder()
                .add("verb", "put")
                .add("target", "loginInfo")
                .add("loginInfo", GsonUtil.getInstance().toJson(loginInfo));
        final Request request = new Request.Builder().url(url).post(builder.build()).build();
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // No msg.obj is set, so the handler falls back to its generic email-related
                // message.
                handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    // On failure the server's message goes in msg.obj, which the handler shows in
                    // place of the generic text.
                    Message msg = new Message();
                    if(result.isSuccess())
                        msg.what = DataUtil.HTTP_SUCCESS;
                    else {
                        msg.what = DataUtil.HTTP_FAILED;
                        msg.obj = result.getMessage();
                    }
                    handler.sendMessage(msg);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // Read or parse errors and a null result land here and are reported like a
                    // network failure, with no message text.
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });
    }

    // 1: 设置失败；2: 设置成功
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataUtil.HTTP_SUCCESS:
                    loadDialog.dismiss();
                    // The launching intent is handed back with result code 48, so the caller gets
                    // its own extras back.
                    setResult(48, getIntent());
                    finish();
                    break;
                case DataUtil.HTTP_FAILED:
                    loadDialog.dismiss();
                    // TextUtils.isEmpty also covers a null obj, which is what sendEmptyMessage
                    // produces.
                    if(TextUtils.isEmpty((String)msg.obj))
                        MainUtil.showAlertDialog(context, "温馨提示", "设置登录信息失败，请检查邮箱是否有问题！");
                    else
                        MainUtil.showAlertDialog(context, "温馨提示", (String)msg.obj);
                    break;
            }
        }
    };

    // 判断用户输入内容是否完整
    private boolean checkSetLoginInfo() {
        // Checks run in form order and stop at the first failure: for example, password "abc"
        // fails the 4-character minimum, and "abcd" against a confirmation of "abce" fails the
        // equality check.
        if (TextUtils.isEmpty(etAccount.getText().toString())) {
            ToastUtil.toastLong(context, "请输入学号！");
            return false;
        }
        if(etAccount.getText().toString().length() < 4) {
            ToastUtil.toastLong(context, "学号长度错误！");
            return false;
        }
        if (TextUtils.isEmpty(etName.getText().toString())) {
            ToastUtil.toastLong(context, "请填写姓名！");
            return false;
        }

        if (TextUtils.isEmpty(etPwd.getText().toString())) {
            ToastUtil.toastLong(context, "请输入密码！");
            return false;
        }
        if (etPwd.getText().toString().length() < 4) {
            ToastUtil.toastLong(context, "密码最短为 4 个字符！");
            return false;
        }
        if (TextUtils.isEmpty(etPwdConfirm.getText().toString())) {
            ToastUtil.toastLong(context, "请再次输入密码！");
            return false;
        }
        if (!etPwd.getText().toString().equals(etPwdConfirm.getText().toString())) {
            ToastUtil.toastLong(context, "密码不一致！");
            return false;
        }
        if(TextUtils.isEmpty(etEmail.getText().toString())) {
            ToastUtil.toastLong(context, "请填写邮箱！");
            return false;
        }
        if(TextUtils.isEmpty(etPassCode.getText().toString())) {
            ToastUtil.toastLong(context, "请填写邮箱验证码！");
            return false;
        }
        // Same pattern and trimming as in passCodeVerification; the two checks must change
        // together to keep accepting the same emails.
        Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher m = pattern.matcher(etEmail.getText().toString().trim());
        if (!m.matches()) {
            ToastUtil.toastLong(context, "邮箱地址不合法！");
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so a response handled after destroy cannot dismiss the dialog or
        // finish the activity.
        handler.removeCallbacksAndMessages(null);
    }
}
