/*
 * Drives the home, course, chapter, preview, exercise, material and news screens under Robolectric
 * against the inherited test server, checking what each screen shows and which screen it starts
 * next. Each test logs in, builds an activity through open or an ActivityController, waits for its
 * load to finish, then acts through clicks and ticks. The helpers share the main looper: open and
 * confirm drain it with idle so posted work has run before an assertion, and started removes the
 * next started intent, so each call consumes one intent in start order. Several tests edit the
 * server's data or OkHttpUtil's static roots partway through to force empty or failed replies.
 */
package com.jalrelia.kmyjexamapp;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.jalrelia.kmyjexamapp.adapter.CourseMaterailDetailAdapter;
import com.jalrelia.kmyjexamapp.bean.NoticeInfo;
import com.jalrelia.kmyjexamapp.home.CourseActivity;
import com.jalrelia.kmyjexamapp.home.CourseChapterActivity;
import com.jalrelia.kmyjexamapp.home.CourseMaterailActivity;
import com.jalrelia.kmyjexamapp.home.CourseMaterailDetailActivity;
import com.jalrelia.kmyjexamapp.home.CoursePreviewExerciseActivity;
import com.jalrelia.kmyjexamapp.home.CoursePreviewNewActivity;
import com.jalrelia.kmyjexamapp.home.WebViewActivity;
import com.jalrelia.kmyjexamapp.news.NewsActivity;
import com.jalrelia.kmyjexamapp.news.NewsClassifyFragment;
import com.jalrelia.kmyjexamapp.news.NewsDetailActivity;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.squareup.okhttp.Dispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Home notices and courses, chapters, preview quiz, exercise, materials and news. */
public class CourseTest extends AppTestBase {

    /**
     * Checks the home notice list against the server's three notices, then that a tapped row opens
     * the reader with only that notice while the more link opens it with all three.
     */
    @Test
    public void homeNoticesOpenTheReader() throws Exception {
        MainActivity main = mainScreen();
        ListView notices = main.findViewById(R.id.lv_home_notice);
        // The adapter appears only once the notice reply has been handled, so waiting for it keeps
        // the count assertion from running before the load.
        waitUntil(() -> notices.getAdapter() != null);
        assertEquals(3, notices.getAdapter().getCount());
        assertEquals("期末考试安排通知", text(row(notices, 0), R.id.tv_home_notice_title));
        assertEquals("2024-05-08", text(row(notices, 0), R.id.tv_home_notice_date));

        // The row passed in is freshly built from the adapter, so the item listener receives the
        // same position a real tap would give.
        click(notices, 1);
        ListView reader = open(NewsActivity.class, started(main)).findViewById(R.id.lv_notice_detail);
        assertEquals(1, reader.getAdapter().getCount());
        assertEquals("课堂扫码签到说明", text(row(reader, 0), R.id.tv_notice_title));
        assertTrue(text(row(reader, 0), R.id.tv_notice_content).startsWith("上课时请扫描教师出示的二维码签到"));

        // started already consumed the row tap's intent, so this call returns the intent made by
        // the more link.
        main.findViewById(R.id.tv_home_news_more).performClick();
        reader = open(NewsActivity.class, started(main)).findViewById(R.id.lv_notice_detail);
        // All three notices travel to the reader here, against the single notice passed for a row
        // tap.
        assertEquals(3, reader.getAdapter().getCount());
    }

