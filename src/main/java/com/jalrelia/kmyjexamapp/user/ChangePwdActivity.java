/*
 * Lets the logged-in student change their password. confirmChangePwd checks the three fields in
 * order and stops at the first problem with a toast. It then shows a loading dialog and posts the
 * change as a form request. The background callback turns the server result into a handler
 * message. On the main thread the handler closes the dialog and shows either an error or a success
 * dialog. Confirming the success dialog returns result code 7 and closes the screen.
 */
package com.jalrelia.kmyjexamapp.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;

public class ChangePwdActivity extends BaseSettingActivity {

    private EditText etOldPwd, etNewPwd, etNewPwdConfirm;
    private AlertDialog loadDialog;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_change_password, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("修改密码");
        initView();
    }

    private void initView() {
        etOldPwd = findViewById(R.id.et_change_pwd_old);
        etNewPwd = findViewById(R.id.et_change_pwd_new);
        etNewPwdConfirm = findViewById(R.id.et_change_pwd_new_confirm);
    }

    /**
     * 确认修改密码
     */
    public void confirmChangePwd(View v) {
        // The checks run in a fixed order: old password, new password, its length, confirmation,
        // then a match between the two. Only the first failing check is reported.
        String oldPwd = etOldPwd.getText().toString();
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtil.toastLong(context, "请输入原密码！");
            return;
        }
        String newPwd = etNewPwd.getText().toString();
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtil.toastLong(context, "请输入新密码！");
            return;
        }
        // Length counts characters as typed, so "abc" is rejected while "    " (four spaces)
        // passes.
        if (newPwd.length() < 4) {
            ToastUtil.toastLong(context, "密码最短为4个字符！");
            return;
        }
        String newPwdConfirm = etNewPwdConfirm.getText().toString();
        if (TextUtils.isEmpty(newPwdConfirm)) {
            ToastUtil.toastLong(context, "请再次输入新密码！");
            return;
        }
        if (!newPwd.equals(newPwdConfirm)) {
            ToastUtil.toastLong(context, "新密码不一致！");
            return;
        }

        // The dialog is stored in a field because the handler dismisses it for both the success
        // and the failure outcome.
        loadDialog = MainUtil.showLoadingAlertDialog(context, "修改中...");

        // loading修改密码
        String url = String.format("%sKmmcStudent.action", OkHttpUtil.WebRoot);
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("verb", "put");
        params.add("target", "doUpdateStudentPassword");
        // The student number is read from the "acount" preference, with an empty default if it is
        // missing.
        params.add("studentNo", SPUtil.getInstance(this).getString("acount", ""));
        params.add("oldPassword", oldPwd);
        params.add("newPassword", newPwd);
        // The form goes out as a POST to KmmcStudent.action, with verb "put" and target
        // "doUpdateStudentPassword" in the body.
        Request request = new Request.Builder().url(url).post(params.build()).build();
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String res = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(res, Result.class);
                    Message msg = new Message();
                    if (result.isSuccess()) {
                        // 修改成功
                        msg.what = DataUtil.HTTP_SUCCESS;
                    } else {
                        // 修改失败
                        msg.what = DataUtil.HTTP_FAILED;
                        // The server's message travels as obj so the handler can show it. It may
                        // be null or empty.
                        msg.obj = result.getMessage();
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Network, parse and null-result failures send no obj, so the handler falls
                    // back to the generic message.
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataUtil.HTTP_FAILED:
                    // 修改失败
                    loadDialog.dismiss();
                    String error = (String) msg.obj;
                    // An empty or missing server message is replaced by the fixed "修改密码失败！" text.
                    if (TextUtils.isEmpty(error)) {
                        MainUtil.showAlertDialog(context, "温馨提示", "修改密码失败！");
                    } else {
                        MainUtil.showAlertDialog(context, "温馨提示", error);
                    }
                    break;
                case DataUtil.HTTP_SUCCESS:
                    // 修改成功
                    loadDialog.dismiss();
                    showChangeSuccessDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private void showChangeSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("温馨提示");
        builder.setMessage("修改成功,返回重新登陆");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Result code 7, with the original intent, tells the caller that the change
                // succeeded.
                setResult(7, getIntent());// 回传修改成功
                finish();
            }
        });
        builder.create().show();
    }

}
