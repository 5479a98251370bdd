/*
 * Drives real screens through Robolectric against the StubServer that AppTestBase starts for each
 * test. It types into fields, clicks views by id or by shown text, and waits with waitUntil. That
 * call runs the main looper until a server reply shows up as a dialog, a toast, a finishing screen
 * or a saved preference. A screen started by a click is taken with getNextStartedActivity and
 * built in turn. returnResult carries a finished screen's result back to its caller. Codes and
 * passwords the server mails are read back from its outbox file with lastMail.
 */
package com.jalrelia.kmyjexamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.fragment.ExamFragment;
import com.jalrelia.kmyjexamapp.fragment.HomeFragment;
import com.jalrelia.kmyjexamapp.fragment.NewsFragment;
import com.jalrelia.kmyjexamapp.fragment.UserFragment;
import com.jalrelia.kmyjexamapp.pusher.AppMessageReceiver;
import com.jalrelia.kmyjexamapp.user.ChangePwdActivity;
import com.jalrelia.kmyjexamapp.user.SettingActivity;
import com.jalrelia.kmyjexamapp.util.GlobalData;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Login, login info, password recovery and change, session renewal, push, main screen, logout. */
public class AccountTest extends AppTestBase {

    @Test
    public void logsInToMainScreenAndRefusesWrongPassword() throws Exception {
        // The first attempt uses the wrong password: the refusal must appear as a dialog, the
        // screen must stay open and no success flag may be stored.
        LoginActivity login = openLogin("2019001", "654321");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> "密码错误".equals(dialogMessage()));
        assertFalse(login.isFinishing());
        assertFalse(sp().getBoolean("isLoginSuccess", false));