    /**
     * A course not open for the class only toasts and starts nothing; the first course opens its
     * page, whose checklist rows all carry the tick icon and whose two entries start further
     * screens.
     */
    @Test
    public void courseGridOpensCourseWithQualificationChecklist() throws Exception {
        MainActivity main = mainScreen();
        GridView grid = main.findViewById(R.id.gv_home_course);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(4, grid.getAdapter().getCount());
        click(grid, 3); // 药理学 is not open
        // The toast may come after the tap returns, so its text is waited for rather than read at
        // once.
        waitUntil(() -> "您所在班级尚未开设此课程".equals(ShadowToast.getTextOfLatestToast()));
        // A null next intent shows the closed course started no screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        click(grid, 0);
        CourseActivity course = open(CourseActivity.class, started(main));
        LinearLayout checks = course.findViewById(R.id.ll_course_exam);
        // Checklist rows are added after the course check replies, so an empty layout means the
        // check has not arrived yet.
        waitUntil(() -> checks.getChildCount() > 0);
        assertEquals("人体解剖学", text(course.getWindow().getDecorView(), R.id.tv_course_name));
        // overall result, attendance, preview, exercise (course 1 has no practice row), all passed
        List<String> rows = new ArrayList<>();
        // Row text is gathered in layout order while each state icon is checked, so the list
        // assertion below covers both the order and the all-passed state.
        for (int i = 0; i < checks.getChildCount(); i++) {
            rows.add(text(checks.getChildAt(i), R.id.tv_course_item));
            assertEquals(R.mipmap.gou, resId(checks.getChildAt(i).findViewById(R.id.iv_state_item)));
        }
        assertEquals(asList("具备考试资格", "考勤：缺席次数 1", "课前预习(5.0/10分)", "课后练习(5.0/10分)"), rows);

        course.findViewById(R.id.ll_course_yxlx).performClick();
        // Each started call consumes the intent made by the click just before it, so the two
        // entries are checked one after the other.
        assertEquals(CourseChapterActivity.class.getName(), started(course).getComponent().getClassName());
        course.findViewById(R.id.ll_course_jfzl).performClick();
        // The course id travels as the string extra course_id.
        assertEquals("1", started(course).getStringExtra("course_id"));
    }

