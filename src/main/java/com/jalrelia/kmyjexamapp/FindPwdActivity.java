/*
 * Runs the forgotten-password screen, which takes a student number and an email address and asks
 * the server to mail a new random password. Each request is sent asynchronously with OkHttp, and
 * its callback reports back by posting a message code to `handler`, which runs on the main thread
 * and picks the dialog to show. If the server says no email is on file, a second dialog can send a
 * request asking an administrator to reset the password. `getEmail` separately fetches a hint for
 * the email field from the server, using the number in the account field.
 */
package com.jalrelia.kmyjexamapp;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.bean.StudentInfo;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * description  找回密码
 */
public class FindPwdActivity extends BaseSettingActivity {

    private EditText etAccount;
    private TextInputEditText etEmail;
    private TextInputLayout textInputLayout;
    private StudentInfo studentInfo;

    /**
     * Set by `submit` and read again later by `showResetPasswordAssistDialog`, so the assist
     * request reuses the values from the last validated submit.
     */
    private String studentNo;
    private String email;
    /**
     * Created in `submit` just before the reset request and dismissed in `handleMessage`, which is
     * why the handler needs `submit` to have run first.
     */
    private AlertDialog loadDialog;
    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_find_password,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: `initView` binds the fields that `initData` fills, and `initData`
        // must put the account number in before `getEmail` runs, or `getEmail` would find it empty
        // and only set the default hint.
        super.onCreate(savedInstanceState);
        setTitle("找回密码");
        initView();
        initData();
        getEmail();
    }

    private void initView() {
        textInputLayout = findViewById(R.id.textInputLayout);
        etAccount = findViewById(R.id.et_find_pwd_acount);
        etEmail = findViewById(R.id.et_find_pwd_email);
        // The hint is fetched again each time the email field gains focus, so a student number
        // typed or changed after the screen opened is also looked up.
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    getEmail();
                }
            }
        });
    }

    private void initData() {
        // A missing extra gives null, which the EditText shows as empty text.
        etAccount.setText(getIntent().getStringExtra("acount"));
    }


    /**
     * Built with the no-argument constructor during activity construction, so it is bound to the
     * main looper. That lets the OkHttp callbacks, which run on background threads, update the UI
     * through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading dialog is closed only while the activity is still alive.
            if (!FindPwdActivity.this.isFinishing()) {
                loadDialog.dismiss();
            }
            if (msg.what == DataUtil.HTTP_SUCCESS) {
                showSuccessDialog();
                return;
            }
            if (msg.what == DataUtil.EMAIL_UNSET) {
                // The message text that the callback attaches is not used here, because the dialog
                // builds its own text from `email`.
                showResetPasswordAssistDialog();
                return;
            }
            if (msg.what == DataUtil.REQUESTE_ADMIN_ASSIST_SENT) {
                MainUtil.showAlertDialog(context, "温馨提示", "请求已发出，请注意查收邮件。");
                return;
            }
            if (msg.what == DataUtil.HTTP_FAILED) {
                // Messages sent with `sendEmptyMessage` carry a null `obj`, so they fall through
                // to the generic mail-send failure text.
                if (TextUtils.isEmpty((String)msg.obj)) {
                    MainUtil.showAlertDialog(context, "温馨提示", "发送邮件失败！");
                } else {
                    MainUtil.showAlertDialog(context, "温馨提示", (String) msg.obj);
                }
                return;
            }
        }
    };
    /**
     * Click handler for the submit button. It checks inputs in this order: a non-empty student
     * number, a non-empty trimmed email, then the email pattern. Each failure shows a toast and
     * returns before any dialog or request is created.
     */
    public void submit(View view){
        studentNo = etAccount.getText().toString();
        if (TextUtils.isEmpty(studentNo)) {
            ToastUtil.toastLong(FindPwdActivity.this, "请输入学号！");
            return;
        }

        email = etEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            ToastUtil.toastLong(FindPwdActivity.this, "请输入注册时填写的邮箱！");
            return;
        }

        String mailString = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\."
                + ")|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(mailString);
        Matcher m = p.matcher(etEmail.getText().toString().trim());
        boolean isEmailValid = m.matches();
        if (!isEmailValid) {
            ToastUtil.toastLong(context, "邮箱地址不合法！");
            return;
        }

        loadDialog = MainUtil.showLoadingAlertDialog(context, "提交中...");

        // Account and email are formatted straight into the query string. With account "2019001"
        // the URL ends in "WebLogin.action?verb=put&target=resetPasswd&account=2019001&emailBox="
        // followed by the email.
        String url = String.format("%sWebLogin.action?verb=put&target=resetPasswd&account=%s&emailBox=%s", OkHttpUtil.WebRoot,studentNo,email);
        Request request = new Request.Builder()
                .url(url).build();
        Call call = OkHttpUtil.getClient(FindPwdActivity.this).newCall(request);
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Message msg = new Message();
                msg.what = DataUtil.HTTP_FAILED;
                // The exception text becomes the dialog message. A null message falls back to the
                // generic failure text.
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String body = response.body().string();
                    // An empty or malformed body makes `fromJson` throw or return null. Either way
                    // the catch below sends a bare HTTP_FAILED.
                    com.jalrelia.kmyjexamapp.bean.Result result = GsonUtil.getInstance().fromJson(body, com.jalrelia.kmyjexamapp.bean.Result.class);
                    if (result.isSuccess()) {
                        handler.sendEmptyMessage(DataUtil.HTTP_SUCCESS);
                    } else {
                        // A failed result is split on whether its params contain the key
                        // "emailUnset". Only that case offers the administrator-assist dialog; any
                        // other failure shows the server's message.
                        if (result.getParams().containsKey("emailUnset")) {   //这个账号还没设置邮箱
                            Message msg = new Message();
                            msg.what = DataUtil.EMAIL_UNSET;
                            msg.obj = result.getMessage();
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = DataUtil.HTTP_FAILED;
                            msg.obj = result.getMessage();
                            handler.sendMessage(msg);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must press the button, and that closes this
     * screen.
     */
    private void showSuccessDialog() {
        Builder builder = new Builder(FindPwdActivity.this);
        builder.setCancelable(false);
        builder.setTitle("温馨提示");
        builder.setMessage("新的随机密码已经发送到您的邮箱，请查收邮件，如未找到相关邮件，则该邮件可能被拦截，请到垃圾邮件中查找");
        builder.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }
    /**
     * Asks whether to send an administrator reset request for the student number and email from
     * the last `submit`, and shows the address the reset will be sent to.
     */
    private void showResetPasswordAssistDialog() {
        Builder builder = new Builder(FindPwdActivity.this);
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("该账号尚未登记有效的邮件，是否请求管理员重置口令？重置口令将发送到：" + email);

        // A null listener makes the neutral button just close the dialog, and nothing is sent.
        builder.setNeutralButton("取消", null);
        builder.setPositiveButton("确定", new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "verb" and "target" appear both in the query string and in the form body below.
                String url = String.format("%sWebLogin.action?verb=put&target=requestResetPasswd", OkHttpUtil.WebRoot);
                FormEncodingBuilder formBulder = new FormEncodingBuilder();
                formBulder
                        .add("verb","put")
                        .add("target","requestResetPasswd")
                        .add("studentNo",studentNo)
                        .add("email",email)
                        .add("deviceToken",SPUtil.getInstance(FindPwdActivity.this).getString("device.token", ""));
                Request request = new Request.Builder()
                        .url(url).post(formBulder.build()).build();
                Call call = OkHttpUtil.getClient(getApplicationContext()).newCall(request);
                call.enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // Sent with no text, so the handler shows the generic failure message.
                        handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            String body = response.body().string();
                            com.jalrelia.kmyjexamapp.bean.Result result = GsonUtil.getInstance().fromJson(body, com.jalrelia.kmyjexamapp.bean.Result.class);
                            if (result.isSuccess()) {
                                // Shows a notice that the request went out and that the user
                                // should watch their email.
                                handler.sendEmptyMessage(DataUtil.REQUESTE_ADMIN_ASSIST_SENT);
                            } else {
                                Message msg = new Message();
                                msg.what = DataUtil.HTTP_FAILED;
                                msg.obj = result.getMessage();
                                handler.sendMessage(msg);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                        }
                    }
                });
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Removing every pending message and runnable stops queued dialogs or hint updates from
        // running against this destroyed activity after a late network reply.
        super.onDestroy();
        // 取消掉所有任务和信息
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * With an empty account field, only the default hint is set and no request is made. Otherwise
     * the number is POSTed as a form with verb "get" and target "recoverInfo", and the hint is
     * updated from the reply.
     */
    private void getEmail(){
        if (TextUtils.isEmpty(etAccount.getText().toString())) {
            textInputLayout.setHint("填写预留邮箱");
            return;
        }
        String url = String.format("%sWebLogin.action", OkHttpUtil.WebRoot);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("verb", "get")
                .add("target", "recoverInfo")
                .add("studentNo", etAccount.getText().toString());
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        com.squareup.okhttp.Call call = OkHttpUtil.getClient(getApplicationContext()).newCall(request);
        // A network failure or an unreadable reply leaves the hint as it was.
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Log.d("UserFragment",body);

                    Result result = GsonUtil.getInstance().fromJson(body, Result.class);
                    // Worked out here and set on the main thread through handler.
                    final String hint;
                    if (result.isSuccess()) {
                        // On success the "email" param holds a JSON-encoded string, so it is
                        // decoded a second time with Gson to get the plain text.
                        String jsonEmail = result.getParams().get("email");
                        hint = GsonUtil.getInstance().fromJson(jsonEmail,String.class);
                    }else{
                        // On failure, a non-empty server message becomes the hint; otherwise the
                        // default prompt is used.
                        if(result.getMessage() != null && result.getMessage().length() > 0){
                            hint = result.getMessage().toString();

                        } else {
                            hint = "填写预留邮箱";
                        }
                    }
                    // `textInputLayout` can only be changed on the main thread, so the update is
                    // posted through `handler` and not run in this background callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textInputLayout.setHint(hint);
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


}
