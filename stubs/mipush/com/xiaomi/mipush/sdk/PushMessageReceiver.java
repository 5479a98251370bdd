// Plain stand-in for the push service SDK's receiver base class (com.xiaomi.mipush.sdk), which no
// registry serves. Own code, written from the callers in this tree (pusher/AppMessageReceiver,
// debug/DebugActivity).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's push receiver. The app declares its subclass in the manifest for the action
 * {@link #ACTION_RECEIVE_MESSAGE}; everything the push service hands over arrives as that
 * broadcast, sent explicitly to the receiver. The intent carries:
 * <ul>
 * <li>{@link #EXTRA_MESSAGE_TYPE} (int): which callback gets it, one of
 * {@link #TYPE_COMMAND_RESULT} (1), {@link #TYPE_PASS_THROUGH} (2),
 * {@link #TYPE_NOTIFICATION_ARRIVED} (3), {@link #TYPE_NOTIFICATION_CLICKED} (4);</li>
 * <li>{@link #EXTRA_COMMAND_MESSAGE} ("command_message", a Serializable
 * {@link MiPushCommandMessage}) for type 1;</li>
 * <li>{@link #EXTRA_PUSH_MESSAGE} ("push_message", a Serializable {@link MiPushMessage}) for
 * types 2 to 4.</li>
 * </ul>
 * A test sends a push with, for example:
 * <pre>
 * Intent it = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
 * it.setClassName(context, "com.jalrelia.kmyjexamapp.pusher.AppMessageReceiver");
 * it.putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, PushMessageReceiver.TYPE_NOTIFICATION_ARRIVED);
 * it.putExtra(PushMessageReceiver.EXTRA_PUSH_MESSAGE, message);
 * context.sendBroadcast(it);
 * </pre>
 * An intent with any other type is ignored.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_COMMAND_MESSAGE = "command_message";
    public static final String EXTRA_PUSH_MESSAGE = "push_message";

    public static final int TYPE_COMMAND_RESULT = 1;
    public static final int TYPE_PASS_THROUGH = 2;
    public static final int TYPE_NOTIFICATION_ARRIVED = 3;
    public static final int TYPE_NOTIFICATION_CLICKED = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getIntExtra(EXTRA_MESSAGE_TYPE, 0)) {
            case TYPE_COMMAND_RESULT:
                onCommandResult(context, (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND_MESSAGE));
                break;
            case TYPE_PASS_THROUGH:
                onReceivePassThroughMessage(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE));
                break;
            case TYPE_NOTIFICATION_ARRIVED:
                onNotificationMessageArrived(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE));
                break;
            case TYPE_NOTIFICATION_CLICKED:
                onNotificationMessageClicked(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE));
                break;
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