    /** A reload that finds no notices and no courses keeps the rows shown, and a tap opens the row tapped. */
    @Test
    public void homeReloadFindingNothingKeepsRowsThatOpen() throws Exception {
        MainActivity main = mainScreen();
        ListView notices = main.findViewById(R.id.lv_home_notice);
        GridView grid = main.findViewById(R.id.gv_home_course);
        waitUntil(() -> notices.getAdapter() != null && grid.getAdapter() != null);
        ((List<?>) field(field(server, "data"), "notices")).clear();
        ((List<?>) field(((List<?>) field(field(server, "data"), "students")).get(0), "courses")).clear();
        // With the notices and the first student's courses cleared on the server, this pull's
        // reply is empty for both lists.
        pull(main.findViewById(R.id.swipe_refresh_layout_home));
        // Both no-data labels show, yet the rows drawn before the reload must still answer taps.
        waitUntil(() -> main.findViewById(R.id.tv_home_notice_no_data).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.tv_home_course_no_data).getVisibility() == View.VISIBLE);
        // Row 1 is still the earlier second notice, so the reader receives it as the first
        // NoticeInfo of the notices extra.
        click(notices, 1);
        Intent reader = started(main);
        assertEquals("课堂扫码签到说明", ((NoticeInfo) reader.getParcelableArrayListExtra("notices").get(0)).getTitle());
        click(grid, 0);
        assertEquals("1", started(main).getStringExtra("course_id"));
    }

    /**
     * The first chapter's row shows one earlier attempt with its best score; its preview page
     * loads the chapter text and offers a redo, and the quiz marks the partly answered
     * multiple-choice question wrong.
     */
    @Test
    public void chapterOpensPreviewAndQuizMarksWrongAnswers() throws Exception {
        login("2019001", "123456");
        CourseChapterActivity chapters = open(CourseChapterActivity.class,
                new Intent(app, CourseChapterActivity.class).putExtra("course_id", "1"));
        ListView list = chapters.findViewById(R.id.lv_course_chapter);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("预习次数：1，最高分：10.0", text(row(list, 0), R.id.tv_course_chapter_preview));

        click(list, 0);
        CoursePreviewExerciseActivity page = open(CoursePreviewExerciseActivity.class, started(chapters));
        Button start = page.findViewById(R.id.btn_start_preview);
        // The start button is enabled only after the page has loaded, so waiting on it orders the
        // click after the load.
        waitUntil(start::isEnabled);
        assertEquals("重做习题", start.getText().toString()); // one attempt so far
        WebView preview = page.findViewById(R.id.webview_course_preview);
        // The preview text is loaded through loadDataWithBaseURL, so the WebView shadow's last
        // data holds it.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("解剖学姿势：身体直立"));

        start.performClick();
        CoursePreviewNewActivity quiz = open(CoursePreviewNewActivity.class, started(page));
        LinearLayout ques = quiz.findViewById(R.id.ll_course_preview_ques);
        // Three question views mean the quiz has been built from the reply.
        waitUntil(() -> ques.getChildCount() == 3);
        // 1001 single (A), 1002 multiple (ABD, answered AB), 1003 true/false (A)
        tick(ques, 0, R.id.rb_item_A);
        // performClick toggles a CheckBox, so ticking A and B leaves both on and D off, which
        // makes 1002 wrong against its key ABD.
        tick(ques, 1, R.id.cb_item_A);
        tick(ques, 1, R.id.cb_item_B);
        tick(ques, 2, R.id.rb_item_A);
        quiz.findViewById(R.id.tv_course_preview_submit).performClick();
        // confirm waits for the mark dialog, presses OK and hands back its message.
        assertEquals("本次成绩：6.00分!", confirm(DialogInterface.BUTTON_POSITIVE));
        // Icons follow question order in the layout: the two right answers get gou, the wrong
        // multiple choice gets cha_big.
        assertEquals(asList(R.mipmap.gou, R.mipmap.cha_big, R.mipmap.gou), marks(ques));
    }

    /** Back on the chapter list, a reload that finds no chapters keeps the rows, and a tap opens the row tapped. */
    @Test
    public void chapterReloadFindingNoneKeepsRowsThatOpen() throws Exception {
        login("2019001", "123456");
        // A controller is kept so the same activity can be taken through pause, stop, restart and
        // resume.
        ActivityController<CourseChapterActivity> chapters = Robolectric.buildActivity(CourseChapterActivity.class,
                new Intent(app, CourseChapterActivity.class).putExtra("course_id", "1")).setup();
        ListView list = chapters.get().findViewById(R.id.lv_course_chapter);
        waitUntil(() -> list.getAdapter() != null);
        ((List<?>) field(field(server, "data"), "chapters")).clear();
        // The restart cycle makes the screen reload, and the cleared server list answers with no
        // chapters, shown by the toast.
        chapters.pause().stop().restart().resume();
        waitUntil(() -> "没有章节数据".equals(ShadowToast.getTextOfLatestToast()));
        // Position 1 is still the second chapter, whose id 12 travels as an int extra.
        click(list, 1);
        assertEquals(12, started(chapters.get()).getIntExtra("chapter_id", 0));
    }

    /**
     * The first chapter's exercise is answered with two right and one wrong; submitting shows the
     * score, marks each question, turns submit into a redo, and the dialog's detail button starts
     * the result web page with the student's session cookie.
     */
    @Test
    public void exerciseMarkedAndResultPageOpens() throws Exception {
        login("2019001", "123456");
        CoursePreviewExerciseActivity page = open(CoursePreviewExerciseActivity.class,
                new Intent(app, CoursePreviewExerciseActivity.class).putExtra("chapter_id", 11).putExtra("course_id", 1));
        LinearLayout ques = page.findViewById(R.id.ll_course_exercise_ques);
        waitUntil(() -> ques.getChildCount() == 3);
        // 1101 single (B), 1102 multiple (AC, ticked C then A), 1103 true/false (B, answered A)
        tick(ques, 0, R.id.rb_item_B);
        // Ticking C before A shows that the marking does not depend on the order boxes were
        // ticked.
        tick(ques, 1, R.id.cb_item_C);
        tick(ques, 1, R.id.cb_item_A);
        tick(ques, 2, R.id.rb_item_A);
        TextView submit = page.findViewById(R.id.tv_course_exercise_submit);
        submit.performClick();
        assertEquals("提交成功,本次成绩：8分", confirm(DialogInterface.BUTTON_POSITIVE)); // 查看详情
        assertEquals(asList(R.mipmap.gou, R.mipmap.gou, R.mipmap.cha_big), marks(ques));
        // After a submit the same button reads redo.
        assertEquals("重做", submit.getText().toString());

        // The positive button of the mark dialog started the result page, so this intent comes
        // from the dialog.
        Intent result = started(page);
        assertEquals("练习结果", result.getStringExtra("title"));
        WebViewActivity web = open(WebViewActivity.class, result);
        // The WebView's shadow records the last URL handed to loadUrl.
        String url = shadowOf((WebView) web.findViewById(R.id.webview_base)).getLastLoadedUrl();
        // WebRoot is read from the static field, so the expected prefix follows whatever root the
        // tests have set.
        assertTrue(url.startsWith(OkHttpUtil.WebRoot + "KmmcKnowledge.action?verb=get&target=exerciseResult&attemptId="));
        // the page is asked for with the student's session
        assertTrue(CookieManager.getInstance().getCookie(url).contains("="));
    }

    /**
     * The first chapter's material rows each get the view holder of their file kind; the pdf
     * button downloads the file and starts a viewer, a missing viewer app and a dropped download
     * each toast, and an emptied or failing reload keeps the rows or toasts.
     */
    @Test
    public void materialsShowEachKindAndPdfDownloads() throws Exception {
        login("2019001", "123456");
        CourseMaterailActivity chapters = open(CourseMaterailActivity.class,
                new Intent(app, CourseMaterailActivity.class).putExtra("course_id", "1"));
        ListView list = chapters.findViewById(R.id.lv_course_materail);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        click(list, 0);
        // Granted before the detail screen is built, so a permission check made there passes
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CourseMaterailDetailActivity detail = open(CourseMaterailDetailActivity.class, started(chapters));
        RecyclerView rows = detail.findViewById(R.id.rv_course_materail);
        waitUntil(() -> rows.getAdapter() != null);
        // The recycler is measured and laid out by hand at a tall size so that all five rows get
        // view holders; without a layout findViewHolderForAdapterPosition finds none.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 10000);
        // pdf, mp4, mp3, aac, jpg
        List<Class<?>> kinds = new ArrayList<>();
        // Holder classes taken in adapter order show which view type the adapter chose for each
        // file kind, both audio kinds sharing VoiceViewHolder.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            kinds.add(rows.findViewHolderForAdapterPosition(i).getClass());
        }
        assertEquals(asList(CourseMaterailDetailAdapter.PdfViewHolder.class, CourseMaterailDetailAdapter.VideoViewHolder.class,
                CourseMaterailDetailAdapter.VoiceViewHolder.class, CourseMaterailDetailAdapter.VoiceViewHolder.class,
                CourseMaterailDetailAdapter.ImageViewHolder.class), kinds);

        // The button view is kept so the later clicks reuse the same row's button.
        View pdfButton = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_materail_pdf);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_materail_pdf).performClick();
        // The download ends after the click returns, so the viewer intent is waited for with peek,
        // which leaves it in place for started.
        waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent viewer = started(detail);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The saved file is compared byte for byte with the server's copy of the chapter's pdf.
        File pdf = new File(Environment.getExternalStorageDirectory(), "在线学习App/绪论讲义.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/course1/ch11/intro.pdf")),
                Files.readAllBytes(pdf.toPath()));

        // With no app to show a pdf, a toast says so.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the same click now ends in the no-app toast.
        pdfButton.performClick();
        waitUntil(() -> "没有相应的应用程序打开pdf文件！".equals(ShadowToast.getTextOfLatestToast()));
        // A download whose connection drops midway keeps no part of the file.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler declares 100000 bytes but writes 5000 and closes, so the client sees the
        // body end short.
        dropping.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        dropping.start();
        // UploadDir is static, so pointing it at the dropping server sends the next download
        // there.
        OkHttpUtil.UploadDir = "http://127.0.0.1:" + dropping.getAddress().getPort() + "/";
        // The earlier copy is deleted first, so a file found afterwards could only come from the
        // failed download.
        assertTrue(pdf.delete());
        pdfButton.performClick();
        waitUntil(() -> "pdf文件下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        // stop(0) closes the server at once without waiting for open exchanges.
        dropping.stop(0);
        assertFalse(pdf.exists());

        // A pull that finds no chapters keeps the rows, and a tap opens the row tapped.
        ((List<?>) field(field(server, "data"), "chapters")).clear();
        // The chapters were cleared on the server, so this pull's reply is an empty list.
        pull(chapters.findViewById(R.id.swipe_refresh_layout_materail));
        waitUntil(() -> "暂无内容！".equals(ShadowToast.getTextOfLatestToast()));
        click(list, 0);
        // The materials intent carries the chapter under the key chapter, not chapter_id as the
        // exercise screens use.
        assertEquals(11, started(chapters).getIntExtra("chapter", 0));
        // An error page in place of the list ends in the failure toast.
        OkHttpUtil.WebRoot = "http://127.0.0.1:" + server.getPort() + "/missing/";
        pull(chapters.findViewById(R.id.swipe_refresh_layout_materail));
        waitUntil(() -> "获取参考资料失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the news tab and checks the three tab titles and each tab's first row; a row opens the
     * detail with title, date and body; a detach and attach rebuilds a pager that loads its pages;
     * and a pull made with the server stopped and the screen destroyed must leave no call running.
     */
    @Test
    public void newsTabsListedAndItemOpensDetail() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, login("2019001", "123456")).setup();
        MainActivity main = controller.get();
        // idle drains the main looper so the login and the first page's load have been handled
        // before the tab is switched.
        idle();
        ((BottomNavigationBar) main.findViewById(R.id.navigation_main)).selectTab(1);
        idle();
        TabLayout tabs = main.findViewById(R.id.tablayout_news);
        tabs.getTabAt(2).select(); // the third page is made only when the pager reaches it
        String[] titles = new String[3];
        ListView[] lists = new ListView[3];
        // Titles and lists are reread on every poll, since page fragments are made as the pager
        // moves; a null list means that page has no view yet.
        waitUntil(() -> {
            for (int i = 0; i < 3; i++) {
                titles[i] = tabs.getTabAt(i).getText().toString();
                // The tabs are expected to hold sources 2, 3 and 1 from left to right, so index i
                // pairs each title with its own list.
                lists[i] = newsList(main, new int[]{2, 3, 1}[i]);
                if (lists[i] == null || lists[i].getAdapter() == null) return false;
            }
            return true;
        });
        assertArrayEquals(new String[]{"时政新闻", "学校新闻", "学院新闻"}, titles);
        assertEquals("图书馆延长开放时间", text(row(lists[0], 0), R.id.tv_news_title));
        assertEquals("“健康中国”主题讲座", text(row(lists[1], 0), R.id.tv_news_title));
        assertEquals("学院召开2024年教学工作会议", text(row(lists[2], 0), R.id.tv_news_title));
        // The third tab's list holds two rows.
        assertEquals(2, lists[2].getAdapter().getCount());

        click(lists[0], 0);
        NewsDetailActivity detail = open(NewsDetailActivity.class, started(main));
        TextView title = detail.findViewById(R.id.tv_news_detail_title);
        // The detail title is filled only after its reply, so an empty title means the detail has
        // not loaded.
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("图书馆延长开放时间", title.getText().toString());
        assertEquals("发布于 2024-05-09 11:00:00", text(detail.getWindow().getDecorView(), R.id.tv_news_detail_date));
        WebView article = detail.findViewById(R.id.webview_news_detail);
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("图书馆开放时间延长至晚上十一点"));

        // The news page's view made anew (its fragment detached and attached, as a host swapping
        // pages does): the new pager shows its pages, loaded, not blank.
        Fragment news = main.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        // commitNow runs each transaction at once, so the news view is torn down and rebuilt
        // before the pager is looked up.
        main.getSupportFragmentManager().beginTransaction().detach(news).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(news).commitNow();
        // The pager is looked up after the attach, since the view found before the detach is gone.
        View pager = main.findViewById(R.id.viewpager_news);
        waitUntil(() -> {
            ListView list = pager.findViewById(R.id.lv_news_classify);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });

        // Pulled to refresh, and the screen left before the reply, here a failure: it is let go.
        server.stop();
        // The server is stopped, so this pull's call can only fail.
        pull(pager.findViewById(R.id.swipe_refresh_layout_news_classify));
        // The screen is destroyed before that failure is handled.
        controller.pause().stop().destroy();
        // Zero running calls means the failed call has ended; idle then runs anything its callback
        // posted, so a crash on the destroyed screen would fail the test.
        waitUntil(() -> OkHttpUtil.getClient(app).getDispatcher().getRunningCallCount() == 0);
        idle();
    }

    /**
     * Preview marking: below 60% on a first attempt is void and offers a redo with every wrong
     * answer crossed; an all-right sheet comes back as "[]" (nothing crossed) and, counted as the
     * second attempt, offers no redo; a third submit is refused, and an unanswered sheet is not sent.
     */
    @Test
    public void previewMarkingRules() throws Exception {
        login("2019001", "123456");
        // Chapter 12 with material 202 holds two questions.
        Intent intent = new Intent(app, CoursePreviewNewActivity.class)
                .putExtra("chapter_id", 12).putExtra("course_id", 1).putExtra("material_id", 202);
        CoursePreviewNewActivity quiz = open(CoursePreviewNewActivity.class, intent);
        LinearLayout ques = quiz.findViewById(R.id.ll_course_preview_ques);
        TextView submit = quiz.findViewById(R.id.tv_course_preview_submit);
        waitUntil(() -> ques.getChildCount() == 2);
        // 1004 single (C), 1005 true/false (B)
        tick(ques, 0, R.id.rb_item_A);
        tick(ques, 1, R.id.rb_item_A);
        submit.performClick();
        waitUntil(() -> dialogMessage() != null && dialogMessage().startsWith("本次成绩"));
        // Back is pressed on the mark dialog first; confirm then still finds a showing dialog with
        // the mark, so back did not dismiss it.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // the back key does not skip the marking
        // Both answers wrong gives 0 of 10, below 60% of the total, so the attempt is void.
        assertEquals("本次成绩：0.00分,低于总分的60%成绩无效,重新来过吧!", confirm(DialogInterface.BUTTON_POSITIVE));
        assertEquals(asList(R.mipmap.cha_big, R.mipmap.cha_big), marks(ques));
        assertEquals("重做", submit.getText().toString());

        // After the redo press, submit is waited on until it is enabled before new answers are
        // ticked.
        submit.performClick();
        waitUntil(submit::isEnabled);
        tick(ques, 0, R.id.rb_item_C);
        tick(ques, 1, R.id.rb_item_B);
        submit.performClick();
        assertEquals("本次成绩：10.00分!", confirm(DialogInterface.BUTTON_POSITIVE));
        assertEquals(asList(R.mipmap.gou, R.mipmap.gou), marks(ques));
        // This valid mark used the second attempt, so submit is hidden rather than offered as a
        // redo.
        assertEquals(View.GONE, submit.getVisibility());

        // A new screen on the same chapter starts with no answers ticked.
        quiz = open(CoursePreviewNewActivity.class, intent);
        LinearLayout again = quiz.findViewById(R.id.ll_course_preview_ques);
        waitUntil(() -> again.getChildCount() == 2);
        quiz.findViewById(R.id.tv_course_preview_submit).performClick();
        // The empty sheet is stopped with the unfinished prompt before anything is sent.
        assertEquals("有题目尚未完成!", confirm(DialogInterface.BUTTON_POSITIVE));
        tick(again, 0, R.id.rb_item_C);
        tick(again, 1, R.id.rb_item_B);
        quiz.findViewById(R.id.tv_course_preview_submit).performClick();
        // With both answered, the server now refuses a third attempt.
        assertEquals("本章预习已提交2次，不能再提交", confirm(DialogInterface.BUTTON_POSITIVE));
    }

    /** An exercise or preview left before its mark arrives shows no dialog on the closed screen. */
    @Test
    public void markArrivingAfterTheScreenClosedShowsNoDialog() throws Exception {
        login("2019001", "123456");
        ActivityController<CoursePreviewExerciseActivity> page = Robolectric.buildActivity(CoursePreviewExerciseActivity.class,
                new Intent(app, CoursePreviewExerciseActivity.class).putExtra("chapter_id", 11).putExtra("course_id", 1)).setup();
        LinearLayout ques = page.get().findViewById(R.id.ll_course_exercise_ques);
        waitUntil(() -> ques.getChildCount() == 3);
        tick(ques, 0, R.id.rb_item_B);
        tick(ques, 1, R.id.cb_item_A);
        tick(ques, 2, R.id.rb_item_A);
        // The same helper then runs for a preview on the first chapter.
        leaveBeforeReply(page, page.get().findViewById(R.id.tv_course_exercise_submit));

        ActivityController<CoursePreviewNewActivity> quiz = Robolectric.buildActivity(CoursePreviewNewActivity.class,
                new Intent(app, CoursePreviewNewActivity.class).putExtra("chapter_id", 11).putExtra("course_id", 1).putExtra("material_id", 201)).setup();
        LinearLayout questions = quiz.get().findViewById(R.id.ll_course_preview_ques);
        waitUntil(() -> questions.getChildCount() == 3);
        tick(questions, 0, R.id.rb_item_A);
        tick(questions, 1, R.id.cb_item_A);
        tick(questions, 2, R.id.rb_item_A);
        leaveBeforeReply(quiz, quiz.get().findViewById(R.id.tv_course_preview_submit));
    }

    /** Submits, closes the screen while the reply is held back, then lets the reply in. */
    private void leaveBeforeReply(ActivityController<?> screen, View submit) throws Exception {
        // The latch holds every new call's thread before it runs, so no reply can arrive until the
        // screen is gone.
        CountDownLatch reply = new CountDownLatch(1);
        // A Dispatcher on a pool whose beforeExecute waits on the latch replaces the client's own;
        // with no core threads and a SynchronousQueue, each call gets its own thread, up to eight.
        OkHttpUtil.getClient(app).setDispatcher(new Dispatcher(new ThreadPoolExecutor(0, 8, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            protected void beforeExecute(Thread thread, Runnable call) {
                try {
                    reply.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the pool thread can see it.
                    Thread.currentThread().interrupt();
                }
            }
        }));
        submit.performClick();
        // The dialog showing now is remembered so the last check can tell whether a later one
        // appeared.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // finish and then the destroy cycle close the screen fully before the reply is let in.
        screen.get().finish();
        screen.pause().stop().destroy();
        reply.countDown();
        // Zero running calls means the released call has finished; idle then runs anything its
        // callback posted to the main thread.
        waitUntil(() -> OkHttpUtil.getClient(app).getDispatcher().getRunningCallCount() == 0);
        idle();
        // The latest dialog is still the one remembered, so the late mark opened none.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    private MainActivity mainScreen() throws Exception {
        // Every test on the main screen uses the same student and password.
        return open(MainActivity.class, login("2019001", "123456"));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create through resume, and idle then drains the main looper so work those
        // steps posted has run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // intent in start order; none fails with the message no screen started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        return intent;
    }

    private static View row(AdapterView<?> list, int position) {
        // A new row view is built with no recycled view, so it reflects the adapter's data now
        // rather than what is drawn.
        return list.getAdapter().getView(position, null, list);
    }

    private static void click(AdapterView<?> list, int position) {
        // performItemClick with id 0 calls the list's item listener as a tap on that row would.
        list.performItemClick(row(list, position), position, 0);
    }

    /**
     * The question view must hold a CompoundButton with that id; performClick toggles it, so a
     * second tick would clear it.
     */
    private static void tick(LinearLayout questions, int index, int id) {
        ((CompoundButton) questions.getChildAt(index).findViewById(id)).performClick();
    }

    private static int resId(ImageView image) {
        // The drawable's shadow tells which resource created it, letting icons be compared by
        // resource id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The mark icon of each question. */
    private static List<Integer> marks(LinearLayout questions) {
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < questions.getChildCount(); i++) {
            marks.add(resId(questions.getChildAt(i).findViewById(R.id.iv_question_result)));
        }
        return marks;
    }

    /** Waits for a dialog with a message, presses its button and returns the message. */
    private String confirm(int button) throws Exception {
        // Only a showing dialog with a non-empty message is taken, so one still without its
        // message is not read.
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !TextUtils.isEmpty(shadowOf(dialog).getMessage());
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing the button and then idling lets its listener's effects, such as started screens
        // and marks, happen before the caller checks them.
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    private static ListView newsList(MainActivity main, int source) {
        // Scans the child fragments of the page held in fl_main for the news fragment with that
        // source argument and a view, returning null while that page is not yet made.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.fl_main).getChildFragmentManager().getFragments()) {
            if (f instanceof NewsClassifyFragment && f.getArguments().getInt("source") == source && f.getView() != null) {
                return f.getView().findViewById(R.id.lv_news_classify);
            }
        }
        return null;
    }
}
