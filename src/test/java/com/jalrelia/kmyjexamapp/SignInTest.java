/*
 * Drives class sign-in by QR code under Robolectric, from the user page through to the result
 * dialog. Each test calls openSignIn to log in and open the sign-in screen. It then feeds a QR
 * payload to the scanner view through scan, and plays the beacon or geofence step where the code
 * needs one before tapping sign-in. The main activity and the sign-in intent are kept in fields,
 * so openSignIn must run before assertResult, which replays the screen's result to the user page
 * and reads the dialog it shows.
 */
package com.jalrelia.kmyjexamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amap.api.fence.GeoFence;
import com.amap.api.location.AMapLocation;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jalrelia.kmyjexamapp.user.ClassSignInActivity;
import com.jalrelia.kmyjexamapp.user.GEOFencenSigninActivity;
import com.mylhyl.zxing.scanner.ScannerView;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;


/** Class sign-in by QR code from the user page: plain, with the teacher's beacon, with the geofence. */
public class SignInTest extends AppTestBase {
    /**
     * Built on the first openSignIn call and reused by later calls in the same test; JUnit 4 makes
     * a new instance for each test method, so each test logs in anew.
     */
    private MainActivity main;
    /**
     * The intent the user page started for a result; assertResult hands it back to receiveResult
     * so the result is matched to that request.
     */
    private Intent signInIntent;

    /**
     * A plain code has no beacon or zone step, so scanning alone should make the screen finish
     * with its result.
     */
    @Test
    public void plainCodeSignsInAtOnceAndUserPageShowsResult() throws Exception {
        ClassSignInActivity signIn = openSignIn().get();
        scan(signIn, "QR-PLAIN-0001", "1001");
        assertResult(signIn, "签到成功", "张三，人体解剖学 第10周第1节签到成功");
    }

    @Test
    public void beaconCodeSignsInOnceTeachersBeaconIsFound() throws Exception {
        // Keeps the controller, not just the activity, so the test can drive the screen through to
        // destroy at the end.
        ActivityController<ClassSignInActivity> controller = openSignIn();
        ClassSignInActivity signIn = controller.get();
        scan(signIn, "QR-BEACON-0002", "1002");
        Button button = signIn.findViewById(R.id.btn_sign_in);
        // The button appears once the scan is accepted, but stays disabled until a beacon is
        // ranged.
        waitUntil(button::isShown);
        assertFalse(button.isEnabled());
        // The ranged major 1002 equals the teacherId in the scanned payload, so this is the course
        // teacher's beacon.
        range("1002");
        assertTrue(((CheckBox) signIn.findViewById(R.id.beaconFound)).isChecked());
        assertEquals("发现课程教师设备,准备签到", ((TextView) signIn.findViewById(R.id.tv_beacon_info)).getText().toString());
        assertTrue(button.isEnabled());
        button.performClick();
        assertResult(signIn, "签到成功", "张三，生理学 第10周第3节签到成功");
        // The closed screen no longer listens for beacons.
        controller.pause().stop().destroy();
        // Ranging notifiers are removed per screen in openSignIn, so an empty list here means the
        // destroyed screen unregistered its own.
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
    }

    @Test
    public void geofenceCodeSignsInAfterEnteringZone() throws Exception {
        ActivityController<ClassSignInActivity> controller = openSignIn();
        ClassSignInActivity signIn = controller.get();
        scan(signIn, "QR-GEO-0003", "1003");
        // Coming back from the zone screen restarts the sign-in screen; the beacon box stays set.
        geofence(controller, 102.702, 25.042, GeoFence.STATUS_OUT, GeoFence.STATUS_IN);
        assertTrue(((CheckBox) signIn.findViewById(R.id.geofenceStill)).isChecked());
        Button button = signIn.findViewById(R.id.btn_sign_in);
        assertTrue(button.isEnabled());
        assertEquals("可签到", button.getText().toString());
        button.performClick();
        assertResult(signIn, "签到成功", "张三，病理学 第10周第5节签到成功");
    }

