/*
 * Receives push events from the Xiaomi push SDK for the app. When a register command succeeds, its
 * first argument is saved as the device token. When a notification arrives or is clicked while the
 * app's process is in the foreground, the message is rebroadcast as "broad.cast.message" for
 * in-app handling. A click while the app is not in the foreground starts MainActivity instead.
 * isRunningForeground decides between these paths by checking this process's entry in the running
 * process list.
 */
package com.jalrelia.kmyjexamapp.pusher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.jalrelia.kmyjexamapp.MainActivity;
import com.jalrelia.kmyjexamapp.bean.DebugInfo;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class AppMessageReceiver extends PushMessageReceiver {

    private String mRegId;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage){
        super.onReceivePassThroughMessage(context, miPushMessage);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        // Every command result is recorded in the debug info, whatever the command is.
        DebugInfo.getInstance().addMessage("receiver command result:"+miPushCommandMessage + " result code is:  " + miPushCommandMessage.getResultCode());
        String command = miPushCommandMessage.getCommand();
        List<String> args = miPushCommandMessage.getCommandArguments();
        // Missing or short argument lists leave these as null, not an index error.
        String cmdArg1 = ((args != null && args.size() > 0) ? args.get(0) : null);
        String cmdArg2 = ((args != null && args.size() > 1) ? args.get(1) : null);
        if ("register".equals(command)) {
            DebugInfo.getInstance().addMessage("receiver register command:" + command + " result with:  " + miPushCommandMessage.getResultCode());

            // Only a zero result code stores the id. A register command with any other code is
            // just logged.
            if (miPushCommandMessage.getResultCode() == 0L) {
                // The id is kept in this receiver instance and also written to shared preferences
                // under "device.token", where other code can read it.
                mRegId = cmdArg1;
                // 缓存登记Id
                SPUtil.getInstance(context).saveData("device.token", mRegId);
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        try {
            Log.i("com.jalrelia.kmyjexamapp", "message received, message = " + message);
            // 如果应用在前台
            if (isRunningForeground(context)) {
                // 应用内处理推送信息
                Intent it = new Intent("broad.cast.message");
                Bundle bundel = new Bundle();
                bundel.putSerializable("push_message", message);
                it.putExtras(bundel);
                // Arrival and click both send push_action 0, so a listener cannot tell them apart
                // by this extra.
                it.putExtra("push_action", 0);
                context.sendBroadcast(it);
            }
        } catch (Exception e) {
            // Any failure while checking state or broadcasting is logged, not rethrown.
            Log.e("com.jalrelia.kmyjexamapp", "接收消息失败", e);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        try {
            // 如果应用在前台
            if (isRunningForeground(context)) {
                // 应用内处理推送信息
                Intent it = new Intent("broad.cast.message");
                Bundle bundel = new Bundle();
                bundel.putSerializable("push_message", message);
                it.putExtras(bundel);
                it.putExtra("push_action", 0);
                context.sendBroadcast(it);
            } else {
                // 重启应用
                Intent intent = new Intent(context, MainActivity.class);
                // The receiver's context is not an Activity, and starting an activity from such a
                // context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * app是否运行在前台
     */
    private boolean isRunningForeground(Context context) {
        boolean isRunningForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获取手机上运行的进程列表 --> 本应用的进程处于前台才算在前台
        List<ActivityManager.RunningAppProcessInfo> processRunning = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInf : processRunning) {
            // Only this app's own process counts, and only while it is in the foreground (the task
            // list also holds a task left in the background). The first match ends the loop.
            if (procInf.pid == Process.myPid()
                    && procInf.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isRunningForeground = true;
                break;
            }
        }
        return isRunningForeground;
    }

}
