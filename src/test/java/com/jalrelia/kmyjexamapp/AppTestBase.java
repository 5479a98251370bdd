package com.jalrelia.kmyjexamapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.user.ClassSignInActivity;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

/**
 * Starts a fresh stand-in server for each test, points the app (WebRoot, UploadDir and, through
 * the JVM's HTTP proxy setting, the update host) at it, and waits for network callbacks by
 * running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;

    protected interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = StubServer.start("127.0.0.1", 0);
        String root = "http://127.0.0.1:" + server.getPort() + "/";
        OkHttpUtil.WebRoot = root + "kmmc/";
        OkHttpUtil.UploadDir = root + "upload/";
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Logs in through the login screen and returns the intent it starts (MainActivity's). */
    protected Intent login(String account, String password) throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("logout", true)).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.et_login_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("MainActivity"));
        controller.pause().stop().destroy();
        return next;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert dialog, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Pulls the list down to refresh it: shows the spinner and runs the listener that a pull runs. */
    protected static void pull(SwipeRefreshLayout swipe) throws Exception {
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
    }

    /** A field the object's class keeps to itself: the swipe's listener, the stand-in server's data. */
    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** AltBeacon binds its BeaconService; Robolectric runs no service, so hand it a binder. */
    protected void bindBeaconService() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    /** Plays AltBeacon's ranging: the teacher's beacon (major = teacher id) handed to the range notifiers. */
    protected void range(String major) {
        Beacon beacon = new Beacon.Builder().setId1(ClassSignInActivity.FILTER_UUID).setId2(major).setId3("1")
                .setRssi(-60).setTxPower(-59).build();
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("KMMC-Region", null, null, null));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
