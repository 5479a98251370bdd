/*
 * Drives the exam tab under Robolectric: listing exams with their states, passing the timed
 * warning dialog, answering and submitting papers, the beacon check before a monitored exam,
 * exercises and test questions from settings, and the entry limits. The tall screen qualifier
 * gives the recycler room to lay out the rows that row() reads by position, as findViewByPosition
 * sees only laid-out views. Helpers chain: examTab logs in and waits for the list, a start button
 * leads through acceptWarning to an intent, and openExam builds the exam screen and waits until
 * its paper and student are shown and no call is running or queued. Dialogs are read as the latest
 * alert dialog.
 */
package com.jalrelia.kmyjexamapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.jalrelia.kmyjexamapp.bean.ExamListInfo;
import com.jalrelia.kmyjexamapp.exam.ExamNewActivity;
import com.jalrelia.kmyjexamapp.user.ClassSignInActivity;
import com.jalrelia.kmyjexamapp.user.SettingActivity;
import com.jalrelia.kmyjexamapp.util.AesUtils;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The exam tab: the list, entering an exam, taking it, the beacon check, the exercise, test questions. */
@Config(qualifiers = "w360dp-h1200dp")
public class ExamTest extends AppTestBase {

    /**
     * Each row carries room, course and a button whose text and enabled state follow the exam's
     * state; only exam 1 can be started, and its paper loads with five questions. Emptied exams on
     * the server then leave the earlier rows in place.
     */
    @Test
    public void listShowsEachStateAndOpenExamDownloadsPaper() throws Exception {
        ActivityController<MainActivity> main = examTab("2019001");
        // Rows in the server's order: exams 1..7 (rooms 11..17).
        assertRow(main, 0, "(11)人体解剖学", "开始考试", true);
        assertRow(main, 1, "(12)病理学", "尚未开始", false);
        assertRow(main, 2, "(13)生理学", "考试结束", false);
        // Row 4 is an exercise, and its progress shows one try out of five.
        assertEquals("(1/5)", ((TextView) row(main, 4).findViewById(R.id.tv_exam_exercise_progress)).getText());
        assertRow(main, 5, "(16)药理学", "考试结束", false);

        startButton(main, 0).performClick();
        Intent intent = acceptWarning(main);
        assertEquals(1, ((ExamListInfo) intent.getSerializableExtra("exam_info")).getId());

        // The paper opens on its first question with none answered.
        ExamNewActivity exam = openExam(intent);
        assertEquals("答题统计(已答:0，题目总数:5)", text(exam, R.id.tv_exam_answer_total));
        assertEquals("1、人体最大的器官是", text(exam, R.id.tv_exam_question_description));
        assertFalse(exam.isFinishing());

        // The exams withdrawn on the server: back on the list, the empty reply keeps the rows shown.
        ((List<?>) field(field(server, "data"), "exams")).clear();
        // The restart cycle reloads the list; the empty reply only toasts while the error label
        // stays hidden.
        main.pause().stop().restart().start().resume();
        waitUntil(() -> "暂无考试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.get().findViewById(R.id.tv_exam_list_error).getVisibility());
        assertRow(main, 0, "(11)人体解剖学", "开始考试", true);
    }

    /**
     * Two screens open the same paper; the first is marked 60 and closes, and the second's submit
     * is refused as a duplicate and its dialog closes it.
     */
    @Test
    public void examAnsweredAndSubmittedOnceDuplicateRefused() throws Exception {
        ActivityController<MainActivity> main = examTab("2019001");
        startButton(main, 0).performClick();
        Intent intent = acceptWarning(main);
        ExamNewActivity first = openExam(intent);
        ExamNewActivity second = openExam(intent);

        // Paper: 101 B, 102 A (single), 103 ACD, 104 BC (multiple), 105 A (true/false); 20 points each.
        first.findViewById(R.id.rb_exam_single_B).performClick();
        first.findViewById(R.id.tv_exam_next).performClick();
        first.findViewById(R.id.rb_exam_single_A).performClick();
        // Going back shows question 1 with B still checked, so answers survive moving between
        // questions.
        first.findViewById(R.id.tv_exam_last).performClick();
        assertEquals("1、人体最大的器官是", text(first, R.id.tv_exam_question_description));
        assertTrue(((RadioButton) first.findViewById(R.id.rb_exam_single_B)).isChecked());
        // The multiple-choice section button jumps to its first question, number 3.
        first.findViewById(R.id.rb_exam_select_menu).performClick();
        assertEquals("3、下列属于下肢骨的是", text(first, R.id.tv_exam_question_description));
        for (int id : new int[]{R.id.cb_exam_select_A, R.id.cb_exam_select_C, R.id.cb_exam_select_D}) {
            first.findViewById(id).performClick();
        }
        first.findViewById(R.id.tv_exam_next).performClick();
        first.findViewById(R.id.cb_exam_select_B).performClick(); // 104 wrong: B only
        first.findViewById(R.id.rb_exam_judge_menu).performClick();
        first.findViewById(R.id.rb_exam_judge_correct).performClick();
        // All five count as answered because 105 was answered correct before being changed below.
        assertEquals("答题统计(已答:5，题目总数:5)", text(first, R.id.tv_exam_answer_total));
        // Only unanswered shown: none before 105, so it stays, and a new answer goes to it.
        first.findViewById(R.id.cb_exam_only_show_not_answer).performClick();
        first.findViewById(R.id.tv_exam_last).performClick();
        assertEquals("前面已经没有未答题目了", ShadowToast.getTextOfLatestToast());
        first.findViewById(R.id.rb_exam_judge_wrong).performClick(); // 105 wrong

        // Three of five right at 20 points each gives 3 × 20 = 60: 101, 102 and 103 match, 104 (B
        // for BC) and 105 do not.
        submit(first);
        // The mark comes back from the server, so the dialog title is polled.
        waitUntil(() -> "考试结束".equals(title()));
        assertEquals("卷面成绩:60", dialogMessage());
        click(button(AlertDialog.BUTTON_POSITIVE));
        assertTrue(first.isFinishing());

        // The same paper entered on a second screen: the server refuses it as duplicated, and its
        // dialog closes the screen instead of inviting a retry.
        submit(second);
        waitUntil(() -> "交卷失败".equals(title()));
        assertTrue(dialogMessage().contains("不能重复提交"));
        click(button(AlertDialog.BUTTON_POSITIVE));
        assertTrue(second.isFinishing());
    }

    /**
     * With permissions granted, Bluetooth LE on and the beacon service bound, a beacon from
     * another teacher leaves the found box clear, the monitor's beacon ticks it, and the sign-in
     * result sent back to the list leads to the warning and an exam intent carrying the beacon.
     */
    @Test
    public void beaconExamChecksTeacherBeaconThenOpens() throws Exception {
        ActivityController<MainActivity> main = examTab("2019001");
        for (String permission : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}) {
            shadowOf(app).grantPermissions(permission);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bindBeaconService();
        // Earlier notifiers are removed so the wait below sees only those the sign-in screen adds.
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();

        // Exam 4 (room 14) needs the beacon of its monitor teacher 1002.
        startButton(main, 3).performClick();
        Intent check = shadowOf(main.get()).getNextStartedActivity();
        ClassSignInActivity signIn = Robolectric.buildActivity(ClassSignInActivity.class, check).setup().get();
        waitUntil(() -> !BeaconManager.getInstanceForApplication(app).getRangingNotifiers().isEmpty());
        CheckBox found = signIn.findViewById(R.id.beaconFound);

        range("1001");
        // 1001 is not the monitor 1002, so the box stays clear.
        assertFalse(found.isChecked());
        range("1002");
        assertTrue(found.isChecked());
        assertTrue(signIn.findViewById(R.id.btn_sign_in).isEnabled());
        signIn.findViewById(R.id.btn_sign_in).performClick();
        // The sign-in button returns REQUEST_CODE_RESULT_OK as the screen's result.
        assertEquals(ClassSignInActivity.REQUEST_CODE_RESULT_OK, shadowOf(signIn).getResultCode());

        // receiveResult hands the sign-in result to the list screen as if that screen had
        // returned, which continues to the warning.
        shadowOf(main.get()).receiveResult(check, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        Intent intent = acceptWarning(main);
        // The beaconInfo extra is JSON whose major is the monitor's id.
        assertTrue(intent.getStringExtra("beaconInfo").contains("\"major\":\"1002\""));
        ExamNewActivity exam = openExam(intent);
        assertEquals("答题统计(已答:0，题目总数:3)", text(exam, R.id.tv_exam_answer_total));
        assertFalse(exam.isFinishing());
    }

    @Test
    public void exerciseFromExamListCountsTheTry() throws Exception {
        ActivityController<MainActivity> main = examTab("2019001");
        // Row 4 holds the exercise rather than a formal exam.
        View exercise = row(main, 4);
        assertEquals("综合练习", ((TextView) exercise.findViewById(R.id.tv_exam_exercise_type)).getText());
        exercise.findViewById(R.id.btn_exam_exercise).performClick();
        // An exercise skips the green time, the qualification and the warning page.
        waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        ExamNewActivity exam = openExam(shadowOf(main.get()).getNextStartedActivity());

        // Paper: 109 D, 110 ABC, 111 A.
        exam.findViewById(R.id.tv_exam_next).performClick();
        for (int id : new int[]{R.id.cb_exam_select_A, R.id.cb_exam_select_B, R.id.cb_exam_select_C}) {
            exam.findViewById(id).performClick();
        }
        exam.findViewById(R.id.tv_exam_next).performClick();
        exam.findViewById(R.id.rb_exam_judge_correct).performClick();
        // Two steps back return to 109, still unanswered.
        exam.findViewById(R.id.tv_exam_last).performClick();
        exam.findViewById(R.id.tv_exam_last).performClick();
        // Only unanswered shown: none after 109, so it stays, and its answer goes to it.
        exam.findViewById(R.id.cb_exam_only_show_not_answer).performClick();
        exam.findViewById(R.id.tv_exam_next).performClick();
        assertEquals("已经是最后一题了", ShadowToast.getTextOfLatestToast());
        // With 109 set to D, all three answers match the paper, so the mark is 100.
        exam.findViewById(R.id.rb_exam_single_D).performClick();
        submit(exam);
        waitUntil(() -> "考试结束".equals(title()));
        assertEquals("卷面成绩:100", dialogMessage());

        // Back on the list, the try is counted.
        main.pause().stop().restart().start().resume();
        waitUntil(() -> "(2/5)".equals(((TextView) row(main, 4).findViewById(R.id.tv_exam_exercise_progress)).getText().toString()));
    }

    /**
     * Without a session the server's own refusal is shown; after login, questions 101 and 103 open
     * in test mode with two questions and an exit button that closes the screen.
     */
    @Test
    public void testQuestionsFromSettingsOpenInTestMode() throws Exception {
        // Without a session the server refuses: its reason is told, not the update failure.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        askTestQuestions(setting);
        waitUntil(() -> "未登录或会话已失效，请重新登录".equals(dialogMessage()));

        login("2019001", "123456");
        askTestQuestions(setting);
        waitUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
        // The exam screen is started from the settings screen, not from the list.
        ExamNewActivity exam = openExam(shadowOf(setting).getNextStartedActivity());
        assertEquals("答题统计(已答:0，题目总数:2)", text(exam, R.id.tv_exam_answer_total));
        assertEquals("退出", text(exam, R.id.tv_exam_submit));
        // No true/false questions: that section shows the last question.
        exam.findViewById(R.id.rb_exam_judge_menu).performClick();
        assertEquals("2、下列属于下肢骨的是", text(exam, R.id.tv_exam_question_description));
        // In test mode the submit button exits straight away, with no confirm dialog.
        exam.findViewById(R.id.tv_exam_submit).performClick();
        assertTrue(exam.isFinishing());
    }

    @Test
    public void entryRefusedPastGreenTimeReentryLimitAndWithoutQualification() throws Exception {
        ActivityController<MainActivity> main = examTab("2019001");
        // Exam 7 (room 17) started 60 minutes ago; the green time is 30.
        startButton(main, 6).performClick();
        // Exam 7 started 60 minutes ago, past its 30-minute green time, so entry is refused with a
        // dialog.
        waitUntil(() -> "考试已开始30分钟，无法进入！".equals(dialogMessage()));

        // Exam 1 may be entered three times; then its button locks and the server refuses a fourth.
        startButton(main, 0).performClick();
        Intent intent = acceptWarning(main);
        // The same intent enters exam 1 three times, each staying open.
        for (int i = 0; i < 3; i++) {
            assertFalse(openExam(intent).isFinishing());
        }
        // After the third entry the reloaded list shows exam 1 as ended and its button disabled.
        main.pause().stop().restart().start().resume();
        waitUntil(() -> "考试结束".equals(startButton(main, 0).getText().toString()));
        assertFalse(startButton(main, 0).isEnabled());
        // A fourth screen built on the same intent is closed by the server's refusal, whose reason
        // reaches a toast.
        ExamNewActivity fourth = Robolectric.buildActivity(ExamNewActivity.class, intent).setup().get();
        waitUntil(fourth::isFinishing);
        assertEquals("进入考场异常，原因：进入考场已达3次，不能再进入", ShadowToast.getTextOfLatestToast());

        // Student 2019002 lacks the qualification for exam 1.
        ActivityController<MainActivity> other = examTab("2019002");
        startButton(other, 0).performClick();
        waitUntil(() -> dialogMessage() != null && dialogMessage().startsWith("您不具备本次考试资格"));
    }

    @Test
    public void encryptedPaperDecryptsWithItsKey() throws Exception {
        // An encrypted paper's key is the session token and the paper's iv joined by a hyphen.
        byte[] paper = AesUtils.aesEncryptToBytes("[{\"id\":1}]", "token-iv");
        assertEquals("[{\"id\":1}]", AesUtils.aesDecryptByBytes(paper, "token-iv"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in and opens the exam tab of the main screen, its list loaded. */
    private ActivityController<MainActivity> examTab(String account) throws Exception {
        // visible attaches the window so the recycler is laid out and findViewByPosition returns
        // rows.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, login(account, "123456"))
                .setup().visible();
        ((BottomNavigationBar) main.get().findViewById(R.id.navigation_main)).selectTab(2);
        // Waits for the tab's recycler, its adapter and a laid-out first row, so callers may read
        // rows at once.
        waitUntil(() -> recycler(main) != null && recycler(main).getAdapter() != null && row(main, 0) != null);
        return main;
    }

    private RecyclerView recycler(ActivityController<MainActivity> main) {
        return main.get().findViewById(R.id.recycler_view_exam);
    }

    private View row(ActivityController<MainActivity> main, int position) {
        // Returns null for a position that is not laid out.
        return recycler(main).getLayoutManager().findViewByPosition(position);
    }

    private Button startButton(ActivityController<MainActivity> main, int position) {
        return row(main, position).findViewById(R.id.btn_start_exam);
    }

    private void assertRow(ActivityController<MainActivity> main, int position, String course, String state, boolean enabled) {
        assertEquals(course, ((TextView) row(main, position).findViewById(R.id.tv_start_exam_course)).getText());
        assertEquals(state, startButton(main, position).getText());
        assertEquals(enabled, startButton(main, position).isEnabled());
    }

    /** The warning page shown before a formal exam: its enter button waits out the countdown. */
    private Intent acceptWarning(ActivityController<MainActivity> main) throws Exception {
        // The warning is an alert dialog whose custom view is a WebView; waiting for that shape
        // skips any earlier dialog.
        waitUntil(() -> dialog() != null && shadowOf(dialog()).getView() instanceof WebView);
        WebView page = (WebView) shadowOf(dialog()).getView();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/public/exam-warning.jsp"));
        Button enter = button(AlertDialog.BUTTON_POSITIVE);
        // The enter button starts disabled; idling the looper for five seconds of fake time runs
        // the countdown, after which it is enabled.
        assertFalse(enter.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(enter.isEnabled());
        click(enter);
        // Entering starts the exam screen from the list screen.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ExamNewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the exam screen and waits for its paper, its student and its entry to be through. */
    private ExamNewActivity openExam(Intent intent) throws Exception {
        ExamNewActivity exam = Robolectric.buildActivity(ExamNewActivity.class, intent).setup().get();
        // Waits until the answer total is set, the student number is filled and no call is running
        // or queued, so the entry request has also ended.
        waitUntil(() -> text(exam, R.id.tv_exam_answer_total).startsWith("答题统计")
                && !text(exam, R.id.tv_student_no).isEmpty() && networkIdle());
        return exam;
    }

    private boolean networkIdle() {
        // Both counts are checked, since a queued call has not started running yet.
        return OkHttpUtil.getClient(app).getDispatcher().getRunningCallCount() == 0
                && OkHttpUtil.getClient(app).getDispatcher().getQueuedCallCount() == 0;
    }

    private void submit(ExamNewActivity exam) {
        exam.findViewById(R.id.tv_exam_submit).performClick();
        // Every submit first asks for confirmation, and the positive button confirms it.
        assertTrue(dialogMessage().contains("你确定要交卷吗？"));
        click(button(AlertDialog.BUTTON_POSITIVE));
    }

    private void askTestQuestions(SettingActivity setting) {
        setting.findViewById(R.id.btnTestExam).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("101,103");
        click(button(AlertDialog.BUTTON_POSITIVE));
    }

    private static void click(View view) {
        view.performClick();
        // Idling after the click lets its listener's posted work run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Button button(int which) {
        return dialog().getButton(which);
    }

    private static String title() {
        // String.valueOf turns a null title into the text null, while no dialog at all gives null.
        return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getTitle());
    }
}
