/*
 * Exercises the screens reached from the user tab, against the server object the base class
 * exposes. Each test logs in through userPage, opens a screen with tap and open, and reads list
 * rows through row, which lays the list out first so rows exist as child views. page fetches the
 * URL a WebView screen loaded, sending the cookies the app stored, so assertions check the
 * server's HTML. Some tests change the server's data by reflection or through a system property,
 * then pull to refresh to see how the screen copes.
 */
package com.jalrelia.kmyjexamapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.jalrelia.kmyjexamapp.debug.DebugActivity;
import com.jalrelia.kmyjexamapp.home.Certificate;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The user page and the screens it opens: messages, grades, attendance, notes, settings' update check, identification. */
public class UserTest extends AppTestBase {

    @Test
    public void userPageShowsNameNumberAndUnreadBadge() throws Exception {
        // The user page shows a badge with the unread message count, 2 here.
        MainActivity main = userPage();
        assertEquals("姓名:张三", text(main, R.id.tv_user_name));
        assertEquals("学号:2019001", text(main, R.id.tv_user_student_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.messageQuantity).getVisibility());
        assertEquals("2", text(main, R.id.messageQuantity));
    }

    @Test
    public void messagesListedMarkedReadAndDeleted() throws Exception {
        // The stub data holds four messages, the first unread.
        Activity messages = open(tap(userPage(), R.id.messages));
        ListView list = messages.findViewById(R.id.messagesListView);
        waitUntil(() -> list.getCount() == 4);
        assertEquals("考试提醒", text(row(list, 0), R.id.messageTitle));
        assertEquals("2024-05-10", text(row(list, 0), R.id.messageTime));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ifNewMessages).getVisibility());

        // Opening a message marks it read, so its new marker goes away.
        list.performItemClick(row(list, 0), 0, 0);
        waitUntil(() -> row(list, 0).findViewById(R.id.ifNewMessages).getVisibility() == View.GONE);

        // Deletes the last row; the confirm dialog is the support-library AlertDialog, so it is
        // reached through ShadowDialog rather than ShadowAlertDialog.
        row(list, 3).findViewById(R.id.messageDel).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 4 rows minus the deleted one leaves 3.
        waitUntil(() -> list.getCount() == 3);
        // Reloaded from the server: the first message stays read.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ifNewMessages).getVisibility());

        // Edit mode makes taps select rows for deletion instead of opening them.
        messages.findViewById(R.id.messageEdit).performClick();
        list.performItemClick(row(list, 0), 0, 0);
        // The check image shows the tap at once.
        row(list, 1).findViewById(R.id.messagesChilkDel).performClick();
        assertEquals(app.getDrawable(R.drawable.yes).getConstantState(),
                ((ImageView) row(list, 1).findViewById(R.id.messagesChilkDel)).getDrawable().getConstantState());
        shadowOf(Looper.getMainLooper()).idle();
        messages.findViewById(R.id.allDEl).performClick();
        // The reload's rows reach the list on the UI thread: until that runs, the adapter keeps the rows shown.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // The adapter still holds the 3 rows shown before the posted update runs.
        assertEquals(3, list.getAdapter().getCount());
        // Rows 0 and 1 were selected, so deleting them from 3 leaves 1.
        waitUntil(() -> list.getCount() == 1);
        assertEquals("签到成功", text(row(list, 0), R.id.messageTitle));
    }

    @Test
    public void gradeOpensScorePageAndEvaluationComesFirstWhereNeeded() throws Exception {
        Activity grades = open(tap(userPage(), R.id.ll_user_grade_query));
        ListView list = grades.findViewById(R.id.lv_grade_query);
        // Two courses: row 0 still needs a teacher evaluation, row 1 does not.
        waitUntil(() -> list.getCount() == 2);
        assertEquals("药理学", text(row(list, 1), R.id.tv_course_list_name));
        // Row 1 needs no evaluation, so the tap goes straight to the score page.
        list.performItemClick(row(list, 1), 1, 0);
        String page = page(shadowOf(grades).getNextStartedActivity());
        assertTrue(page, page.contains("<title>药理学 成绩</title>") && page.contains("总评"));

        assertEquals("生理学", text(row(list, 0), R.id.tv_course_list_name));
        // Row 0 opens the evaluation screen first, and the score page only after it is submitted.
        list.performItemClick(row(list, 0), 0, 0);
        Activity evaluation = open(shadowOf(grades).getNextStartedActivity());
        assertEquals("教师评价（刘老师）", text(evaluation, R.id.tv_title_base_setting));
        ListView questions = evaluation.findViewById(R.id.lv_teacher_evaluation);
        waitUntil(() -> questions.getCount() == 4);
        // Answers each of the four questions with the same option.
        for (int i = 0; i < 4; i++) {
            ((RadioButton) row(questions, i).findViewById(R.id.rb_teacher_evaluation_fcmy)).performClick();
        }
        // Rows built anew, as when scrolled back into view, show the answers given.
        questions.invalidateViews();
        assertTrue(((RadioButton) row(questions, 0).findViewById(R.id.rb_teacher_evaluation_fcmy)).isChecked());
        evaluation.findViewById(R.id.tv_teacher_evaluation_submit).performClick();
        // Submitting finishes the evaluation screen and starts the score page from it.
        waitUntil(evaluation::isFinishing);
        page = page(shadowOf(evaluation).getNextStartedActivity());
        assertTrue(page, page.contains("<title>生理学 成绩</title>") && page.contains("总评"));

        // A pull that finds no grades any more leaves the rows shown, and they still open their course.
        ((List<?>) field(field(server, "data"), "grades")).clear();
        SwipeRefreshLayout swipe = grades.findViewById(R.id.swipe_refresh_layout_grade);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        // The rows from before the pull are still shown and still open their own course.
        list.performItemClick(row(list, 1), 1, 0);
        assertEquals("药理学", shadowOf(grades).getNextStartedActivity().getStringExtra("course_name"));
    }

    @Test
    public void attendanceListOpensCoursePage() throws Exception {
        Activity attendance = open(tap(userPage(), R.id.ll_user_attendance_query));
        ListView list = attendance.findViewById(R.id.lv_attendance_query);
        waitUntil(() -> list.getCount() == 4);
        assertEquals("人体解剖学", text(row(list, 0), R.id.tv_attendance_course_name));
        list.performItemClick(row(list, 0), 0, 0);
        String page = page(shadowOf(attendance).getNextStartedActivity());
        // The attendance page sums the course's records: 3 sessions, 1 absence and 1 late.
        assertTrue(page, page.contains("人体解剖学 考勤记录") && page.contains("共3次，缺勤1次，迟到1次"));

        // A pull that finds no courses any more leaves the rows shown, and they still open their course.
        for (Object student : (List<?>) field(field(server, "data"), "students")) {
            ((List<?>) field(student, "courses")).clear();
        }
        SwipeRefreshLayout swipe = attendance.findViewById(R.id.swipe_refresh_layout_attendance);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("人体解剖学", shadowOf(attendance).getNextStartedActivity().getStringExtra("course_name"));
    }

    @Test
    public void notesPageShowsBundledNotes() throws Exception {
        Activity notes = open(tap(userPage(), R.id.ll_user_attention));
        assertEquals("注意事项", text(notes, R.id.tv_title_base_setting));
        String url = shadowOf((WebView) notes.findViewById(R.id.webview_attention)).getLastLoadedUrl();
        // The notes come from a bundled asset, not from the server.
        assertEquals("file:///android_asset/attention.html", url);
        try (InputStream in = app.getAssets().open("attention.html")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("注意事项"));
        }
    }

    @Test
    public void updateCheckFindsNoneOrDownloadsNewerVersion() throws Exception {
        Activity settings = open(tap(userPage(), R.id.ll_user_setting));
        // Makes the server's latest version equal to the current 2.8.30, so no update is offered.
        System.setProperty("stubserver.latestVersion", "2.8.30");
        try {
            settings.findViewById(R.id.ll_setting_vertion_update).performClick();
            waitUntil(() -> "无新版本可更新！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        } finally {
            // Cleared in finally so later checks get the server's default, which offer expects to
            // be 2.9.0.
            System.clearProperty("stubserver.latestVersion");
        }

        // The download is written to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File apk = new File(Environment.getExternalStorageDirectory(), "online_exam/kmyj_online_exam.apk");
        // A download that does not read as this app, signed with the same key, is deleted, not installed.
        offer(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "版本更新文件下载出错！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(apk.exists());

        // Android's package parser: the downloaded file reads as this app, signed with the same key.
        Signature key = new Signature("0a0b0c");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{key};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        // Without this the install screen is not started.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        offer(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] install = new Intent[1];
        waitUntil(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The downloaded file must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/app/kmyj_online_exam.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void identificationDebugAndCertificatePagesOpen() throws Exception {
        MainActivity main = userPage();
        ImageView head = main.findViewById(R.id.headImage);
        // The head image has to change from its first drawable before the row is tapped.
        waitForImage(head, head.getDrawable());
        // UserFragment hides the row; its click opens the page on the certified portrait.
        Intent intent = tap(main, R.id.ll_identification);
        assertEquals("backImage", intent.getStringExtra("type"));
        assertTrue(intent.getStringExtra("url").endsWith("fileName=selfshot/2019001.jpg"));
        Activity identification = open(intent);
        ImageView image = identification.findViewById(R.id.iv_identification);
        // Passing null accepts any drawable that appears.
        waitForImage(image, null);
        assertEquals(View.GONE, identification.findViewById(R.id.tv_identification_no_image).getVisibility());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.btn_debug).performClick();
        String info = text(debug, R.id.tv_text);
        // Reads the diagnostics text the debug button writes and checks two of its lines.
        assertTrue(info, info.contains("AMR is in receiver-list. with 1") && info.contains("config mi push"));

        Certificate certificate = Robolectric.buildActivity(Certificate.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        certificate.getWindow().getDecorView().findViewsWithText(found, "证书", View.FIND_VIEWS_WITH_TEXT);
        // The certificate screen has exactly one view whose text contains 证书.
        assertEquals(1, found.size());
    }

    /** Taps the version row and returns the update offer. */
    private AlertDialog offer(Activity settings) throws Exception {
        // Each tap runs a new version check; with the property cleared, the server reports 2.9.0.
        settings.findViewById(R.id.ll_setting_vertion_update).performClick();
        waitUntil(() -> "有新版本是否更新？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer states both versions, current first.
        assertEquals("当前版本：v2.8.30\n最新版本：v2.9.0", shadowOf(offer).getMessage().toString());
        return offer;
    }

    /** Logs in as 2019001 and opens the user tab, waiting for the student to load. */
    private MainActivity userPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("2019001", "123456")).setup().get();
        ((BottomNavigationBar) main.findViewById(R.id.navigation_main)).selectTab(3);
        // The name label holds only its prefix until the student has loaded.
        waitUntil(() -> !"姓名:".equals(text(main, R.id.tv_user_name)));
        return main;
    }

    /** Waits for Picasso to show the image; it hands finished images over in batches 200 ms apart. */
    private void waitForImage(ImageView view, Object before) throws Exception {
        waitUntil(() -> {
            // Each poll moves the main looper 200 ms forward, long enough for one batch of images
            // to be delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return view.getDrawable() != null && view.getDrawable() != before;
        });
    }

    /**
     * Returns the intent the tap started, or null if it started none.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        // Builds whatever activity the intent names, so one helper serves every screen.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /** Opens a web page screen and fetches what its WebView loads, with the cookies it was given. */
    private static String page(Intent intent) throws Exception {
        // The URL the screen's WebView loaded; the server itself is never shown in a WebView here.
        String url = shadowOf((WebView) open(intent).findViewById(R.id.webview_base)).getLastLoadedUrl();
        // Sends the cookies CookieManager holds for that URL, so the server sees the same session
        // as the app.
        Request request = new Request.Builder().url(url).header("Cookie", CookieManager.getInstance().getCookie(url)).build();
        return new String(new OkHttpClient().newCall(request).execute().body().bytes(), StandardCharsets.UTF_8);
    }

    /** The list row at the position, after laying the list out. */
    private static View row(ListView list, int position) {
        // A fixed 480 × 4000 layout makes every row in these short lists a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child indexes count from the first visible row, so the position is offset by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