        // login builds its own login screen and asserts that the intent it returns targets
        // MainActivity. The account, the flag and a session token must then be stored.
        Intent main = login("2019001", "123456");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(sp().getBoolean("isLoginSuccess", false));
        assertEquals("2019001", sp().getString("acount", ""));
        assertFalse(sp().getString("session.token", "").isEmpty());
    }

    @Test
    public void setsLoginInfoWithMailedPasscodeThenLogsIn() throws Exception {
        LoginActivity login = openLogin("2019003", "");
        login.findViewById(R.id.tv_login_first).performClick();
        // getNextStartedActivity takes the intent the click started, so the form is built with
        // whatever extras the login screen put on it; the account field shows they carry the
        // account.
        SetLoginInfoActivity info = Robolectric.buildActivity(SetLoginInfoActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("2019003", ((EditText) info.findViewById(R.id.et_first_login_account)).getText().toString());
        type(info, R.id.et_first_login_name, "王五");
        type(info, R.id.et_first_login_password, "abcd");
        type(info, R.id.et_first_login_password_confirm, "abcd");
        type(info, R.id.et_first_login_email, "wangwu@example.com");
        click(info, "发送验证码");
        waitUntil(() -> "验证码发送请求成功,请进入邮箱查看".equals(dialogMessage()));
        // The group captures the digits of the code. lastMail keeps the last match, so the newest
        // mail for this account wins.
        type(info, R.id.etPassCode, lastMail("学号 2019003 的邮箱验证码：(\\d+)"));
        click(info, "确定");
        waitUntil(info::isFinishing);
        // Robolectric only marks the form as finishing. The account field is checked after
        // returnResult has handed the form's result to the login screen.
        returnResult(info, login);
        assertEquals("2019003", ((EditText) login.findViewById(R.id.et_login_account)).getText().toString());

        type(login, R.id.et_login_password, "abcd");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findsPasswordByEmailOrAsksAdmin() throws Exception {
        // The account typed after opening is looked up when the email field gains focus; the reply
        // reaches the hint through the main thread, not from the network thread.
        FindPwdActivity find = openFindPwd("");
        TextInputLayout hint = (TextInputLayout) find.findViewById(R.id.textInputLayout);
        type(find, R.id.et_find_pwd_acount, "2019001");
        find.findViewById(R.id.et_find_pwd_acount).requestFocus();
        find.findViewById(R.id.et_find_pwd_email).requestFocus();
        // Polling the dispatcher instead of the looper lets the lookup call finish while its
        // callback stays queued on the main thread. The next assertion proves the hint still shows
        // the default text at that point.
        while (OkHttpUtil.getClient(app).getDispatcher().getRunningCallCount() > 0) {
            Thread.sleep(20);
        }
        assertEquals("填写预留邮箱", String.valueOf(hint.getHint()));
        // waitUntil runs the looper, which delivers the queued reply that puts the stored address
        // into the hint.
        waitUntil(() -> "zhangsan@example.com".equals(String.valueOf(hint.getHint())));
        type(find, R.id.et_find_pwd_email, "zhangsan@example.com");
        click(find, "提交");
        waitUntil(() -> String.valueOf(dialogMessage()).startsWith("新的随机密码已经发送到您的邮箱"));
        confirmDialog();
        assertTrue(find.isFinishing());
        // Logging in with the mailed random password proves the server reset the password.
        login("2019001", lastMail("学号 2019001 的新密码：(\\w+)"));

        // Here the account is typed on the login screen before the find screen opens, and the hint
        // reports the missing address without any focus change.
        FindPwdActivity noEmail = openFindPwd("2019002");
        TextInputLayout noEmailHint = (TextInputLayout) noEmail.findViewById(R.id.textInputLayout);
        waitUntil(() -> "该账号未登记邮箱".equals(String.valueOf(noEmailHint.getHint())));
        type(noEmail, R.id.et_find_pwd_email, "lisi@example.com");
        click(noEmail, "提交");
        // Submitting only asks for confirmation; the request goes out when the dialog is
        // confirmed.
        waitUntil(() -> String.valueOf(dialogMessage()).endsWith("重置口令将发送到：lisi@example.com"));
        // An error page instead of a reply shows the failure.
        String webRoot = OkHttpUtil.WebRoot;
        // The confirmed request goes to an error page under "missing/". WebRoot is restored before
        // the retry so that the second confirmation reaches the real handler.
        OkHttpUtil.WebRoot = webRoot + "missing/";
        confirmDialog();
        waitUntil(() -> "发送邮件失败！".equals(dialogMessage()));
        OkHttpUtil.WebRoot = webRoot;
        click(noEmail, "提交");
        waitUntil(() -> String.valueOf(dialogMessage()).endsWith("重置口令将发送到：lisi@example.com"));
        confirmDialog();
        waitUntil(() -> "请求已发出，请注意查收邮件。".equals(dialogMessage()));
        // The lazy group stops at the full-width comma that follows the contact address in the
        // request mail.
        assertEquals("lisi@example.com", lastMail("学号 2019002（李四）请求管理员重置口令，联系邮箱：(\\S+?)，"));
    }

    @Test
    public void backFromBackgroundRenewsSessionOrSendsExpiredOneToLogin() throws Exception {
        ActivityController<MainActivity> main = mainScreen();
        main.pause().stop();
        // Clearing StudentNo is the visible sign that coming back from the background fetched the
        // student again.
        GlobalData.StudentNo = null;
        main.restart().resume();
        waitUntil(() -> "2019001".equals(GlobalData.StudentNo));

        // The server restarts: the new one knows no session.
        main.pause().stop();
        server.stop();
        // Port 0 picks a free port, so WebRoot has to be rebuilt. The teardown stops this new
        // server because it is stored in the same field.
        server = StubServer.start("127.0.0.1", 0);
        OkHttpUtil.WebRoot = "http://127.0.0.1:" + server.getPort() + "/kmmc/";
        main.restart().resume();
        // Peeking leaves the intent queued, so the next line can take it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK shows that the login screen replaces the whole back stack.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The default is true, so this passes only if the flag was explicitly stored as false.
        assertFalse(sp().getBoolean("isLoginSuccess", true));
        waitUntil(() -> "您的会话已失效，请重新登录。".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Runs under BaseApplication instead of the manifest's application. The login intent must
     * carry FLAG_ACTIVITY_NEW_TASK, which Android requires for an activity started outside an
     * activity.
     */
    @Test
    @Config(application = BaseApplication.class)
    public void baseApplicationSendsRefusedOrFailedReloginToLogin() throws Exception {
        ActivityController<MainActivity> main = mainScreen();
        // The password was changed elsewhere, so the server refuses the re-login.
        sp().saveData("password", "654321");
        // Only the stored copy of the password changed; the server still expects 123456, so the
        // automatic re-login is refused.
        main.pause().stop().restart().resume();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The network is gone, so the re-login fails.
        main.pause().stop();
        // No replacement server is started, so the re-login cannot connect at all.
        server.stop();
        main.restart().resume();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storesPushRegistrationAndOpensAppFromClickedNotification() throws Exception {
        // Runs the work queued on the main looper at startup before the stored device token is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sp().getString("device.token", "").isEmpty());

        // The app's task is still alive, but its process is in the background.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, MainActivity.class);
        // Every question the app puts to ActivityManager now sees this one task and this one
        // process.
        shadowOf(am).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));

        MiPushMessage message = new MiPushMessage();
        message.setTitle("考试提醒");
        // Copies the broadcast that the push SDK sends on a notification click: the intent names
        // AppMessageReceiver explicitly, and its extras mark the message as clicked.
        Intent clicked = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setClassName(app, AppMessageReceiver.class.getName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE_TYPE, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED)
                .putExtra(PushMessageReceiver.EXTRA_PUSH_MESSAGE, message);
        app.sendBroadcast(clicked);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // In the foreground the message goes to the app as a broadcast instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        app.sendBroadcast(clicked);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity is started this time, and the last broadcast sent carries the app's own
        // message action.
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ExamApplication.BROADCAST_MESSAGE, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void mainScreenShowsEachTabAndLeavesOnSecondBack() throws Exception {
        MainActivity main = mainScreen().get();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.bottom_navigation_bar_item_container);
        List<Class<?>> pages = Arrays.asList(HomeFragment.class, NewsFragment.class, ExamFragment.class, UserFragment.class);
        // Tabs 1, 2 and 3 are visited before 0, so the first tab is checked after switching back
        // to it and not only as it was opened.
        for (int tab : new int[] {1, 2, 3, 0}) {
            tabs.getChildAt(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<Class<?>> shown = new ArrayList<>();
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                // The fragment manager can hold other fragments; only the four page classes count,
                // and exactly one of them may be visible.
                if (page.isVisible() && pages.contains(page.getClass())) {
                    shown.add(page.getClass());
                }
            }
            assertEquals(Collections.singletonList(pages.get(tab)), shown);
        }

        // The first back press only shows the exit toast.
        pressBack(main);
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // Moving the looper clock on by two seconds lets the first press lapse, so the next press
        // only warns again and the screen stays. The third press comes right after it and finishes
        // the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void changesPasswordThenLogsInWithTheNewOne() throws Exception {
        MainActivity main = mainScreen().get();
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.ll_setting_change_pwd).performClick();
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        type(change, R.id.et_change_pwd_old, "123456");
        type(change, R.id.et_change_pwd_new, "abcdef");
        type(change, R.id.et_change_pwd_new_confirm, "abcdef");
        click(change, "确认修改");
        waitUntil(() -> "修改成功,返回重新登陆".equals(dialogMessage()));
        confirmDialog();
        // Results go back in the order the screens were stacked: from the change screen to
        // settings, then from settings to the main screen.
        returnResult(change, settings);
        returnResult(settings, main);
        assertTrue(main.isFinishing());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The main screen finishes and opens the login screen with the logout extra, so the new
        // password has to be typed by hand.
        assertTrue(back.getBooleanExtra("logout", false));
        login("2019001", "abcdef");
    }

    @Test
    public void logsOutOrClosesAppFromSettings() throws Exception {
        MainActivity main = mainScreen().get();
        SettingActivity settings = openSettings(main);
        // The back arrow returns without logging out, so the main screen stays.
        settings.findViewById(R.id.iv_return_base_setting).performClick();
        returnResult(settings, main);
        assertFalse(main.isFinishing());

        settings = openSettings(main);
        chooseInLogoutPopup(settings, R.id.tv_logout_exit_login);
        returnResult(settings, main);
        assertTrue(main.isFinishing());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("logout", false));
        assertFalse(sp().getBoolean("isLoginSuccess", false));
        // Exit login clears both the success flag and the stored password.
        assertEquals("", sp().getString("password", ""));

        // A new login and main screen are needed because the first main screen has finished.
        main = mainScreen().get();
        settings = openSettings(main);
        chooseInLogoutPopup(settings, R.id.tv_logout_close_app);
        returnResult(settings, main);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(sp().getBoolean("isLoginSuccess", false));
        // Close app starts nothing and clears the flag, but it keeps the stored password.
        assertEquals("123456", sp().getString("password", ""));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void loginScreenSendsNothingWithEmptyFieldsAndLogsInStoredAccountUnlessLoggedOut() throws Exception {
        // With an empty account and then an empty password, each click only shows a toast.
        LoginActivity login = openLogin("", "123456");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入学号！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login_account, "2019001");
        type(login, R.id.et_login_password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
        // No dialog appeared at all, whereas a refused login shows one, so neither click got a
        // server reply.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sp().saveData("acount", "2019001");
        sp().saveData("password", "123456");
        sp().saveData("isLoginSuccess", true);
        // Passing null for both fields keeps what the screen filled in itself, which is the stored
        // account. The logout extra stops it from logging in.
        LoginActivity loggedOut = openLogin(null, null);
        assertEquals("2019001", ((EditText) loggedOut.findViewById(R.id.et_login_account)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Without the logout extra, the stored account, password and flag are enough for the
        // screen to log in by itself and move on to MainActivity.
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(start::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultParamsAreNeverNullAndParamsAsIntFallsBackToDefault() {
        // JSON null for params must still give an empty params map. paramsAsInt falls back to 7
        // when the key is absent.
        Result none = GsonUtil.getInstance().fromJson("{\"success\":false,\"params\":null}", Result.class);
        assertTrue(none.getParams().isEmpty());
        assertEquals(7, none.paramsAsInt("count", 7));
        Result some = GsonUtil.getInstance().fromJson("{\"success\":true,\"params\":{\"count\":\"3\"}}", Result.class);
        // The string "3" under params is read as the integer 3.
        assertEquals(3, some.paramsAsInt("count", 7));
    }

    // ---------------------------------------------------------------- helpers

    private SPUtil sp() {
        // The same preference store that the app writes to, so the assertions see what the app
        // saved.
        return SPUtil.getInstance(app);
    }

    /** The login screen opened after a logout, with the fields typed (null leaves a field as opened). */
    private LoginActivity openLogin(String account, String password) {
        // The logout extra keeps the screen from logging in with stored data, as the rules test
        // shows.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("logout", true)).setup().get();
        if (account != null) {
            type(login, R.id.et_login_account, account);
        }
        if (password != null) {
            type(login, R.id.et_login_password, password);
        }
        return login;
    }

    /** Logs in as 2019001, closes the login screen as the system does, and opens the main screen. */
    private ActivityController<MainActivity> mainScreen() throws Exception {
        // MainActivity is built from the intent the login screen started, so it receives every
        // extra that screen added.
        return Robolectric.buildActivity(MainActivity.class, login("2019001", "123456")).setup();
    }

    /**
     * A null account leaves the field as it opened. The find screen is built from the intent the
     * link click started, so it receives any account the login screen passes along.
     */
    private FindPwdActivity openFindPwd(String account) {
        LoginActivity login = openLogin(account, null);
        login.findViewById(R.id.tv_login_find_pwd).performClick();
        return Robolectric.buildActivity(FindPwdActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** The user tab's settings entry. */
    private SettingActivity openSettings(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.bottom_navigation_bar_item_container)).getChildAt(3).performClick();
        // Idling finishes the switch to the user tab, so its settings entry can be found next.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_user_setting).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void chooseInLogoutPopup(SettingActivity settings, int choice) {
        click(settings, "退出登录");
        // Clicks the chosen item in the most recent popup window. Either item must finish the
        // settings screen.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
        assertTrue(settings.isFinishing());
    }

    /** Hands a finished screen's result to the screen that started it, as the system does. */
    private void returnResult(Activity finished, Activity caller) {
        // Only a screen that is finishing has a result to hand over.
        assertTrue(finished.isFinishing());
        // The finished screen's own intent is used to match the request. Idling then runs what the
        // caller does with the result.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view of the screen that shows the text. */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text contained in a view, ignoring case, so a label that
        // merely contains the text also counts. Anything other than exactly one match fails, with
        // the text as the message.
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }

    private static void pressBack(Activity activity) {
        // A full press is a key down followed by a key up, as a real back button sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void confirmDialog() {
        // Only the latest dialog is confirmed. Idling then runs whatever its positive button
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last match's first group in the stand-in server's outbox. */
    private static String lastMail(String regex) throws Exception {
        // The system property can move the outbox; the whole file is read as UTF-8 on each call.
        File outbox = new File(System.getProperty("stubserver.outbox", "target/stubserver-outbox.txt"));
        Matcher m = Pattern.compile(regex).matcher(new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        String last = null;
        // Every match is scanned and the last one is kept; for example, two codes mailed to the
        // same account return the second.
        while (m.find()) {
            last = m.group(1);
        }
        // If nothing matched, the test fails with the regex as the message.
        assertNotNull(regex, last);
        return last;
    }
}