    @Test
    public void permissionsTickTheirOwnBoxes() throws Exception {
        // Nothing granted yet: the one prompt asks for every missing permission.
        bindBeaconService();
        // Built directly rather than through openSignIn, so no permission has been granted and
        // setup issues a permission request, which Robolectric records as a started activity
        // carrying the requested names.
        ClassSignInActivity first = Robolectric.buildActivity(ClassSignInActivity.class,
                new Intent(app, ClassSignInActivity.class)).setup().get();
        assertTrue(Arrays.asList(shadowOf(first).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)));

        // Camera is left out on purpose, so the second screen has exactly one box that stays
        // unticked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        bindBeaconService();
        ClassSignInActivity signIn = Robolectric.buildActivity(ClassSignInActivity.class,
                new Intent(app, ClassSignInActivity.class)).setup().get();
        CheckBox camera = signIn.findViewById(R.id.chkCamera);
        assertTrue(((CheckBox) signIn.findViewById(R.id.chkLocation)).isChecked());
        assertFalse(camera.isChecked());
        // The user refuses the camera.
        signIn.onRequestPermissionsResult(61, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(((CheckBox) signIn.findViewById(R.id.readPhone)).isChecked());
        assertFalse(camera.isChecked());
    }

    /**
     * Runs several scenarios in one test; they share the logged-in main activity, and each
     * openSignIn clears the notifiers left by the previous screen.
     */
    @Test
    public void signInRules() throws Exception {
        // Another teacher's beacon does not count: the button stays off and signing in is refused.
        ClassSignInActivity signIn = openSignIn().get();
        scan(signIn, "QR-BEACON-0002", "1002");
        // Major 1001 does not match the payload's teacherId 1002, so the found box must stay
        // unticked.
        range("1001");
        Button button = signIn.findViewById(R.id.btn_sign_in);
        assertFalse(((CheckBox) signIn.findViewById(R.id.beaconFound)).isChecked());
        assertFalse(button.isEnabled());
        button.performClick();
        assertEquals("未能找到近场设备，无法扫码签到！", ShadowToast.getTextOfLatestToast());
        // A refused tap shows a toast and leaves the screen open instead of finishing with a
        // result.
        assertFalse(signIn.isFinishing());

        // A position outside every allowed zone is refused by the server.
        ActivityController<ClassSignInActivity> controller = openSignIn();
        scan(controller.get(), "QR-GEO-0003", "1003");
        // A single IN event is enough to enable the button on the device, so the refusal checked
        // next has to come from the server.
        geofence(controller, 102.69, 25.03, GeoFence.STATUS_IN);
        controller.get().findViewById(R.id.btn_sign_in).performClick();
        assertResult(controller.get(), "签到失败", "您不在允许签到的区域内，签到失败");

        // A second sign-in to the same lesson is refused.
        signIn = openSignIn().get();
        scan(signIn, "QR-PLAIN-0001", "1001");
        assertResult(signIn, "签到成功", "张三，人体解剖学 第10周第1节签到成功");
        // Same token and teacher as the sign-in just made, so the server already holds a record
        // for this lesson.
        signIn = openSignIn().get();
        scan(signIn, "QR-PLAIN-0001", "1001");
        assertResult(signIn, "签到失败", "您已签到过本次课程，请勿重复签到");

        // Location refused, the rest granted: the teacher's beacon does not offer signing in.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn = openSignIn().get();
        signIn.onRequestPermissionsResult(60, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        scan(signIn, "QR-BEACON-0002", "1002");
        range("1002");
        assertEquals("请检查未被勾选的权限或功能开关是否设置有误后重试", ShadowToast.getTextOfLatestToast());

        // The zone is entered before the first position fix: the tap waits for the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = openSignIn();
        scan(controller.get(), "QR-GEO-0003", "1003");
        // No onLocationChanged call is made here, unlike in geofence, so the zone screen has no
        // position fix yet.
        GEOFencenSigninActivity geo = Robolectric.buildActivity(GEOFencenSigninActivity.class,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent).setup().get();
        app.sendBroadcast(new Intent("com.jalrelia.kmmc.android.app.lbs.fence.event")
                .putExtra(GeoFence.BUNDLE_KEY_FENCESTATUS, GeoFence.STATUS_IN).putExtra(GeoFence.BUNDLE_KEY_CUSTOMID, "第一教学楼"));
        // Runs the main looper so the broadcast reaches the zone screen's receiver before the
        // button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Button ok = geo.findViewById(R.id.btn_signin);
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The tap is accepted but the screen stays open, waiting for a fix before it returns.
        assertFalse(geo.isFinishing());
    }

    /** Logs in (once), opens the user page and taps class sign-in with every check met. */
    private ActivityController<ClassSignInActivity> openSignIn() throws Exception {
        // Only the first call grants every permission, turns on Bluetooth, GPS and the Bluetooth
        // LE feature, and logs in.
        if (main == null) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN);
            shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            main = Robolectric.buildActivity(MainActivity.class, login("2019001", "123456")).setup().get();
            ((BottomNavigationBar) main.findViewById(R.id.navigation_main)).selectTab(3);
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.findViewById(R.id.ll_user_class_sign_in).performClick();
        // Captured so assertResult can deliver the sign-in screen's result against this request.
        signInIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Drops notifiers left by an earlier sign-in screen in the same test, so the wait below
        // sees only the new screen's registration.
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
        bindBeaconService();
        ActivityController<ClassSignInActivity> controller = Robolectric.buildActivity(ClassSignInActivity.class, signInIntent).setup();
        // Ranging calls made after this reach the new screen, because its notifier is now
        // registered.
        waitUntil(() -> !BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
        return controller;
    }

    /** Plays the camera's decoder on the class QR code. */
    private void scan(ClassSignInActivity signIn, String token, String teacherId) throws Exception {
        // Builds the JSON the scanner would decode; token QR-PLAIN-0001 with teacher 1001 gives
        // {"token":"QR-PLAIN-0001","teacherId":"1001"}, and the literals need no escaping.
        String text = "{\"token\":\"" + token + "\",\"teacherId\":\"" + teacherId + "\"}";
        ((ScannerView) signIn.findViewById(R.id.scanner_view)).handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // A plain code finishes the screen at once, while beacon and zone codes show the info text
        // and wait, so either condition ends the wait.
        waitUntil(() -> signIn.isFinishing() || signIn.findViewById(R.id.TextInfo).isShown());
    }

    /** Plays AltBeacon: one ranging cycle that sees a beacon of the given major (the teacher's id). */
    /** Goes through the zone screen: a GPS fix, the geofence events, "确定", then back to the sign-in screen. */
    private void geofence(ActivityController<ClassSignInActivity> controller, double lng, double lat, int... events)
            throws Exception {
        // The scan of a zone code started the zone screen for a result; its intent is reused to
        // build that screen and to deliver the result.
        Intent geoIntent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(GEOFencenSigninActivity.class.getName(), geoIntent.getComponent().getClassName());
        // Pauses and stops the sign-in screen as if the zone screen covered it.
        controller.pause().stop();
        GEOFencenSigninActivity geo = Robolectric.buildActivity(GEOFencenSigninActivity.class, geoIntent).setup().get();
        AMapLocation fix = new AMapLocation("gps");
        fix.setLongitude(lng);
        fix.setLatitude(lat);
        // Feeds the position fix straight to the listener, with longitude and latitude as given.
        geo.onLocationChanged(fix);
        Button ok = geo.findViewById(R.id.btn_signin);
        for (int event : events) {
            assertFalse(ok.isEnabled());
            app.sendBroadcast(new Intent("com.jalrelia.kmmc.android.app.lbs.fence.event")
                    .putExtra(GeoFence.BUNDLE_KEY_FENCESTATUS, event).putExtra(GeoFence.BUNDLE_KEY_CUSTOMID, "第一教学楼"));
            // Lets the receiver handle each broadcast before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(geo.isFinishing());
        // Restart, then the result, then resume, follows Android's order, in which
        // onActivityResult runs before onResume.
        controller.restart();
        shadowOf(controller.get()).receiveResult(geoIntent, shadowOf(geo).getResultCode(), shadowOf(geo).getResultIntent());
        controller.resume();
    }

    /** The sign-in screen closes; its result reaches the user page, which shows it in a dialog. */
    private void assertResult(ClassSignInActivity signIn, String title, String message) throws Exception {
        // The screen must finish before its result code and data are set and readable.
        waitUntil(signIn::isFinishing);
        shadowOf(main).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The user page shows the result in an AlertDialog, so the latest one is the result
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}
