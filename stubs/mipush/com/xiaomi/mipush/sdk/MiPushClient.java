// Plain stand-in for the push service SDK's client (com.xiaomi.mipush.sdk), which no registry
// serves. Own code, written from the callers in this tree (ExamApplication.configMiPush).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MiPushClient {

    private static final String PREFS_NAME = "mipush_stand_in";
    private static final String KEY_REG_ID = "reg_id";

    /**
     * Gives this install a registration id (a random UUID made once and kept in the stand-in's
     * own SharedPreferences file) and answers with the "register" command result: result code 0,
     * the id as first argument, sent to the app's receiver for
     * {@link PushMessageReceiver#ACTION_RECEIVE_MESSAGE}. appId and appKey are not checked.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String regId = sp.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            sp.edit().putString(KEY_REG_ID, regId).apply();
        }
        MiPushCommandMessage message = new MiPushCommandMessage("register", Collections.singletonList(regId), 0L);

        Intent query = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        query.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(query, 0);
        for (ResolveInfo info : receivers) {
            Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, PushMessageReceiver.TYPE_COMMAND_RESULT);
            intent.putExtra(PushMessageReceiver.EXTRA_COMMAND_MESSAGE, message);
            context.sendBroadcast(intent);
        }
    }
}
