/*
 * Runs a timed exam on one screen. It takes the exam and its questions from the launching intent,
 * or downloads the paper when none came with it, then groups the questions by type and shows one
 * at a time, storing each answer as a letter string on the question object. Network callbacks run
 * off the main thread and report back through one Handler, which also drives the per-second
 * countdown and the clock; when the countdown ends, or the user confirms, the answers are posted
 * to the server. Every stop of the screen raises a stored background count, and returning after
 * more than the allowed number of stops triggers an automatic submission. Methods share the
 * reordered question list, the current index and the per-type counts.
 */
package com.jalrelia.kmyjexamapp.exam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.ExamListInfo;
import com.jalrelia.kmyjexamapp.bean.ExamQuesBankParam;
import com.jalrelia.kmyjexamapp.bean.ExamQuesInfo;
import com.jalrelia.kmyjexamapp.bean.QuestionOption;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.bean.StudentInfo;
import com.jalrelia.kmyjexamapp.util.AesUtils;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ExamNewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Handler what code for one countdown tick; each tick schedules the next one itself.
     */
    private static final int TIMER = 16;
    private static final int MSG_CHECKED_MULTI_SCREEN_MODE = 2000;
    /**
     * Put in arg1 of an HTTP_FAILED message, not in what, when the server reply carries a
     * duplicated key; the failure dialog then closes the screen on confirm.
     */
    private static final int DUPLICATED_SUBMITION = 90;
    private TextView tvSubmit;
    private TextView tvTimer;
    private TextView tvStudentNo;
    private TextView tvTotal;
    private TextView tvQuestionType;
    private TextView tvDescription;
    private TextView tvLast;
    private TextView tvNext;
    private TextView tvDate;
    private FrameLayout flItems;
    private CheckBox cbShowNotAnswer;
    private CheckBox cbAutoSwitch;
    private RadioGroup rgQuesTypeMenu;
    private DrawerLayout drawerLayout;
    private ImageView ivMenu;
    /**
     * Question counts per type, set once the list is regrouped; they also mark block boundaries,
     * with type 2 starting at index singleCount and type 3 at singleCount + selectCount.
     */
    private int singleCount;
    private int selectCount;
    private int judgeCount;
    /**
     * Answered counts per type, recomputed from scratch by refreshAnsweredQuesCount on every
     * answer change and every redraw.
     */
    private int answerSingleCount;
    private int answerSelectCount;
    private int answerJudgeCount;
    /**
     * Index into examQuesList that navigation moves and that the answer listeners write to; it can
     * run ahead of shownPos while answered questions are being skipped.
     */
    private int currentPos;
    /** The index of the question on screen, where a skip that finds no unanswered one returns. */
    private int shownPos;
    /**
     * Seconds left, set to the exam minutes times 60; the minutes part of the timer text is
     * derived from it.
     */
    private int remainSeconds;
    /**
     * Seconds part of the timer text, kept apart from remainSeconds; it starts at 60 so the first
     * tick shows 59.
     */
    private int runSecond;
    /**
     * Questions in display order; each holds its own answer, an empty string meaning unanswered,
     * and the whole list is serialized on submit.
     */
    private List<ExamQuesInfo> examQuesList;
    /**
     * When set, next and previous skip questions whose answer is non-empty.
     */
    private boolean showNotAnswer;
    /**
     * When set, choosing an option on a single-choice or true/false question moves on to the next
     * question at once.
     */
    private boolean autoSwitched;
    /**
     * Number of stops allowed before the automatic submit; taken from the intent, 3 when absent.
     */
    private int homeCount;
    private String beaconInfo;
    private ExamListInfo examListInfo;
    private StudentInfo studentInfo;
    private Timer timer;
    /**
     * Loading dialog of the latest submit, dismissed by the handler when the reply arrives.
     */
    private AlertDialog submitDialog;

    /**
     * Called from the handler on both success and failure of the student lookup, so it decides by
     * studentInfo alone: a null value shows a non-cancelable dialog whose only button closes the
     * exam screen.
     */
    private void loadStudentInfo() {
        tvStudentNo.setText("");

        if (studentInfo != null) {
            tvStudentNo.setText(String.format("%s(%s)", studentInfo.getStudentNo(), studentInfo.getName()));
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("错误")
                    .setMessage("获取学号信息失败")
                    .setCancelable(false)
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_new);

        // Keeps the display on for the whole exam so the device does not sleep while the countdown
        // runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Views must be bound before listeners are attached and before initData writes the timer
        // text.
        initView();
        initListener();

        initData();

        // Uses examListInfo read by initData, so it has to come after it.
        enterExamRoom();

        // A daemon timer fires every 2000 ms starting at once; its task only posts a message, so
        // the check itself runs on the main thread through the handler.
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MSG_CHECKED_MULTI_SCREEN_MODE);
            }
        };
        timer.schedule(task, 0, 2000);
    }

    /**
     * Tells the server this student entered the exam room, sending the exam id and, when one came
     * with the intent, the beacon string. A network failure or an unreadable reply is only logged
     * and the exam goes on; only a reply that parses and reports failure closes the screen, with
     * the server's message in a toast.
     */
    private void enterExamRoom() {
        String url = String.format("%sKmmcExam.action?verb=put&target=enterExamRoom", OkHttpUtil.WebRoot);

        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("examInfoId", String.valueOf(examListInfo.getId()));

        if(beaconInfo !=null && beaconInfo.length() >0) {
            builder.add("beaconInfo", beaconInfo);
        }

        Request request = OkHttpUtil.createPost(url, builder.build());

        OkHttpClient client = OkHttpUtil.getClient(this);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("KMMC", "进入考场失败", e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Result result = GsonUtil.getInstance().fromJson(response.body().charStream(), Result.class);
                    if (result.isSuccess()){
                        Log.i("KMMC", "已成功进入考场");
                    }else{
                        showToastThenFinish("进入考场异常，原因：" + result.getMessage());
                    }
                } catch (Exception e) {
                    Log.e("KMMC", "进入考场失败2", e);
                } finally {
                    // Runs after both branches and after a parse error, so the response body is
                    // released in every case.
                    response.body().close();
                }
            }
        });
    }

    /**
     * OkHttp callbacks run on a worker thread, so the toast and finish are posted to the UI
     * thread.
     */
    private void showToastThenFinish(final String text){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.toastShort(ExamNewActivity.this, text);
                finish();
            }
        });
    }

    private void initView() {
        drawerLayout = findViewById(R.id.drawer_layout_exam);
        // Locked closed so the drawer opens only through the menu icon in onClick, not by a swipe.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        flItems = findViewById(R.id.fl_exam_ques_items);
        ivMenu = findViewById(R.id.iv_exam_menu);
        tvDate = findViewById(R.id.tv_exam_date);
        tvSubmit = findViewById(R.id.tv_exam_submit);
        tvTimer = findViewById(R.id.tv_exam_timer);
        tvTotal = findViewById(R.id.tv_exam_answer_total);
        tvQuestionType = findViewById(R.id.tv_exam_question_type);
        tvDescription = findViewById(R.id.tv_exam_question_description);
        tvLast = findViewById(R.id.tv_exam_last);
        tvNext = findViewById(R.id.tv_exam_next);
        rgQuesTypeMenu = findViewById(R.id.rg_exam_question_type_menu);
        cbShowNotAnswer = findViewById(R.id.cb_exam_only_show_not_answer);
        cbAutoSwitch = findViewById(R.id.cb_exam_auto_switch);
        tvStudentNo = findViewById(R.id.tv_student_no);

    }

    private void initListener() {
        ivMenu.setOnClickListener(this);
        tvLast.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);

        // The default tab is checked before the listener is attached, so this first check does not
        // redraw anything while no questions are loaded yet.
        rgQuesTypeMenu.check(R.id.rb_exam_all_menu);
        rgQuesTypeMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // The all tab keeps the current position and redraws nothing.
                    case R.id.rb_exam_all_menu:
                        break;
                    case R.id.rb_exam_single_menu:
                        // Single-choice questions form the first block, so their first one is
                        // index 0.
                        currentPos = 0;
                        refreshExamQuestionData();
                        break;
                    case R.id.rb_exam_select_menu:
                        // Type 2 questions start right after the type 1 block. For example, with
                        // 10 / 5 / 5 questions this jumps to index 10; with no type 2 or 3
                        // questions, to the last one.
                        currentPos = Math.min(singleCount, singleCount + selectCount + judgeCount - 1);
                        refreshExamQuestionData();
                        break;
                    case R.id.rb_exam_judge_menu:
                        // Type 3 questions start after both blocks; with 10 / 5 / 5 this is index
                        // 15. With no type 3 questions it is the last one.
                        currentPos = Math.min(singleCount + selectCount, singleCount + selectCount + judgeCount - 1);
                        refreshExamQuestionData();
                        break;
                }
            }
        });

        // Only the flag changes; the shown question stays as it is until the next navigation.
        cbShowNotAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showNotAnswer = true;
                } else {
                    showNotAnswer = false;
                }
            }
        });

        cbAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    autoSwitched = true;
                } else {
                    autoSwitched = false;
                }
            }
        });
    }

    /**
     * Looks up the student by the number saved under the acount preference. The info arrives as a
     * JSON string inside the reply params and is parsed into studentInfo on the worker thread;
     * every outcome, including a network error, a parse error and a null result, ends in one
     * handler message, after which loadStudentInfo reads the field.
     */
    private void getStudentInfo() {

        String url = String.format("%sKmmcStudent.action?verb=get&target=getStudentInfoByStudentNo&studentNo=%s",
                OkHttpUtil.WebRoot,
                SPUtil.getInstance(this).getString("acount", ""));

        Request request = new Request.Builder().url(url).build();

        OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(DataUtil.STUDENT_INFO_GET_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String ret = response.body().string();
                    Log.d("UserFragment", ret);

                    Result result = GsonUtil.getInstance().fromJson(ret, Result.class);

                    if (result.isSuccess()) {
                        studentInfo = GsonUtil.getInstance().fromJson(result.getParams().get("studentInfo"),
                                StudentInfo.class);

                        if(studentInfo!=null) {
                            handler.sendEmptyMessage(DataUtil.STUDENT_INFO_GET_SUCCEED);
                        }else{
                            handler.sendEmptyMessage(DataUtil.STUDENT_INFO_GET_FAILED);
                        }
                    } else {
                        handler.sendEmptyMessage(DataUtil.STUDENT_INFO_GET_FAILED);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(DataUtil.STUDENT_INFO_GET_FAILED);
                }
            }
        });
    }

    /**
     * Reads the exam setup from the intent and starts two self-repeating handler messages: the
     * countdown tick after one second and the clock, code 7, at once. Any exception here, such as
     * a missing exam_info extra, goes to the error dialog, which closes the screen.
     */
    private void initData() {

        try {
            beaconInfo = getIntent().getStringExtra("beaconInfo");
            homeCount = getIntent().getIntExtra("home_count", 3);

            examListInfo = (ExamListInfo) getIntent().getSerializableExtra("exam_info");
            examQuesList = getIntent().getParcelableArrayListExtra("ques_list");
            // For example a 30 minute exam gives 1800 seconds and shows 30:00 until the first tick
            // turns it into 29:59.
            remainSeconds = examListInfo.getExamTime() * 60;
            runSecond = 60;
            tvTimer.setText(String.format("%s:00", examListInfo.getExamTime()));
            handler.sendEmptyMessageDelayed(TIMER, 1000);
            handler.sendEmptyMessage(7);

            // A test exam relabels the submit button; onClick then closes the screen instead of
            // submitting.
            if (examListInfo.isTestExam()) {
                tvSubmit.setText("退出");
            }

            // Runs in the background; its result arrives later through the handler.
            getStudentInfo();

            // Questions passed in with the intent are used directly; otherwise the paper is
            // fetched, and setExamQuestionData runs later from the handler.
            if(examQuesList !=null && !examQuesList.isEmpty()){
                setExamQuestionData();
            }else {
                downloadQuestions(examListInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
            sendErrorMessages("初始化报错**" + e.getMessage());
        }
    }

    private void downloadQuestions(ExamListInfo examListInfo) {
        //下载试卷
        final AlertDialog loadingPaperDlg = MainUtil.showLoadingAlertDialog(this, "下载试题。。。");
        loadingPaperDlg.show();

        // Request for the whole paper: question type 0 and next question id 0 are fixed values,
        // sent with the student, course, exam type and room.
        ExamQuesBankParam param = new ExamQuesBankParam();
        param.setStudentNo(SPUtil.getInstance(this).getString("acount", ""));
        param.setCourseId(examListInfo.getCourseId());
        param.setExamType(examListInfo.getExamType());
        param.setQuestionType(0);
        param.setNextQuestionId(0);
        param.setExamRoomId(examListInfo.getExamRoomId());

        String url = String.format("%sKmmcExam.action", OkHttpUtil.WebRoot);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("verb", "list")
                .add("target", "downloadPaper")
                .add("vo", GsonUtil.getInstance().toJson(param));

        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();

        OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The loading dialog is dismissed on the UI thread in both callbacks, before the
                // outcome is reported.
                runOnUiThread(new Runnable() {
                    public void run() {

                        loadingPaperDlg.dismiss();
                    }
                });
                Message msg = new Message();
                msg.what = DataUtil.ALERT_ERROR;
                msg.obj = "题库下载网络出错！";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            loadingPaperDlg.dismiss();
                        }
                    });
                    // Starts empty so a paper whose params yield no list falls into the error
                    // branch below.
                    List<ExamQuesInfo> list = Collections.emptyList();
                    String ret = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(ret, Result.class);

                    if (result.isSuccess()) {

                        // An encrypted paper arrives Base64 encoded; the key text is the saved
                        // session token and the reply's iv joined by a hyphen, and the decrypted
                        // text is parsed as the question list. A plain paper carries the list as a
                        // JSON string under list.
                        if (result.getParams().containsKey("encrypted")) {
                            Log.w("KMMC", "此为加密试卷");
                            String encrypted = result.getParams().get("encrypted");
                            String strKey = String.format("%s-%s",
                                    SPUtil.getInstance(ExamNewActivity.this).getString("session.token", ""),
                                    result.getParams().get("iv"));

                            byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
                            ret = AesUtils.aesDecryptByBytes(encryptedBytes, strKey);
                            list = GsonUtil.getInstance().fromJson(ret, new TypeToken<List<ExamQuesInfo>>() {}.getType());
                        } else {
                            Log.w("KMMC", "非加密试卷");
                            list = GsonUtil.getInstance().fromJson(result.getParams().get("list"),
                                    new TypeToken<List<ExamQuesInfo>>() {
                                    }.getType());
                        }

                        // Only a non-empty list is handed to the handler; an empty or null one, a
                        // failed result or any exception all end in the error dialog that closes
                        // the screen.
                        if(list != null && !list.isEmpty()) {
                            Message msg = new Message();
                            msg.what = DataUtil.HTTP_PAPER_DOWNLOAD;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        }else {
                            Message msg = new Message();
                            msg.what = DataUtil.ALERT_ERROR;
                            msg.obj = "试题组成有误";
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = DataUtil.ALERT_ERROR;
                        msg.obj = result.getMessage();
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = DataUtil.ALERT_ERROR;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Navigation and submit errors are caught here and shown through sendErrorMessages, so a
        // failure in them closes the exam screen after its dialog. goToNextQuestion and
        // goToLastQuestion also re-enter this method through performClick.
        switch (v.getId()) {
            case R.id.iv_exam_menu:
                drawerLayout.openDrawer(Gravity.START, true);
                break;
            case R.id.tv_exam_last:
                try {
                    goToLastQuestion();
                }catch (Exception e){
                    e.printStackTrace();
                    sendErrorMessages("切换上一题报错**"+e.getMessage());
                }
                break;
            case R.id.tv_exam_next:
                try {
                    goToNextQuestion();
                }catch (Exception e){
                    e.printStackTrace();
                    sendErrorMessages("切换下一题报错**"+e.getMessage());
                }
                break;
            case R.id.tv_exam_submit:
                try {
                    if (examListInfo.isTestExam()) {
                        finish();
                    } else {
                        prepareSubmitAnswerData();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    sendErrorMessages("检查题目是否做完**"+e.getMessage());
                }
                break;
        }
    }

    /**
     * Recounts answers so the confirmation text matches the current state: when fewer answers than
     * questions exist, the dialog warns that the paper is unfinished. Student number and name stay
     * blank if the lookup has not returned. With an empty list nothing happens.
     */
    private void prepareSubmitAnswerData() throws Exception{

        if (examQuesList != null && examQuesList.size() > 0) {

            refreshAnsweredQuesCount();

            String fmt = "%s\n\n学号：%s\n姓名：%s\n";
            String msg = String.format(fmt,
                    (answerSingleCount + answerSelectCount + answerJudgeCount) < examQuesList.size() ? "题目还没做完，你确定要交卷吗？" : "你确定要交卷吗？",
                    studentInfo == null ? "" : studentInfo.getStudentNo(),
                    studentInfo == null ? "" : studentInfo.getName());

            // confirmSubmit true adds a cancel button and makes the confirm button submit.
            showHintDialog("温馨提示", msg, true, false);
        }
    }

    /**
     * One non-cancelable dialog serves three uses, chosen by the two flags. finishActive closes
     * the screen on confirm and takes precedence; confirmSubmit sends the answers on confirm and
     * adds a cancel button; with both false the confirm button only closes the dialog. For example
     * the failure dialog after a duplicated submit passes false and true, so confirm closes the
     * screen.
     */
    private void showHintDialog(String title, String msg, final boolean confirmSubmit, final boolean finishActive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                if (finishActive) {
                    finish();
                }else {
                   if(confirmSubmit) {
                       try {
                           submitAnswerData();
                       }catch (Exception e){
                           e.printStackTrace();
                           handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                       }
                   }
                }
            }
        });

        if (confirmSubmit) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts every question with its answer in one form. The reply is reported through the handler:
     * success carries the score from the params, and failure carries a message plus the duplicated
     * flag in arg1 when the params contain that key. With an empty list it does nothing, and no
     * loading dialog appears.
     */
    private void submitAnswerData() throws Exception{
        if (examQuesList != null && examQuesList.size() > 0) {

            submitDialog = MainUtil.showAnimationLoadingAlertDialog(this, "交卷中...");

            String url = String.format("%sKmmcExam.action?verb=put&target=submitPapers", OkHttpUtil.WebRoot);

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Date fields of the questions are written in this pattern when the list is
            // serialized.
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Gson gson = gsonBuilder.create();

            FormEncodingBuilder builder = new FormEncodingBuilder();
            // The random value is 0 to 99; the background count is read from the same stored value
            // that onStop increments.
            builder.add("random", String.valueOf((new Random()).nextInt(100)))
                    .add("examRoomId", String.valueOf(examListInfo.getExamRoomId()))
                    .add("enterBackgroundCount", ""+SPUtil.getInstance(this).getInt("exam_back", 0))
                    .add("list", gson.toJson(examQuesList));

            RequestBody body = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                    Message msg = new Message();
                    msg.what = DataUtil.HTTP_FAILED;
                    msg.obj = "网络通信有误，原因："+e.toString();
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Response response) throws IOException {

                    // The body is read before the try so the raw text can be shown when it is not
                    // valid JSON.
                    String retString = response.body().string();

                    try {
                        Result result = GsonUtil.getInstance().fromJson(retString, Result.class);

                        Message msg = new Message();
                        if (result.isSuccess()) {
                            msg.what = DataUtil.HTTP_SUCCESS;
                            msg.obj = result.getParams().get("score");
                        } else {
                            msg.what = DataUtil.HTTP_FAILED;
                            msg.obj = "后台处理试卷有误，原因："+result.getMessage();

                            if(result.getParams().containsKey("duplicated")){
                                msg.arg1 = DUPLICATED_SUBMITION;
                            }
                        }
                        handler.sendMessage(msg);
                    } catch (JsonSyntaxException e) {
                        Message msg = new Message();
                        msg.what = DataUtil.HTTP_FAILED;
                        msg.obj = "解析出错："+retString;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.what = DataUtil.HTTP_FAILED;
                        msg.obj = "处理试卷有误，原因："+e.toString();
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Clears every answer and regroups the list into the single-choice, multiple-choice and
     * true/false blocks, keeping each block's original order; the type tabs and per-type headers
     * rely on this order. A question of any other type is dropped, since the list is rebuilt from
     * the three groups only. The empty answers also let the item builders call contains and equals
     * without a null check.
     */
    private void setExamQuestionData() {
        currentPos = 0;

        List<ExamQuesInfo> singleQUes = new ArrayList<>();
        List<ExamQuesInfo> selectQues = new ArrayList<>();
        List<ExamQuesInfo> judgeQues = new ArrayList<>();
        ExamQuesInfo info;

        for (int i = 0; i < examQuesList.size(); i++) {
            info = examQuesList.get(i);
            info.setAnswer("");
            if (1 == info.getQuestionType()) {
                singleQUes.add(info);
            } else if (2 == info.getQuestionType()) {
                selectQues.add(info);
            } else if (3 == info.getQuestionType()) {
                judgeQues.add(info);
            }
        }

        singleCount = singleQUes.size();
        selectCount = selectQues.size();
        judgeCount = judgeQues.size();

        // Cleared and refilled in place, so the list must be mutable; for example types 3, 1, 2, 1
        // become 1, 1, 2, 3, with counts 2, 1 and 1.
        examQuesList.clear();
        examQuesList.addAll(singleQUes);
        examQuesList.addAll(selectQues);
        examQuesList.addAll(judgeQues);

        tvTotal.setText(String.format("答题统计(已答:%s，题目总数:%s)", 0, examQuesList.size()));

        // currentPos was reset to 0, so the first question of the first non-empty block is shown.
        refreshExamQuestionData();
    }
    /**
     * Stops with a toast at the last index, back on the question shown. When only unanswered
     * questions are shown, answered ones are skipped by clicking "next" again; each click re-enters
     * onClick and advances one more.
     */
    private void goToNextQuestion() throws Exception {
        if (examQuesList != null && examQuesList.size() > 0) {

            if (currentPos == examQuesList.size() - 1) {
                ToastUtil.toastLong(this, "已经是最后一题了");
                currentPos = shownPos;
                return;
            }

            currentPos++;

            // Example: shown index 2, with 3 and 4 answered and 5 not: clicks re-enter at 3 and at
            // 4, and the one reaching 5 draws it. If every question up to the end is answered, the
            // last-index check returns to index 2.
            if(showNotAnswer) {
                String answer = examQuesList.get(currentPos).getAnswer();
                if (!TextUtils.isEmpty(answer)) {
                    tvNext.performClick();
                    return;
                }
            }
            refreshExamQuestionData();
        }
    }

    /**
     * Mirrors the forward step, with two differences at index 0. While only unanswered questions
     * are shown, it toasts and returns to the question on screen. Otherwise it reads the question
     * number at the start of the description, the digits before the first 、; if that number is
     * above 1, the index is set to that question and the click is repeated, stepping back from it,
     * so text starting 5、 leads to index 4 and then 3. A description without such a number makes
     * the parse throw, which onClick turns into the error dialog.
     */
    private void goToLastQuestion() throws Exception{
        if (examQuesList != null && examQuesList.size() > 0) {
            if (currentPos == 0) {
                if(showNotAnswer){
                    ToastUtil.toastLong(this, "前面已经没有未答题目了");
                    currentPos = shownPos;
                    return;
                }

                int indexPos = tvDescription.getText().toString().indexOf("、");
                int index = Integer.parseInt(tvDescription.getText().toString().substring(0, indexPos));
                if (index > 1) {
                    currentPos = index - 1;
                    tvLast.performClick();
                } else {
                    ToastUtil.toastLong(this, "当前已经是第一题了");
                }
                return;
            }

            currentPos--;

            // Skips answered questions the same way as the forward step, one re-entered click per
            // question.
            if(showNotAnswer) {
                String answer = examQuesList.get(currentPos).getAnswer();
                if (!TextUtils.isEmpty(answer)) {
                    tvLast.performClick();
                    return;
                }
            }
            refreshExamQuestionData();
        }
    }

    /**
     * Draws the question at currentPos and records it as shownPos, the position that skipping
     * falls back to. Counters are refreshed first so the type header matches the question about to
     * be shown. An index out of range or a builder failure ends in the error dialog that closes
     * the screen.
     */
    private void refreshExamQuestionData() {
        try {
            refreshAnsweredQuesCount();
            ExamQuesInfo info = examQuesList.get(currentPos);
            shownPos = currentPos;

            if (info.getQuestionType() == 1) {
                setSingleQuesItems(info);
            } else if (info.getQuestionType() == 2) {
                setSelectQuesItems(info);
            } else if (info.getQuestionType() == 3) {
                setJudgeQuesItems(info);
            }
        }catch (Exception e){
            e.printStackTrace();
            sendErrorMessages("刷新题目数据报错**"+e.getMessage());
        }
    }

    /**
     * Options are a JSON object with fields A to D; if it cannot be parsed, the raw text is
     * appended to the description in brackets and the buttons get the bare letters. The number
     * shown is currentPos + 1, the position in the whole list, not within the type.
     */
    private void setSingleQuesItems(ExamQuesInfo info) throws Exception{

        QuestionOption option;

        try{
            option = GsonUtil.getInstance().fromJson(info.getOptions(), QuestionOption.class);
            tvDescription.setText(String.format("%s、%s", (currentPos + 1), info.getDescription()));
        }catch (Exception e){
            e.printStackTrace();
            tvDescription.setText(String.format("%s、%s (%s)", (currentPos + 1), info.getDescription(), info.getOptions()));

            option = new QuestionOption();
            option.setA("A");
            option.setB("B");
            option.setC("C");
            option.setD("D");
        }

        RadioGroup rg = (RadioGroup) View.inflate(this, R.layout.exam_item_single, null);
        RadioButton rbA = rg.findViewById(R.id.rb_exam_single_A);
        RadioButton rbB = rg.findViewById(R.id.rb_exam_single_B);
        RadioButton rbC = rg.findViewById(R.id.rb_exam_single_C);
        RadioButton rbD = rg.findViewById(R.id.rb_exam_single_D);

        rbA.setText(option.getA());
        rbB.setText(option.getB());
        rbC.setText(option.getC());
        rbD.setText(option.getD());

        // The stored answer is restored before the listener is attached, so showing an answered
        // question neither rewrites it nor triggers the automatic move to the next one.
        String answer = examQuesList.get(currentPos).getAnswer();

        if ("A".equals(answer)) {
            rg.check(R.id.rb_exam_single_A);
        } else if ("B".equals(answer)) {
            rg.check(R.id.rb_exam_single_B);
        } else if ("C".equals(answer)) {
            rg.check(R.id.rb_exam_single_C);
        } else if ("D".equals(answer)) {
            rg.check(R.id.rb_exam_single_D);
        }

        // The answer is written to examQuesList at currentPos as it stands at the time of the
        // click, not to the info passed in.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_exam_single_A:
                        examQuesList.get(currentPos).setAnswer("A");
                        break;
                    case R.id.rb_exam_single_B:
                        examQuesList.get(currentPos).setAnswer("B");
                        break;
                    case R.id.rb_exam_single_C:
                        examQuesList.get(currentPos).setAnswer("C");
                        break;
                    case R.id.rb_exam_single_D:
                        examQuesList.get(currentPos).setAnswer("D");
                        break;
                }

                try {
                    refreshAnsweredQuesCount();
                }catch (Exception e){
                    e.printStackTrace();
                    sendErrorMessages("单选题刷新已答题数报错**"+e.getMessage());
                }

                // The move goes through the next button, so it follows the same skipping and
                // last-question rules as a manual click.
                if (autoSwitched) {
                    tvNext.performClick();
                }
            }
        });

        flItems.removeAllViews();
        flItems.addView(rg);
    }

    private void setSelectQuesItems(ExamQuesInfo info) throws Exception {

        QuestionOption option ;

        try{
            option = GsonUtil.getInstance().fromJson(info.getOptions(), QuestionOption.class);
            tvDescription.setText(String.format("%s、%s", (currentPos + 1), info.getDescription()));
        }catch (Exception e){
            e.printStackTrace();
            tvDescription.setText(String.format("%s、%s (%s)", (currentPos + 1), info.getDescription(), info.getOptions()));

            option = new QuestionOption();
            option.setA("A");
            option.setB("B");
            option.setC("C");
            option.setD("D");
            // On a parse failure the bare letter E is offered only when the raw options text
            // contains an E.
            if(info.getOptions().contains("E")){
                option.setE("E");
            }
        }

        View view = View.inflate(this, R.layout.exam_item_select, null);
        CheckBox cbA = view.findViewById(R.id.cb_exam_select_A);
        CheckBox cbB = view.findViewById(R.id.cb_exam_select_B);
        CheckBox cbC = view.findViewById(R.id.cb_exam_select_C);
        CheckBox cbD = view.findViewById(R.id.cb_exam_select_D);
        CheckBox cbE = view.findViewById(R.id.cb_exam_select_E);

        cbA.setText(option.getA());
        cbB.setText(option.getB());
        cbC.setText(option.getC());
        cbD.setText(option.getD());

        // The fifth box is made visible only when an E option exists; otherwise its visibility is
        // left as the layout sets it.
        if(!TextUtils.isEmpty(option.getE())) {
            cbE.setVisibility(View.VISIBLE);
            cbE.setText(option.getE());
        }

        // An answer like AC checks boxes A and C; this is done before listeners are attached, so
        // restoring does not rebuild the answer.
        String answer = examQuesList.get(currentPos).getAnswer();

        if (answer.contains("A")) {
            cbA.setChecked(true);
        }
        if (answer.contains("B")) {
            cbB.setChecked(true);
        }
        if (answer.contains("C")) {
            cbC.setChecked(true);
        }
        if (answer.contains("D")) {
            cbD.setChecked(true);
        }
        if (answer.contains("E")) {
            cbE.setChecked(true);
        }

        cbA.setTag(101);
        // Each box gets its own listener, and each rebuilds the whole answer from all five boxes,
        // so the order of clicks does not matter.
        cbA.setOnCheckedChangeListener(new SelectOnCheckedChangeListener());

        cbB.setTag(102);
        cbB.setOnCheckedChangeListener(new SelectOnCheckedChangeListener());

        cbC.setTag(103);
        cbC.setOnCheckedChangeListener(new SelectOnCheckedChangeListener());

        cbD.setTag(104);
        cbD.setOnCheckedChangeListener(new SelectOnCheckedChangeListener());

        cbE.setTag(105);
        cbE.setOnCheckedChangeListener(new SelectOnCheckedChangeListener());

        flItems.removeAllViews();
        flItems.addView(view);
    }

    /**
     * The two buttons show options A and B, and the answer is stored as A for the first and B for
     * the second, the same letter scheme as single choice.
     */
    private void setJudgeQuesItems(ExamQuesInfo info) throws Exception {

        QuestionOption option;

        try{
            option = GsonUtil.getInstance().fromJson(info.getOptions(), QuestionOption.class);
            tvDescription.setText(String.format("%s、%s", (currentPos + 1), info.getDescription()));
        }catch (Exception e){
            e.printStackTrace();
            tvDescription.setText(String.format("%s、%s (%s)", (currentPos + 1), info.getDescription(), info.getOptions()));

            option = new QuestionOption();
            option.setA("A");
            option.setB("B");
        }

        RadioGroup rg = (RadioGroup) View.inflate(this, R.layout.exam_item_judge, null);
        RadioButton rbcorrect = rg.findViewById(R.id.rb_exam_judge_correct);
        RadioButton rbwrong = rg.findViewById(R.id.rb_exam_judge_wrong);

        rbcorrect.setText(option.getA());
        rbwrong.setText(option.getB());

        String answer = examQuesList.get(currentPos).getAnswer();

        // equals is called on the stored answer, which setExamQuestionData set to an empty string,
        // so an unanswered question checks neither button.
        if (answer.equals("A")) {
            rg.check(R.id.rb_exam_judge_correct);
        } else if (answer.equals("B")) {
            rg.check(R.id.rb_exam_judge_wrong);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_exam_judge_correct:
                        examQuesList.get(currentPos).setAnswer("A");
                        break;
                    case R.id.rb_exam_judge_wrong:
                        examQuesList.get(currentPos).setAnswer("B");
                        break;
                }

                try {
                    refreshAnsweredQuesCount();
                }catch (Exception e){
                    e.printStackTrace();
                    sendErrorMessages("判断题刷新已答题数报错**"+e.getMessage());
                }

                if (autoSwitched) {
                    tvNext.performClick();
                }
            }
        });

        flItems.removeAllViews();
        flItems.addView(rg);
    }

    /**
     * Recounts from the list on every call rather than adjusting by one, so switching an answer
     * from one letter to another, or unchecking every box of a multiple-choice question (which
     * stores an empty string), still gives the right total. The type header shows the counts for
     * the type of the question at currentPos.
     */
    private void refreshAnsweredQuesCount() throws Exception {
        answerSingleCount = 0;
        answerSelectCount = 0;
        answerJudgeCount = 0;

        for (int i = 0; i < examQuesList.size(); i++) {
            ExamQuesInfo info = examQuesList.get(i);
            String answer  = info.getAnswer();

            if (info.getQuestionType() == 1) {
               if(!TextUtils.isEmpty(answer)){
                   answerSingleCount += 1;
               }
            } else if (info.getQuestionType() == 2) {
                if(!TextUtils.isEmpty(answer)){
                    answerSelectCount += 1;
                }
            } else if (info.getQuestionType() == 3) {
                if(!TextUtils.isEmpty(answer)){
                    answerJudgeCount += 1;
                }
            }
        }

        tvTotal.setText(String.format("答题统计(已答:%s，题目总数:%s)", (answerSingleCount+answerSelectCount+answerJudgeCount), examQuesList.size()));

        ExamQuesInfo info = examQuesList.get(currentPos);

        if(info.getQuestionType() == 1) {
            tvQuestionType.setText(String.format("单选题(已答:%s，题数:%s)", answerSingleCount, singleCount));
        }else if(info.getQuestionType() == 2){
            tvQuestionType.setText(String.format("多选题(已答:%s，题数:%s)", answerSelectCount, selectCount));
        }else if(info.getQuestionType() == 3){
            tvQuestionType.setText(String.format("判断题(已答:%s，题数:%s)", answerJudgeCount, judgeCount));
        }
    }

    /**
     * Called once per tick, and only this method schedules the next tick, so the chain ends when
     * the time runs out. runSecond wraps from 0 to 59 as the minute part drops: at 1740 seconds
     * left the text is 29:00, and the next tick shows 28:59. Minutes below 10 get a leading zero
     * and larger ones print as they are, so a 120 minute exam starts at 119:59.
     */
    private void refreshRemainExamTime() throws Exception{
        remainSeconds--;

        if (remainSeconds > 0) {
            if (runSecond > 0) {
                runSecond--;
            } else {
                runSecond = 59;
            }

            int remain = remainSeconds / 60;

            String minute = "";

            if (remain < 10) {
                minute = String.format("0%s", remain);
            } else {
                minute = String.valueOf(remain);
            }

            String second = "";

            if (runSecond < 10) {
                second = String.format("0%s", runSecond);
            } else {
                second = String.valueOf(runSecond);
            }

            tvTimer.setText(String.format("%s:%s", minute, second));
            handler.sendEmptyMessageDelayed(TIMER, 1000);

        } else {
            // At zero the pending ticks are dropped and the answers are submitted without a
            // confirmation dialog.
            tvTimer.setText("00:00");
            handler.removeMessages(TIMER);
            ToastUtil.toastLong(getApplicationContext(), "时间到，自动交卷");
            submitAnswerData();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The back key is consumed and only opens the give-up dialog, so back alone never leaves
        // the exam.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackHintDialog();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Confirming hands in the current answers; a failure before the request goes out is reported
     * as HTTP_FAILED with no text, which shows the generic retry message.
     */
    private void showBackHintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("你确认要放弃考试吗？");
        builder.setMessage("考试过程中不允许返回,返回视为放弃考试");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    submitAnswerData();
                }catch (Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Created on the main thread's looper, so every branch may touch views; worker-thread
     * callbacks and both timers reach the UI only through it. Codes 7 and 6 are the clock tick and
     * the automatic submit from onRestart.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMER:
                    try {
                        refreshRemainExamTime();
                    }catch (Exception e){
                        e.printStackTrace();
                        sendErrorMessages("刷新剩余时间报错**"+e.getMessage());
                    }
                    break;
                case MSG_CHECKED_MULTI_SCREEN_MODE:
                    checkMultiScreenMode();
                    break;
                case DataUtil.STUDENT_INFO_GET_SUCCEED:
                case DataUtil.STUDENT_INFO_GET_FAILED:
                    loadStudentInfo();
                    break;
                case 7:
                    String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    tvDate.setText(nowTime);
                    // The clock reschedules itself each second for as long as the screen lives;
                    // onDestroy removes the pending message.
                    handler.sendEmptyMessageDelayed(7, 1000);
                    break;
                case DataUtil.HTTP_PAPER_DOWNLOAD:
                    // The downloaded list replaces the field before it is regrouped.
                    examQuesList = (List<ExamQuesInfo>) msg.obj;
                    setExamQuestionData();
                    break;
                case 6:
                    try {
                        submitAnswerData();
                    }catch (Exception e){
                        e.printStackTrace();
                        handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                    }
                    break;
                case DataUtil.ALERT_ERROR:
                    // Every error dialog closes the exam screen when it is dismissed.
                    MainUtil.showAlertDialog(ExamNewActivity.this, "错误", (String) msg.obj).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    break;
                case DataUtil.HTTP_FAILED:
                    // submitDialog is dismissed only while the screen is not finishing; the text
                    // falls back to a generic retry message when the failure carried none.
                    if(!isFinishing()) {
                        submitDialog.dismiss();
                    }

                    String msgTips = (String) msg.obj;

                    if(TextUtils.isEmpty(msgTips)) {
                        // Neither choice resends the answers; only a duplicated submit makes the
                        // confirm button close the screen, otherwise the user submits again from
                        // the button.
                        showHintDialog("温馨提示", "交卷失败，请重试！", false, msg.arg1 == DUPLICATED_SUBMITION);
                    }else {
                        showHintDialog("交卷失败", msgTips, false, msg.arg1 == DUPLICATED_SUBMITION);
                    }
                    break;
                case DataUtil.HTTP_SUCCESS:
                    if(!isFinishing()) {
                        submitDialog.dismiss();
                    }

                    //清除退至后台计数
                    SPUtil.getInstance(getApplicationContext()).remove("exam_back");

                    getIntent();
                    String score = (String) msg.obj;

                    // With a score, the dialog closes the screen on confirm; without one, the exam
                    // stays open so the submit can be retried.
                    if(!TextUtils.isEmpty(score)) {
                        showHintDialog("考试结束", String.format("卷面成绩:%s", score), false, true);
                    }else {
                        showHintDialog("温馨提示", "分数计算出错，请重试！", false, false);
                    }
                    break;
            }
        }
    };

    /**
     * Removes any queued error first, so a burst of errors yields one dialog with the latest text
     * instead of a stack of dialogs that each close the screen.
     */
    private void sendErrorMessages(String messages){
        handler.removeMessages(DataUtil.ALERT_ERROR);

        Message msg = new Message();
        msg.what = DataUtil.ALERT_ERROR;
        msg.obj = messages;
        handler.sendMessage(msg);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            // Compares the stop count saved by onStop with homeCount. With the default of 3, the
            // fourth return gives 4 > 3: a warning shows, and after 2000 ms it is dismissed and
            // message 6 submits the answers. Up to that point each return only shows the current
            // count.
            int back = SPUtil.getInstance(this).getInt("exam_back", 0);
            if (back > homeCount) {
                final AlertDialog alertDialog = MainUtil.showAlertDialog(this, "温馨提示", String.format("您在考试过程中切到后台已超过%d次,被视为作弊，即将自动交卷！", homeCount));

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                        handler.sendEmptyMessage(6);
                    }
                }, 2000);
            } else {
                MainUtil.showAlertDialog(this, "温馨提示", String.format("您在考试过程中已切到后台%d次，超过%d次将被视为作弊自动交卷！", back, homeCount));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Counts each stop in the stored exam_back value, which onRestart checks and which a
            // successful submit and onDestroy clear.
            int back = SPUtil.getInstance(this).getInt("exam_back", 0) + 1;
            SPUtil.getInstance(this).saveData("exam_back", back);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void checkMultiScreenMode() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the check timer, the countdown, the clock and any pending automatic submit. The
        // background count is reset so the next exam starts from zero.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        SPUtil.getInstance(getApplicationContext()).remove("exam_back");
    }

    /**
     * Finds the five boxes again in flItems on each change rather than holding them, so it reads
     * the boxes of the view currently on screen. The answer is built in fixed order A to E:
     * checking C and then A stores AC, and unchecking all stores an empty string, which counts as
     * unanswered.
     */
    class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            CheckBox cbA = flItems.findViewById(R.id.cb_exam_select_A);
            CheckBox cbB = flItems.findViewById(R.id.cb_exam_select_B);
            CheckBox cbC = flItems.findViewById(R.id.cb_exam_select_C);
            CheckBox cbD = flItems.findViewById(R.id.cb_exam_select_D);
            CheckBox cbE = flItems.findViewById(R.id.cb_exam_select_E);

            String answer = "";

            if (cbA.isChecked()) {
                answer += "A";
            }
            if (cbB.isChecked()) {
                answer += "B";
            }
            if (cbC.isChecked()) {
                answer += "C";
            }
            if (cbD.isChecked()) {
                answer += "D";
            }
            if (cbE.isChecked()) {
                answer += "E";
            }

            // Written at currentPos; no automatic move follows, since several boxes may be needed.
            examQuesList.get(currentPos).setAnswer(answer);
            try {
                refreshAnsweredQuesCount();
            }catch (Exception e){
                e.printStackTrace();
                sendErrorMessages("多选题刷新已答题数报错**"+e.getMessage());
            }
        }
    }
}
