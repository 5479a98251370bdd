/*
 * Shows the student's list of formal exams and exercises, and takes a chosen entry through the
 * server checks that must pass before ExamNewActivity opens. Network callbacks run on OkHttp
 * threads and only post Messages to the handler, which updates views, shows dialogs and closes the
 * loading dialog. The callbacks also write currentTime, greenTime, allowReenterTimes, homeCount
 * and showWarningInSeconds, which the adapter and the entry steps read later. A refresh fetches
 * the list. A click on a row's button then runs an optional beacon sign-in, then checkPagerBusy,
 * prepareExam and detectExamQualification, and finally opens the exam screen, stopping with an
 * alert at the first step that fails.
 */
package com.jalrelia.kmyjexamapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.ExamListInfo;
import com.jalrelia.kmyjexamapp.bean.KmmcClassSchedule;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.cookie.CookieUtil;
import com.jalrelia.kmyjexamapp.exam.ExamNewActivity;
import com.jalrelia.kmyjexamapp.user.ClassSignInActivity;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ExamFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvTimer;
    private String studentNo;
    /**
     * Server time from the list response, in yyyy-MM-dd HH:mm:ss form, and a failed refresh sets
     * it to the device clock instead. The adapter parses it to decide which buttons are enabled,
     * and prepareExam measures elapsed minutes from it, so both depend on this exact format.
     */
    private String currentTime;
    /**
     * Replaced only by a refresh that returns entries, so an empty or failed refresh keeps the
     * previous rows on screen.
     */
    private List<ExamListInfo> examList;
    private RecyclerView recyclerView;
    private TextView tvError;
    /**
     * Minutes after a formal exam's start during which entry is still allowed; prepareExam
     * compares it with the elapsed minutes.
     */
    private int greenTime;
    /**
     * Shared loading dialog for the entry steps: it is created on first use, shown again on later
     * attempts, and closed through ALERT_DISMIS when a step ends or the exam opens. While it is
     * showing, checkPagerBusy ignores new clicks.
     */
    private AlertDialog loadingDialog;
    private boolean canStart = true;
    /**
     * Passed to the exam screen as home_count; it starts at 3 and takes the ttl parameter whenever
     * a checkPaperBusy response carries one.
     */
    private int homeCount = 3;
    private Map<Integer, List> quesListMap;
    /**
     * Seconds the warning dialog keeps its accept button disabled; set by the qualification check,
     * where 0 or a missing value skips the dialog.
     */
    private int showWarningInSeconds;
    /**
     * Entries a formal exam allows before its row locks: 0 until the first successful list
     * response, then the server value, or 3 if the server sends none.
     */
    private int allowReenterTimes;
    /**
     * Beacon token forwarded to the exam screen. It is null until onActivityResult first runs, and
     * only onActivityResult changes it afterwards, to "{}" or to the token returned by sign-in.
     */
    private String beaconInfo;

    /**
     * Created with the looper of the thread that constructs the fragment, so view changes
     * requested by the OkHttp callbacks run here. Messages that arrive after the fragment has left
     * its activity are dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            // Codes 0 and HTTP_FAILED end a list refresh, HTTP_SUCCESS and 99 rebuild the rows, 7
            // drives the clock, HTTP_ALERT, 6 and ALERT_DISMIS end an entry attempt, and 3 reports
            // a failed question download.
            switch (msg.what) {
                case 0:
                    //暂无考试
                    swipeRefreshLayout.setRefreshing(false);
                    // With no rows on screen the notice takes the list area; with old rows still
                    // shown it is only a toast, so those rows stay usable.
                    if (examList == null || examList.size() <= 0) {
                        tvError.setText("暂无考试");
                        tvError.setVisibility(View.VISIBLE);
                    } else {
                        tvError.setVisibility(View.GONE);
                        ToastUtil.toastShort(getContext(), "暂无考试");
                    }
                    break;
                case DataUtil.HTTP_FAILED:
                    //考试列表刷新失败
                    swipeRefreshLayout.setRefreshing(false);
                    if (examList == null || examList.size() <= 0) {
                        tvError.setText(R.string.exam_list_error);
                        tvError.setVisibility(View.VISIBLE);
                        // A reason is shown only when the server sent one; network failures and
                        // parse errors send no obj.
                        if (msg.obj instanceof String) {
                            ToastUtil.toastShort(getContext(), "考试列表刷新失败，原因：" + msg.obj);
                        }
                    } else {
                        tvError.setVisibility(View.GONE);
                        ToastUtil.toastShort(getContext(), "考试列表刷新失败");
                    }
                    // Without a server time the device clock is used for the adapter's and
                    // prepareExam's time checks until the next successful refresh.
                    currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    tvTimer.setText(currentTime);
                    break;
                case 7:
                    tvTimer.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    // Removing pending ticks first keeps a single once-a-second chain, even if 7
                    // is sent again when the view is recreated and initData runs again.
                    handler.removeMessages(7);
                    handler.sendEmptyMessageDelayed(7, 1000);
                    break;
                case DataUtil.HTTP_SUCCESS:
                    swipeRefreshLayout.setRefreshing(false);
                    tvError.setVisibility(View.GONE);
                    // A fresh adapter is built around the new list rather than notifying the old
                    // one.
                    examList = (List<ExamListInfo>) msg.obj;
                    recyclerView.setAdapter(new ExamListAdapter());
                    break;
                // Rebuilds the rows from the current examList without a new request.
                case 99:
                    recyclerView.setAdapter(new ExamListAdapter());
                    break;
                case DataUtil.HTTP_ALERT:
                    //网络及其它原因请求不能生成考卷
                    handler.sendEmptyMessage(DataUtil.ALERT_DISMIS);
                    String msgStr = (String) msg.obj;
                    showAlertDialog(msgStr);
                    break;
                case 6:
                    //网络连接异常，无法下载题库
                    handler.sendEmptyMessage(DataUtil.ALERT_DISMIS);
                    msgStr = (String) msg.obj;
                    // An empty reason falls back to the notice that the paper is still being
                    // generated.
                    if (!TextUtils.isEmpty(msgStr)) {
                        MainUtil.showAlertDialog(getContext(), "温馨提示", msgStr);
                    } else {
                        MainUtil.showAlertDialog(getContext(), "温馨提示", "目前考卷试题正在生成，请稍后再操作！");
                    }
                    break;
                case DataUtil.ALERT_DISMIS:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 3:
                    // Reports a failed question-bank download; an obj that is not a String is
                    // shown as an unknown reason.
                    Object result = msg.obj;
                    String message = "未知原因";
                    if (result instanceof String) {
                        message = (String) result;
                    }
                    ToastUtil.toastLong(getContext(), String.format("题库下载失败！\n原因：%s", message));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root is cast to LinearLayout because initView takes one.
        LinearLayout parent = (LinearLayout) inflater.inflate(R.layout.fragment_exam, null);

        // Views are bound first because the listeners and initData use them.
        initView(parent);
        initListener();
        initData();
        return parent;
    }

    private void initView(LinearLayout parent) {
        tvTimer = parent.findViewById(R.id.tv_exam_timer);
        tvError = parent.findViewById(R.id.tv_exam_list_error);

        swipeRefreshLayout = parent.findViewById(R.id.swipe_refresh_layout_exam);
        swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);
        recyclerView = parent.findViewById(R.id.recycler_view_exam);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void initListener() {
        // Tapping the error text retries the list load with the spinner shown, and the handler
        // stops the spinner for empty, failed and successful results.
        tvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRefreshLayout.setRefreshing(true);
                getExamInfo();
            }
        });

        tvTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getExamInfo();
            }
        });

    }


    private void initData() {
        // Starts the once-a-second clock in tvTimer, which runs until onDestroy clears the
        // handler.
        handler.sendEmptyMessage(7);
        studentNo = SPUtil.getInstance(getContext()).getString("acount", "");
        quesListMap = new HashMap<>();

        // The spinner stays on until the first list response arrives; the request itself is sent
        // from onStart.
        swipeRefreshLayout.setRefreshing(true);

        //是否从考试界面返回
        SPUtil.getInstance(getContext()).remove("exam_back");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list reloads every time the fragment starts, including on return from the exam or
        // sign-in screens, so row states follow the latest server data.
        getExamInfo();
        //是否从考试界面返回
        SPUtil.getInstance(getContext()).remove("exam_back");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result resets the token first, so a cancelled sign-in leaves "{}" rather
        // than an earlier token.
        beaconInfo="{}";
        // Only a successful beacon sign-in continues, and it resumes at the paper check exactly as
        // a click on a non-beacon exam does.
        if (requestCode == ClassSignInActivity.REQUEST_CODE_BEACON_NEEDED && resultCode == ClassSignInActivity.REQUEST_CODE_RESULT_OK) {
            Bundle extras = data.getExtras();
            ExamListInfo examListInfo = (ExamListInfo) extras.getSerializable("examListInfo");
            if (examListInfo == null) {
                ToastUtil.toastShort(getContext(), "未选中考场");
                return;
            }
            beaconInfo = data.getStringExtra("beaconToken");
            checkPagerBusy(true, examListInfo);
        }
    }

    /**
     * 获取考试列表
     */
    private void getExamInfo() {
        // A random number from 0 to 99 is added to the query, so repeated list requests usually
        // differ in URL.
        Request request = OkHttpUtil.createRequest(String.format(
                "%sKmmcExam.action?verb=list" +
                        "&target=listExamRoomInfo" +
                        "&random=%s", OkHttpUtil.WebRoot, new Random().nextInt(100)));
        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String resultStr = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(resultStr, Result.class);
                    if (result.isSuccess()) {
                        Message message = new Message();
                        // The message starts with the server date as obj; an empty list is
                        // reported as code 0 with this date, while a non-empty list replaces the
                        // obj.
                        message.obj = result.getParams().get("dbDate");
                        //获取服务器时间
                        currentTime = result.getParams().get("dbDate");
                        //获取现场考试绿色时间
                        greenTime = Integer.parseInt(result.getParams().get("greenTime"));
                        //获取现场考试允许重复进入次数
                        allowReenterTimes = result.paramsAsInt("allowReenterExamRoomCount", 3);
                        Log.d("KMMC","list = "+ result.getParams().get("list"));
                        // A non-empty list goes with the message, and case 2 replaces examList on the
                        // UI thread before it builds the adapter; an empty one keeps the list shown.
                        List<ExamListInfo> list = GsonUtil.getInstance().fromJson(result.getParams().get("list"), new TypeToken<List<ExamListInfo>>() {
                        }.getType());
                        if (list.size() > 0) {
                            message.what = DataUtil.HTTP_SUCCESS;
                            message.obj = list;
                            handler.sendMessage(message);
                        } else {
                            message.what = 0;
                            handler.sendMessage(message);
                        }
                    } else {
                        Message message = new Message();
                        message.what = DataUtil.HTTP_FAILED;
                        message.obj = result.getMessage();
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });
    }

    /**
     * 检查试卷是否在下载中
     *
     * @param examChecked 点击进入考试时需要检查试卷
     */
    private void checkPagerBusy(final boolean examChecked, final ExamListInfo examInfo) {

        // Only a click-driven check uses the loading dialog; a second click while it is showing
        // returns before any request, so one entry attempt runs at a time.
        if (examChecked) {
            //弹出加载对话框，已在显示时不重复请求
            if (loadingDialog == null) {
                loadingDialog = MainUtil.showAnimationLoadingAlertDialog(getActivity(), "加载中...");
            } else if (loadingDialog.isShowing()) {
                return;
            } else {
                loadingDialog.show();
            }
        }
        String url = String.format(
                "%sKmmcExam.action?verb=get" +
                        "&target=checkPaperBusy" +
                        "&random=%s", OkHttpUtil.WebRoot, new Random().nextInt(100));
        Request request = new Request.Builder()
                .url(url)
                .build();
        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The failure reaches the user through message 6, which also closes the loading
                // dialog.
                sendToastHandlerMessage(6, "网络连接失败，请重试！");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String resultStr = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(resultStr, Result.class);
                    // ttl is read before success is checked, so even a failed check can change
                    // homeCount; a non-numeric ttl throws into the catch below.
                    if (!TextUtils.isEmpty(result.getParams().get("ttl"))) {
                        homeCount = Integer.parseInt(result.getParams().get("ttl"));
                    }
                    if (examChecked) {
                        if (result.isSuccess()) {
                            // Entry continues, still on the OkHttp thread, only when the server's
                            // result parameter is the string "false"; any other value is reported
                            // as a paper being generated.
                            if ("false".equals(result.getParams().get("result"))) {
                                prepareExam(examInfo);
                            } else {
                                sendToastHandlerMessage(DataUtil.HTTP_ALERT, "目前正在生成考卷，请稍候再操作！");
                            }
                        } else {
                            if (!TextUtils.isEmpty(result.getMessage())) {
                                sendToastHandlerMessage(DataUtil.HTTP_ALERT, result.getMessage());
                            } else {
                                sendToastHandlerMessage(DataUtil.HTTP_ALERT, "考试前的数据检查失败！");
                            }
                        }
                    } else {
                        // Without a click the check only reports a failure; a successful check
                        // does nothing further.
                        if (!result.isSuccess()) {
                            sendToastHandlerMessage(6, "无法下载题库，原因：" + result.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // Exceptions thrown by prepareExam and detectExamQualification, such as an
                    // unparsable start time, also land here.
                    e.printStackTrace();
                    Log.e("TAG", e.getMessage());
                    sendToastHandlerMessage(6, "检查是否可以下载试题出错！");
                }
            }
        });
    }

    /**
     * Wraps a what code and a text so that background callbacks can hand them to the UI thread.
     */
    private void sendToastHandlerMessage(int what, String msg) {
        Message message = new Message();
        message.what = what;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Exercises (examType 1) skip the time limit; any other type may enter only while the elapsed
     * minutes are at most greenTime. Example: with greenTime 15, a MainUtil.getDiffDate result of
     * 1,230,000 ms becomes 20 minutes and entry is refused, while 900,000 ms gives exactly 15 and
     * passes.
     */
    private void prepareExam(ExamListInfo examInfo) throws Exception {
        if (examInfo.getExamType() == 1) {
            detectExamQualification(examInfo);
        } else {
            //考试开始超过绿色时间后不能进入
            String startTime = examInfo.getStartTime().replace("T", " ");
            int diff = (int) (MainUtil.getDiffDate(currentTime, startTime) / 60000);
            if (diff > greenTime) {
                // The alert states greenTime rather than the measured minutes.
                sendToastHandlerMessage(DataUtil.HTTP_ALERT, String.format("考试已开始%s分钟，无法进入！", greenTime));
                return;
            }
            detectExamQualification(examInfo);
        }
    }

    /**
     * 检测学生是否具有参加考试的资格
     */
    private void detectExamQualification(final ExamListInfo examInfo) throws Exception {
        // Only formal exams (examType 0) need the qualification request; any other type opens
        // straight away from the calling thread.
        if (examInfo.getExamType() != 0) {
            openExamActivity(examInfo);
            return;
        }
        Request request = OkHttpUtil.createRequest(String.format("%sKmmcExam.action?verb=get" +
                "&target=detectQualification" +
                "&examInfoId=%s", OkHttpUtil.WebRoot, examInfo.getId()));

        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                sendToastHandlerMessage(6, "考试资格检测出错，请重试！");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String resultStr = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(resultStr, Result.class);
                    if (result.isSuccess()) {
                        // A positive value routes entry through the warning dialog, whose accept
                        // button stays locked for that many seconds; 0 or a missing value opens
                        // the exam directly.
                        showWarningInSeconds = result.paramsAsInt("showWarningInSeconds", 0);
                        if (showWarningInSeconds > 0) {
                            //打开警告对话框
                            openExamActivityWithWarning(examInfo);
                        } else {
                            openExamActivity(examInfo);
                        }
                    } else {
                        if (!TextUtils.isEmpty(result.getMessage())) {
                            sendToastHandlerMessage(DataUtil.HTTP_ALERT, result.getMessage());
                        } else {
                            sendToastHandlerMessage(DataUtil.HTTP_ALERT, "考试资格检测失败，请重试！");
                        }
                    }
                } catch (Exception e) {
                    Log.e("KMMC", e.getMessage(), e);
                    sendToastHandlerMessage(6, "考试资格检测出错，请重试！");
                }
            }
        });
    }

    private void openExamActivity(ExamListInfo examInfo) {
        // The loading dialog is closed through the handler because this can be called from an
        // OkHttp callback.
        handler.sendEmptyMessage(DataUtil.ALERT_DISMIS);
        canStart = false;
        Intent intent = new Intent(getContext(), ExamNewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // home_count carries the latest ttl value, and beaconInfo is attached only when non-empty,
        // so an exam entered before any activity result gets no beaconInfo extra.
        intent.putExtra("home_count", homeCount);
        if(beaconInfo!=null&&beaconInfo.length()>0){
            intent.putExtra("beaconInfo", beaconInfo);
        }


        // The exam screen receives the selected ExamListInfo under exam_info.
        Bundle bundle = new Bundle();
        bundle.putSerializable("exam_info", examInfo);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void openExamActivityWithWarning(final ExamListInfo examInfo) {
        // The dialog and WebView are built on the UI thread because this is called from the
        // qualification callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The warning page is addressed one directory above WebRoot, under public.
                String WARNING_URL = OkHttpUtil.WebRoot + "../public/exam-warning.jsp";
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Back and outside touches can't cancel the dialog, so the user must pick one of
                // its two buttons.
                builder.setCancelable(false);
                WebView webView = new WebView(getContext());
                CookieUtil.setWebViewCookie(getContext(), WARNING_URL);
                webView.loadUrl(WARNING_URL);
                // Links inside the warning page load in this same WebView.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                builder.setView(webView);
                // Declining closes both the warning and the loading dialog, so the next click on
                // the row passes checkPagerBusy's showing check.
                builder.setNeutralButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handler.sendEmptyMessage(DataUtil.ALERT_DISMIS);
                    }
                });
                builder.setPositiveButton("同意，并进入考场", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openExamActivity(examInfo);
                    }
                });

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The accept button exists only after show(), and it stays disabled until the
                // countdown finishes.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                //进入考场按钮延迟显示
                new CountDownTimer(showWarningInSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(String.format("同意，并进入考场(%d)", 1 + (millisUntilFinished / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("同意，并进入考场");
                    }
                }.start();
            }
        });
    }

    /**
     * Plain dismissible notice used for HTTP_ALERT texts.
     */
    private void showAlertDialog(String msgStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("温馨提示");
        builder.setMessage(msgStr);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Rows are laid out by examType: 0 for formal exams with a time window and status button, 1
     * for exercises with a five-attempt progress bar. Binding reads examList, currentTime and
     * allowReenterTimes as they are at bind time.
     */
    class ExamListAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // The exam type serves as the view type, and only 0 and 1 have a layout in
            // onCreateViewHolder.
            return examList.get(position).getExamType();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                View view = View.inflate(getContext(), R.layout.rv_exam_item, null);
                return new ExamViewHolder(view);
            } else if (viewType == 1) {
                View view = View.inflate(getContext(), R.layout.rv_exam_exercise_item, null);
                return new ExamExerciseViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            try {
                ExamListInfo examListInfo = examList.get(position);

                if (viewHolder instanceof ExamViewHolder) {
                    ExamViewHolder holder = (ExamViewHolder) viewHolder;
                    // The room id is shown in parentheses before the course name.
                    holder.tvCourse.setText("(" + examListInfo.getExamRoomId() + ")" + examListInfo.getCourseName());
                    holder.tvType.setText("正式考试");

                    // The start shows date, hours and minutes, and the end only hours and minutes.
                    // Characters 11 to 15 are HH:mm whether the separator is T or a space, so
                    // values of the form yyyy-MM-ddTHH:mm:ss display as yyyy-MM-dd HH:mm~HH:mm.
                    String startTime = examListInfo.getStartTime().replace("T", " ").substring(0, 16);
                    String endTime = examListInfo.getEndTime().substring(11, 16);
                    holder.tvTime.setText(startTime + "~" + endTime);

                    boolean isLocked = false;
                    // A row locks once the student has entered and the entry count has reached
                    // allowReenterTimes; with the default of 3, a count of 3 locks it and 2 does
                    // not.
                    if (!TextUtils.isEmpty(examListInfo.getEnterTime()) && examListInfo.getEnterCount() >= allowReenterTimes) {
                        //已进入且达到允许进入次数，禁用按钮
                        isLocked = true;
                    }
                    if (!TextUtils.isEmpty(examListInfo.getSubmitTime())) {
                        //有提交时间，禁用按钮
                        isLocked = true;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date currDate = sdf.parse(currentTime);
                    Date startDate = sdf.parse(examListInfo.getStartTime().replace("T", " "));
                    Date endDate = sdf.parse(examListInfo.getEndTime().replace("T", " "));
                    // A passed end time by the stored clock, or a server-side ended flag of 1,
                    // also locks the row.
                    if (currDate.getTime() > endDate.getTime() || examListInfo.getIf_ended() == 1) {
                        //结束时间在当前之前，禁用按钮
                        isLocked = true;
                    }

                    boolean isEnable = false;
                    // Open only inside the inclusive window from start to end; before the start
                    // the row reads as not started.
                    if (currDate.getTime() >= startDate.getTime() && currDate.getTime() <= endDate.getTime()) {
                        isEnable = true;
                    }

                    // Locking wins over the time window. The labels set here are the exact strings
                    // ExamOnClickListener matches, so changing a label changes what a click does.
                    if (isLocked) {
                        holder.btnExam.setText("考试结束");
                        holder.btnExam.setTextColor(getContext().getResources().getColor(R.color.home_text_detail));
                        holder.btnExam.setEnabled(false);
                    } else {
                        if (isEnable) {
                            holder.btnExam.setText("开始考试");
                            holder.btnExam.setTextColor(Color.BLACK);
                            holder.btnExam.setEnabled(true);
                        } else {
                            holder.btnExam.setText("尚未开始");
                            holder.btnExam.setTextColor(getContext().getResources().getColor(R.color.home_text_detail));
                            holder.btnExam.setEnabled(false);
                        }
                    }
                    holder.btnExam.setTag(examListInfo.getId());
                    holder.btnExam.setOnClickListener(new ExamOnClickListener(examListInfo));
                } else {
                    ExamExerciseViewHolder holder = (ExamExerciseViewHolder) viewHolder;
                    holder.tvCourse.setText(examListInfo.getCourseName());
                    holder.tvType.setText("综合练习");
                    // Exercise rows show the duration in minutes and the attempts out of a fixed
                    // 5, the same limit the click listener enforces.
                    holder.tvTime.setText("练习时长:" + examListInfo.getExamTime() + "分钟");
                    holder.progressBar.setMax(5);
                    holder.progressBar.setProgress(examListInfo.getAnsweredTimes());
                    holder.tvProgress.setText(String.format("(%s/%s)", examListInfo.getAnsweredTimes(), 5));

                    holder.btnExercise.setTag(examListInfo.getId());
                    holder.btnExercise.setOnClickListener(new ExamOnClickListener(examListInfo));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts rows from examList, which the handler sets before each adapter is created.
            return examList.size();
        }

        public class ExamViewHolder extends RecyclerView.ViewHolder {
            private TextView tvCourse;
            private TextView tvType;
            private TextView tvTime;
            private Button btnExam;

            /**
             * The start button starts disabled, and onBindViewHolder enables it only for an open,
             * unlocked exam.
             */
            public ExamViewHolder(@NonNull View itemView) {
                super(itemView);
                tvCourse = itemView.findViewById(R.id.tv_start_exam_course);
                tvType = itemView.findViewById(R.id.tv_start_exam_type);
                tvTime = itemView.findViewById(R.id.tv_start_exam_time);
                btnExam = itemView.findViewById(R.id.btn_start_exam);
                //默认不可点击
                btnExam.setEnabled(false);
            }
        }

        public class ExamExerciseViewHolder extends RecyclerView.ViewHolder {
            private TextView tvCourse;
            private TextView tvType;
            private TextView tvTime;
            private TextView tvProgress;
            private ProgressBar progressBar;
            private Button btnExercise;

            public ExamExerciseViewHolder(@NonNull View itemView) {
                super(itemView);
                tvCourse = itemView.findViewById(R.id.tv_exam_exercise_course);
                tvType = itemView.findViewById(R.id.tv_exam_exercise_type);
                tvTime = itemView.findViewById(R.id.tv_exam_exercise_time);
                tvProgress = itemView.findViewById(R.id.tv_exam_exercise_progress);
                progressBar = itemView.findViewById(R.id.pb_exam_exercise);
                btnExercise = itemView.findViewById(R.id.btn_exam_exercise);
            }
        }
    }

    /******************************************内部类************************************************************/

    class ExamOnClickListener implements View.OnClickListener {
        /**
         * Holds the row's entry from bind time, so a click acts on that object even if examList is
         * replaced later.
         */
        private final ExamListInfo examListInfo;

        public ExamOnClickListener(ExamListInfo examListInfo) {
            this.examListInfo = examListInfo;
        }

        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            // The action is chosen by the button's current text. "开始考试" appears only on an enabled
            // formal-exam row, and the adapter never sets "练习" itself.
            if ("开始考试".equals(button.getText())) {
                //判断是否需要信标，需要--跳到信标签到页面，否则--直接检查试卷
                if (examListInfo.getNeedBeacon() == 1) {
                    // The sign-in screen's result returns to onActivityResult, which resumes the
                    // flow with checkPagerBusy.
                    Intent intent = new Intent(getContext(), ClassSignInActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The sign-in screen receives a schedule carrying the exam's monitor teacher
                    // id and name, with beaconState true.
                    KmmcClassSchedule curSchedule = new KmmcClassSchedule(examListInfo.getMonitorTeacherId());
                    curSchedule.beaconState = true;
                    curSchedule.teacherName = examListInfo.getMonitorTeacherName();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KmmcClassSchedule", curSchedule);
                    bundle.putSerializable("examListInfo", examListInfo);
                    intent.putExtras(bundle);

                    startActivityForResult(intent, ClassSignInActivity.REQUEST_CODE_BEACON_NEEDED);
                } else {
                    checkPagerBusy(true, examListInfo);
                }
            } else if ("练习".equals(button.getText())) {
                // Five finished practice attempts block another one; below that, the same paper
                // check runs as for exams.
                if (examListInfo.getAnsweredTimes() >= 5) {
                    MainUtil.showAlertDialog(getContext(), "温馨提示", "已练习超过5次");
                } else {
                    checkPagerBusy(true, examListInfo);
                }
            }
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing all messages ends the once-a-second clock chain and drops any results the
        // callbacks post after destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
