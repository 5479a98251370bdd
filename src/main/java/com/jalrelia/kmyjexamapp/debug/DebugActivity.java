/*
 * Debug screen that, on each button press, records device details into the shared DebugInfo log.
 * It then checks whether the app's message receiver is registered for the push-message broadcast
 * action and shows that result. After it comes every message held by DebugInfo, all in one text
 * view.
 */
package com.jalrelia.kmyjexamapp.debug;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.DebugInfo;
import com.jalrelia.kmyjexamapp.util.DeviceUtil;

import java.util.List;

public class DebugActivity extends AppCompatActivity {

    private TextView tv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View vView = View.inflate(this, R.layout.activity_debug, null);
        setContentView(vView);
        tv = findViewById(R.id.tv_text);

        Button btn = findViewById(R.id.btn_debug);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lines are added before getMessages is called below, so they are read back
                // in the same press.
                DebugInfo.getInstance().addMessage("real device: " + DeviceUtil.isRealDevice());
                DebugInfo.getInstance().addMessage("finer print: " + Build.FINGERPRINT);

                StringBuffer stringBuffer = new StringBuffer();

                int len = 0;
                stringBuffer.append("searching: did AppMessageReceiver is alive?");
                // Flag 0 asks the package manager for all receivers matching this action. len
                // counts those whose class name equals the app's receiver, so 0 means it is
                // absent.
                List<ResolveInfo> resolveInfoList = getPackageManager().queryBroadcastReceivers(
                        new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE"), 0);
                for (ResolveInfo info : resolveInfoList) {
                    if ("com.jalrelia.kmyjexamapp.pusher.AppMessageReceiver".equals(info.activityInfo.name)) {
                        len++;
                    }
                }
                if (len > 0) {
                    stringBuffer.append("\nAMR is in receiver-list. with ").append(len);
                } else {
                    stringBuffer.append("\nAMR is not active");
                }

                // The dump begins with the count, then one message per line; for example, three
                // messages give "message count: 3" followed by three lines.
                List<String> logList = DebugInfo.getInstance().getMessages();
                stringBuffer.append(String.format("\nmessage count: %d\n\n", logList.size()));
                for (String s : logList) {
                    stringBuffer.append(s);
                    stringBuffer.append("\n");
                }
                tv.setText(stringBuffer.toString());
            }
        });
    }
}
