/*
 * Loads one chapter's exercise questions from the server, builds a view for each question, records
 * the student's choices, submits them for marking and then shows which answers were wrong. Network
 * callbacks run off the main thread and report back through the handler using message codes 0 to
 * 4, and only handler code touches the views. questionList is the shared state: its index i always
 * matches child i of llQues, and the answer stored on each entry is what gets submitted. The
 * submit button's label is the mode switch. "提交" validates and submits. Any other label clears the
 * list and reloads the chapter.
 */
package com.jalrelia.kmyjexamapp.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseExerciseInfo;
import com.jalrelia.kmyjexamapp.bean.QuestionOption;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CourseExerciseNewFragment extends Fragment {
    /**
     * Set only here, so the standard-answer line in each question view stays hidden unless this
     * initial value changes.
     */
    private boolean showStandardAnswer = false;

    private Context mContext;
    private LinearLayout llQues;
    private LinearLayout llLoading;
    private TextView tvSubmit;
    private TextView tvHint;

    /**
     * Ordered single-choice, then multiple-choice, then true/false. Filled by processQuestionData
     * on an OkHttp callback thread and read by view code and listeners on the main thread.
     */
    private List<CourseExerciseInfo> questionList;
    /**
     * Question ids, as strings, that the marking response lists as wrong. Assigned on a successful
     * submit, read by showAnswerResult, then cleared.
     */
    private List<String> errorList;
    private AlertDialog submitDialog;
    /**
     * Start index of each question group in questionList. The view builders compare against these
     * to show a group heading only on the first question of that group.
     */
    private int singlePos;
    private int selectPos;
    private int judgePos;

    /**
     * Read from the fragment arguments, then sent with both the question query and the answer
     * submission.
     */
    private int courseId, chapterId;
    /**
     * resultUrl is the server-relative path of the results page returned by a successful submit.
     * It is joined to OkHttpUtil.WebRoot when opened.
     */
    private String studentNo, resultUrl;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * background callbacks reach the views only through these message codes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Load failure: the request failed, the server reported failure, or parsing threw.
                case 0:
                    llLoading.setVisibility(View.GONE);
                    tvHint.setText("练习题数据加载失败");
                    tvHint.setVisibility(View.VISIBLE);
                    break;
                // The server answered successfully but the list held no questions.
                case 1:
                    llLoading.setVisibility(View.GONE);
                    tvHint.setText("本章暂无课后练习题");
                    tvHint.setVisibility(View.VISIBLE);
                    break;
                // Questions are ready in questionList. This is the only case that re-enables the
                // button after a reload, because the click handler disables it first.
                case 2:
                    tvHint.setVisibility(View.GONE);
                    tvSubmit.setEnabled(true);
                    try {
                        setExerciseQuesData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // The loading dialog is dismissed and a new dialog shown only while the host
                    // activity is still alive, because dialogs after the activity has finished can
                    // throw. The submit button is re-enabled either way.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        submitDialog.dismiss();
                    }
                    tvSubmit.setEnabled(true);
                    if (getActivity() == null || getActivity().isFinishing()) {
                        break;
                    }
                    // msg.obj is null when the network call itself failed (sendEmptyMessage), so
                    // the generic retry text is used. Otherwise it carries the exception message
                    // from the response handling.
                    if (TextUtils.isEmpty((String) msg.obj)) {
                        MainUtil.showAlertDialog(mContext, "提交失败", "提交失败，请重试");
                    } else {
                        MainUtil.showAlertDialog(mContext, "提交失败", (String) msg.obj);
                    }
                    break;
                // Successful submit. msg.obj holds the formatted score text, and errorList and
                // resultUrl were already set before the message was sent.
                case 4:
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        submitDialog.dismiss();
                    }
                    tvSubmit.setEnabled(true);
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        showSubmitHintDialog((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first, because initListener and initData dereference the views it
        // looks up. initData then starts the first network request.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_course_exercise_new, null);
        initView(linearLayout);
        initListener();
        initData();
        return linearLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    private void initView(View view) {
        llQues = view.findViewById(R.id.ll_course_exercise_ques);
        llLoading = view.findViewById(R.id.ll_course_exercise_loading);
        tvSubmit = view.findViewById(R.id.tv_course_exercise_submit);
        tvHint = view.findViewById(R.id.tv_course_exercise_no_data);
    }

    private void initListener() {
        // One listener serves both modes, chosen by comparing the button's current text with the
        // submit label.
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start a parallel submit or reload. The
                // handler, or the unanswered-question path below, turns it back on.
                tvSubmit.setEnabled(false);
                if ("提交".equals(tvSubmit.getText())) {
                    if (questionList.size() == 0) {
                        return;
                    }
                    boolean allIsAnswer = true;
                    // Stops at the first question whose stored answer is empty. Multiple-choice
                    // answers here come from SelectOnCheckedChangeListener, so a question with
                    // every box unticked counts as unanswered.
                    for (int i = 0; i < questionList.size(); i++) {
                        if (TextUtils.isEmpty(questionList.get(i).getMy_answer())) {
                            allIsAnswer = false;
                            break;
                        }
                    }

                    if (!allIsAnswer) {
                        MainUtil.showAlertDialog(getContext(), "温馨提示", "有题目尚未完成!");
                        tvSubmit.setEnabled(true);
                        return;
                    }

                    // If building or enqueueing the request throws, code 3 with no text shows the
                    // generic failure dialog and re-enables the button.
                    try {
                        submitMyAnswer();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(3);
                    }
                } else {
                    //点击的是重做
                    try {
                        // Restores the submit label before reloading, so the next tap submits. The
                        // list is cleared because processQuestionData appends to questionList
                        // rather than replacing it.
                        tvSubmit.setText("提交");
                        tvSubmit.setTextColor(getResources().getColor(R.color.login_btn));
                        questionList.clear();
                        getExerciseData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initData() {
        try {
            // Throws if the fragment was created without arguments. The catch then leaves the
            // screen with no request started.
            courseId = getArguments().getInt("course_id");
            chapterId = getArguments().getInt("chapter_id");
            questionList = new ArrayList<>();
            SPUtil conf = SPUtil.getInstance(getContext());
            // The student number is read from preferences under the key "acount" and defaults to
            // an empty string. It goes into the question query and into the fallback results URL.
            studentNo = conf.getString("acount", "");
            getExerciseData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown after a successful submit. setCancelable(false) means the student must press one of
     * the two buttons, and both lock the answers and switch the button to its redo label.
     */
    private void showSubmitHintDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("在线学习App");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Switching the label puts the next click into the reload branch. showAnswerResult
                // then marks the wrong answers and disables every input.
                tvSubmit.setText("重做");
                tvSubmit.setTextColor(getResources().getColor(R.color.home_text_title));
                try {
                    showAnswerResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setPositiveButton("查看详情", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    // Uses the path from the submit response when present. Otherwise it builds a
                    // results page query from studentNo, courseId and chapterId. Either way the
                    // URL is opened in WebViewActivity, and then the same locking as the other
                    // button is applied.
                    String url;
                    if (TextUtils.isEmpty(resultUrl)) {
                        url = String.format("%sDataView.action?objectCode=%s&studentNo=%s&courseId=%s&chapter=%s", OkHttpUtil.WebRoot, "exercise_result_page", studentNo, courseId, chapterId);
                    } else {
                        url = String.format("%s%s", OkHttpUtil.WebRoot, resultUrl);
                    }

                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", "练习结果");
                    startActivity(intent);

                    tvSubmit.setText("重做");
                    tvSubmit.setTextColor(getResources().getColor(R.color.home_text_title));
                    showAnswerResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Walks llQues children by index and reads questionList.get(i) for the same i, relying on
     * setExerciseQuesData having added exactly one view per entry in list order.
     */
    private void showAnswerResult() throws Exception {
        for (int i = 0; i < llQues.getChildCount(); i++) {
            View quesView = llQues.getChildAt(i);
            LinearLayout llResult = quesView.findViewById(R.id.ll_question_result);
            ImageView ivResult = quesView.findViewById(R.id.iv_question_result);

            llResult.setVisibility(View.VISIBLE);
            // The ids are compared as strings, so a question whose getId() is 42 matches the entry
            // "42". Only matches get the cross image. Others keep whatever image the layout
            // defines.
            for (int j = 0; j < errorList.size(); j++) {
                if (errorList.get(j).equals(String.valueOf(questionList.get(i).getId()))) {
                    ivResult.setImageResource(R.mipmap.cha_big);
                    break;
                }
            }

            // Multiple-choice views use separate CheckBoxes with no group, so each box is disabled
            // by id. Single and true/false views disable every child of their RadioGroup.
            if (2 == questionList.get(i).getType()) {
                CheckBox cbItemA = quesView.findViewById(R.id.cb_item_A);
                CheckBox cbItemB = quesView.findViewById(R.id.cb_item_B);
                CheckBox cbItemC = quesView.findViewById(R.id.cb_item_C);
                CheckBox cbItemD = quesView.findViewById(R.id.cb_item_D);
                CheckBox cbItemE = quesView.findViewById(R.id.cb_item_E);
                cbItemA.setEnabled(false);
                cbItemB.setEnabled(false);
                cbItemC.setEnabled(false);
                cbItemD.setEnabled(false);
                cbItemE.setEnabled(false);
            } else {
                RadioGroup rgQuestion = quesView.findViewById(R.id.rg_exercise_question);
                for (int j = 0; j < rgQuestion.getChildCount(); j++) {
                    rgQuestion.getChildAt(j).setEnabled(false);
                }
            }
        }
        // Cleared after use so a later redo starts with no stale wrong-answer marks. The next
        // successful submit assigns a fresh list anyway.
        errorList.clear();
    }

    /**
     * 提交我的答案
     *
     * @throws Exception
     */
    private void submitMyAnswer() throws Exception {
        // The loading dialog is created once and reshown on later submits. The handler dismisses
        // it on both success and failure.
        if (submitDialog == null) {
            submitDialog = MainUtil.showAnimationLoadingAlertDialog(getContext(), "提交中...");
        } else {
            submitDialog.show();
        }

        JSONObject answerList = new JSONObject();
        // Builds a JSON object that maps each question id to the student's answer letters. It
        // relies on llQues child i belonging to questionList entry i.
        for (int i = 0; i < questionList.size(); i++) {
            if (2 == questionList.get(i).getType()) {
                View quesView = llQues.getChildAt(i);

                CheckBox itemA = quesView.findViewById(R.id.cb_item_A);
                CheckBox itemB = quesView.findViewById(R.id.cb_item_B);
                CheckBox itemC = quesView.findViewById(R.id.cb_item_C);
                CheckBox itemD = quesView.findViewById(R.id.cb_item_D);
                CheckBox itemE = quesView.findViewById(R.id.cb_item_E);

                // The multiple-choice answer is rebuilt from the box states in fixed A to E order,
                // replacing the listener's string. For example, ticking C then A leaves "CA" in
                // the listener, but "AC" is sent.
                String answer = "";
                if (itemA.isChecked()) {
                    answer += "A";
                }
                if (itemB.isChecked()) {
                    answer += "B";
                }
                if (itemC.isChecked()) {
                    answer += "C";
                }
                if (itemD.isChecked()) {
                    answer += "D";
                }
                if (itemE.isChecked()) {
                    answer += "E";
                }

                questionList.get(i).setMy_answer(answer);
            }
            // Single and true/false entries send the letter stored by their RadioGroup listener,
            // which the click handler has already checked is non-empty.
            answerList.put(String.valueOf(questionList.get(i).getId()), questionList.get(i).getMy_answer());
        }
        String url = String.format("%sKmmcKnowledge.action", OkHttpUtil.WebRoot);
        // The answers travel as one form field holding the JSON text, alongside the course and
        // chapter ids. The student number is not part of this form.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("verb", "put")
                .add("target", "markingReview")
                .add("answerList", answerList.toString())
                .add("courseId", String.valueOf(courseId))
                .add("chapter", String.valueOf(chapterId))
                .build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        Call call = OkHttpUtil.getClient(getContext()).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // Runs on an OkHttp worker thread. Every failure inside, including a missing
                    // params map or field, is turned into code 3 carrying the exception's message.
                    String rtnStr = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(rtnStr, Result.class);
                    // A success also requires non-empty resultUrl, nowExerciseScore and
                    // errorSubjectNo fields. Each missing one throws with its own message, which
                    // the handler then shows to the student.
                    if (result.isSuccess()) {
                        if (TextUtils.isEmpty(result.getParams().get("resultUrl"))) {
                            throw new Exception("练习成绩详情页面地址为空，请重试");
                        }

                        // resultUrl is stored before the score check. It can therefore be set even
                        // when the score check throws and code 3 is sent.
                        resultUrl = result.getParams().get("resultUrl");
                        Message message = new Message();
                        message.what = 4;
                        if (TextUtils.isEmpty(result.getParams().get("nowExerciseScore"))) {
                            throw new Exception("成绩数据为空，请重试");
                        } else {
                            message.obj = String.format("提交成功,本次成绩：%s分", result.getParams().get("nowExerciseScore"));
                        }

                        if (TextUtils.isEmpty(result.getParams().get("errorSubjectNo"))) {
                            throw new Exception("错题数据为空，请重试");
                        } else {
                            // errorSubjectNo holds a JSON array of id strings. It is parsed and
                            // assigned before code 4 is sent, so showAnswerResult finds it ready.
                            errorList = GsonUtil.getInstance().fromJson(result.getParams().get("errorSubjectNo"), new TypeToken<List<String>>() {
                            }.getType());
                            handler.sendMessage(message);
                        }
                    } else {
                        if (TextUtils.isEmpty(result.getMessage())) {
                            throw new Exception("提交失败，请重试");
                        } else {
                            throw new Exception(result.getMessage());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // e.getMessage() becomes the dialog text. Messages thrown above read as
                    // user-facing text, while other exceptions show their own message, or the
                    // default when it is null.
                    Message message = new Message();
                    message.what = 3;
                    message.obj = e.getMessage();
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 获取练习题数据
     *
     */
    private void getExerciseData() throws Exception {
        // The loading overlay stays visible until setExerciseQuesData finishes, or until code 0 or
        // 1 hides it.
        llLoading.setVisibility(View.VISIBLE);
        // A GET request whose query carries the course, chapter, student number and a fixed
        // subjectClass of 2.
        String url = String.format("%sKmmcKnowledge.action?verb=list" +
                "&target=listExerciseByCourseIdChapterAndSubjectClass" +
                "&courseId=%s&chapter=%s" +
                "&studentNo=%s&subjectClass=2", OkHttpUtil.WebRoot, courseId, chapterId, studentNo);
        Request request = new Request.Builder().url(url).build();
        Call call = OkHttpUtil.getClient(getContext()).newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String rtnStr = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(rtnStr, Result.class);
                    if (result.isSuccess()) {
                        // The "list" param is itself a JSON string, so it is parsed a second time
                        // into question objects. If it is absent, the parse or size() call throws
                        // and the catch sends code 0.
                        List<CourseExerciseInfo> list = GsonUtil.getInstance().fromJson(result.getParams().get("list"), new TypeToken<List<CourseExerciseInfo>>() {
                        }.getType());
                        if (list.size() > 0) {
                            //解析展示数据
                            processQuestionData(list);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", String.valueOf(e.getMessage()));
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Runs on the OkHttp callback thread. It sorts questions into type 1, 2 and 3 lists, keeping
     * server order within each type. Any other type is dropped, so no view is ever built for it.
     */
    private void processQuestionData(List<CourseExerciseInfo> list) throws Exception {
        List<CourseExerciseInfo> singleList = new ArrayList<>();
        List<CourseExerciseInfo> selectList = new ArrayList<>();
        List<CourseExerciseInfo> judgeList = new ArrayList<>();
        for (CourseExerciseInfo ques : list) {
            // Every answer starts empty, so the unanswered check and the multiple-choice listener
            // never see a leftover server value or null.
            ques.setMy_answer("");
            if (1 == ques.getType()) {
                singleList.add(ques);
            } else if (2 == ques.getType()) {
                selectList.add(ques);
            } else if (3 == ques.getType()) {
                judgeList.add(ques);
            }
        }

        // Example: 3 single, 2 multiple and 4 true/false questions give selectPos 3 and judgePos
        // 5. That yields positions 0 to 2, 3 to 4 and 5 to 8. An empty group makes its start equal
        // the next group's start, and no view of that type matches it.
        singlePos = 0;
        selectPos = singleList.size();
        judgePos = singleList.size() + selectList.size();

        // Appends to whatever questionList holds. The redo branch clears the list first, and
        // initData starts it empty.
        questionList.addAll(singleList);
        questionList.addAll(selectList);
        questionList.addAll(judgeList);
        // View building is deferred to the handler so it happens on the handler's thread, not on
        // this callback thread.
        handler.sendEmptyMessage(2);
    }

    private void setExerciseQuesData() throws Exception {
        // Existing question views are removed before rebuilding, so a redo does not stack a second
        // set. Each entry then adds one view, keeping child index equal to list index.
        llQues.removeAllViews();
        for (int i = 0; i < questionList.size(); i++) {
            CourseExerciseInfo ques = questionList.get(i);
            if (ques.getType() == 1) {
                //单选
                setSingleQuesData(ques, i);
            } else if (ques.getType() == 2) {
                //多选
                setSelectQuesData(ques, i);
            } else if (ques.getType() == 3) {
                //判断
                setJudgeQuesData(ques, i);
            }
        }
        llLoading.setVisibility(View.GONE);
    }

    /**
     * Builds one true/false view. The options JSON supplies A and B text, and the question number
     * shown is position + 1, so position 5 is labelled "6、".
     */
    private void setJudgeQuesData(CourseExerciseInfo ques, int position) throws Exception {
        View quesView = View.inflate(getContext(), R.layout.lv_course_exercise_judge, null);
        TextView tvQuestionTitle = quesView.findViewById(R.id.tv_question_judge);
        TextView tvItemDescription = quesView.findViewById(R.id.tv_item_description);
        TextView tvStandardAnswer = quesView.findViewById(R.id.tv_standard_answer_judge);
        RadioGroup rgItems = quesView.findViewById(R.id.rg_exercise_question);
        RadioButton rbItemA = quesView.findViewById(R.id.rb_item_A);
        RadioButton rbItemB = quesView.findViewById(R.id.rb_item_B);

        // Shows the true/false group heading only on the first question of that group.
        if (position == judgePos) {
            tvQuestionTitle.setVisibility(View.VISIBLE);
        }

        try {
            //选项数据按JSON对象解析
            QuestionOption options = GsonUtil.getInstance().fromJson(ques.getOptions(), QuestionOption.class);

            // If QuestionOption parsing throws, the catch appends the raw options text to the
            // description and labels the buttons with bare letters, so the question can still be
            // answered.
            tvItemDescription.setText(String.format("%s、%s", (position + 1), ques.getDescription()));
            rbItemA.setText(String.format("A:%s", options.getA()));
            rbItemB.setText(String.format("B:%s", options.getB()));
        } catch (Exception e) {
            e.printStackTrace();
            //无法解析时直接显示选项原文
            tvItemDescription.setText(String.format("%s、%s (%s)", (position + 1), ques.getDescription(), ques.getOptions()));
            rbItemA.setText("A");
            rbItemB.setText("B");
        }

        // The listener keeps this question's list index, so a check change writes the letter to
        // the matching questionList entry.
        rgItems.setOnCheckedChangeListener(new JudgeOnCheckedChangeListener(position));
        if (showStandardAnswer) {
            tvStandardAnswer.setVisibility(View.VISIBLE);
            tvStandardAnswer.setText(String.format("标准答案: (%s)", ques.getAnswer()));
        }
        llQues.addView(quesView);
    }

    /**
     * Builds one multiple-choice view with five CheckBoxes. The E box stays in the layout's
     * default visibility unless an E option exists.
     */
    private void setSelectQuesData(CourseExerciseInfo ques, int position) throws Exception {
        View quesView = View.inflate(getContext(), R.layout.lv_course_exercise_select, null);
        TextView tvQuestionTitle = quesView.findViewById(R.id.tv_question_select);
        TextView tvItemDescription = quesView.findViewById(R.id.tv_item_description);
        TextView tvStandardAnswer = quesView.findViewById(R.id.tv_standard_answer_select);
        CheckBox cbItemA = quesView.findViewById(R.id.cb_item_A);
        CheckBox cbItemB = quesView.findViewById(R.id.cb_item_B);
        CheckBox cbItemC = quesView.findViewById(R.id.cb_item_C);
        CheckBox cbItemD = quesView.findViewById(R.id.cb_item_D);
        CheckBox cbItemE = quesView.findViewById(R.id.cb_item_E);

        if (position == selectPos) {
            tvQuestionTitle.setVisibility(View.VISIBLE);
        }

        try {
            //选项数据按JSON对象解析
            QuestionOption options = GsonUtil.getInstance().fromJson(ques.getOptions(), QuestionOption.class);

            tvItemDescription.setText(String.format("%s、%s", (position + 1), ques.getDescription()));
            cbItemA.setText(String.format("A:%s", options.getA()));
            cbItemB.setText(String.format("B:%s", options.getB()));
            cbItemC.setText(String.format("C:%s", options.getC()));
            cbItemD.setText(String.format("D:%s", options.getD()));
            // On a parsed options object, E is shown only when its text is non-empty, so
            // four-option questions keep the fifth box as the layout defines it.
            if (!TextUtils.isEmpty(options.getE())) {
                cbItemE.setVisibility(View.VISIBLE);
                cbItemE.setText(String.format("E:%s", options.getE()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            //无法解析时直接显示选项原文
            tvItemDescription.setText(String.format("%s、%s (%s)", (position + 1), ques.getDescription(), ques.getOptions()));
            cbItemA.setText("A");
            cbItemB.setText("B");
            cbItemC.setText("C");
            cbItemD.setText("D");
            // On the fallback path, E is shown when the raw options text contains an uppercase E
            // anywhere.
            if (ques.getOptions().contains("E")) {
                cbItemE.setVisibility(View.VISIBLE);
                cbItemE.setText("E");
            }
        }

        // Tags 101 to 105 tell the shared listener class which letter a box stands for. They are
        // set before the listeners, and the text was set earlier, so nothing here fires a
        // listener.
        cbItemA.setTag(101);
        cbItemA.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));

        cbItemB.setTag(102);
        cbItemB.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));

        cbItemC.setTag(103);
        cbItemC.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));

        cbItemD.setTag(104);
        cbItemD.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));

        cbItemE.setTag(105);
        cbItemE.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(position));

        if (showStandardAnswer) {
            tvStandardAnswer.setVisibility(View.VISIBLE);
            tvStandardAnswer.setText(String.format("标准答案: (%s)", ques.getAnswer()));
        }
        llQues.addView(quesView);
    }

    /**
     * Builds one single-choice view with four RadioButtons, following the same parse-or-fallback
     * pattern as the other builders.
     */
    private void setSingleQuesData(CourseExerciseInfo ques, int position) throws Exception {
        View quesView = View.inflate(getContext(), R.layout.lv_course_exercise_single, null);
        TextView tvQuestionTitle = quesView.findViewById(R.id.tv_question_single);
        TextView tvItemDescription = quesView.findViewById(R.id.tv_item_description);
        TextView tvStandardAnswer = quesView.findViewById(R.id.tv_standard_answer_single);
        RadioGroup rgItems = quesView.findViewById(R.id.rg_exercise_question);
        RadioButton rbItemA = quesView.findViewById(R.id.rb_item_A);
        RadioButton rbItemB = quesView.findViewById(R.id.rb_item_B);
        RadioButton rbItemC = quesView.findViewById(R.id.rb_item_C);
        RadioButton rbItemD = quesView.findViewById(R.id.rb_item_D);

        if (position == singlePos) {
            tvQuestionTitle.setVisibility(View.VISIBLE);
        }

        try {
            //选项数据按JSON对象解析
            QuestionOption options = GsonUtil.getInstance().fromJson(ques.getOptions(), QuestionOption.class);

            tvItemDescription.setText(String.format("%s、%s", (position + 1), ques.getDescription()));
            rbItemA.setText(String.format("A:%s", options.getA()));
            rbItemB.setText(String.format("B:%s", options.getB()));
            rbItemC.setText(String.format("C:%s", options.getC()));
            rbItemD.setText(String.format("D:%s", options.getD()));
        } catch (Exception e) {
            e.printStackTrace();
            //无法解析时直接显示选项原文
            tvItemDescription.setText(String.format("%s、%s (%s)", (position + 1), ques.getDescription(), ques.getOptions()));
            rbItemA.setText("A");
            rbItemB.setText("B");
            rbItemC.setText("C");
            rbItemD.setText("D");
        }
        // Attached after the text is set, so only the student's own selections write an answer.
        rgItems.setOnCheckedChangeListener(new SingleOnCheckedChangeListener(position));

        if (showStandardAnswer) {
            tvStandardAnswer.setVisibility(View.VISIBLE);
            tvStandardAnswer.setText(String.format("标准答案: (%s)", ques.getAnswer()));
        }
        llQues.addView(quesView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending load or submit messages so the handler does not touch views or show
        // dialogs after the fragment is destroyed. A request still in flight can still post
        // afterwards.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 单选选择监听
     */
    class SingleOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        /**
         * The questionList index of the question this RadioGroup belongs to. It stays valid until
         * the list is cleared for a redo, which also removes the view.
         */
        private int position;

        public SingleOnCheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked button's id to a single letter. Any other id, such as -1 when the
            // group is cleared, leaves the stored answer unchanged.
            switch (checkedId) {
                case R.id.rb_item_A:
                    questionList.get(position).setMy_answer("A");
                    break;
                case R.id.rb_item_B:
                    questionList.get(position).setMy_answer("B");
                    break;
                case R.id.rb_item_C:
                    questionList.get(position).setMy_answer("C");
                    break;
                case R.id.rb_item_D:
                    questionList.get(position).setMy_answer("D");
                    break;
            }
        }
    }

    /**
     * 多选选择监听
     */
    class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private int position;

        public SelectOnCheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // answer is never null here, because processQuestionData resets the answer to "". Ticking
            // appends the letter only if it is missing, and unticking removes it, so each letter
            // appears at most once.
            String answer = questionList.get(position).getMy_answer();
            // The tag is the Integer set in setSelectQuesData and is unboxed here. A box without
            // one of those tags would throw at this cast.
            switch ((int) buttonView.getTag()) {
                case 101:
                    if (isChecked) {
                        //选中“A”
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("A");
                        } else {
                            if (!answer.contains("A")) {
                                questionList.get(position).setMy_answer(answer + "A");
                            }
                        }
                    } else {
                        //取消选中“A”
                        questionList.get(position).setMy_answer(answer.replace("A", ""));
                    }
                    break;
                case 102:
                    if (isChecked) {
                        //选中“B”
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("B");
                        } else {
                            if (!answer.contains("B")) {
                                questionList.get(position).setMy_answer(answer + "B");
                            }
                        }
                    } else {
                        //取消选中“B”
                        questionList.get(position).setMy_answer(answer.replace("B", ""));
                    }
                    break;
                case 103:
                    if (isChecked) {
                        //选中“C”
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("C");
                        } else {
                            if (!answer.contains("C")) {
                                questionList.get(position).setMy_answer(answer + "C");
                            }
                        }
                    } else {
                        //取消选中“C”
                        questionList.get(position).setMy_answer(answer.replace("C", ""));
                    }
                    break;
                case 104:
                    if (isChecked) {
                        //选中“D”
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("D");
                        } else {
                            if (!answer.contains("D")) {
                                questionList.get(position).setMy_answer(answer + "D");
                            }
                        }
                    } else {
                        //取消选中“D”
                        questionList.get(position).setMy_answer(answer.replace("D", ""));
                    }
                    break;
                case 105:
                    if (isChecked) {
                        //选中“E”
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("E");
                        } else {
                            if (!answer.contains("E")) {
                                questionList.get(position).setMy_answer(answer + "E");
                            }
                        }
                    } else {
                        //取消选中“E”
                        questionList.get(position).setMy_answer(answer.replace("E", ""));
                    }
                    break;
            }
        }
    }

    /**
     * 判断选择监听
     */
    class JudgeOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        private int position;

        public JudgeOnCheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Only A and B exist for true/false, so any other checked id leaves the stored answer
            // as it was.
            switch (checkedId) {
                case R.id.rb_item_A:
                    questionList.get(position).setMy_answer("A");
                    break;
                case R.id.rb_item_B:
                    questionList.get(position).setMy_answer("B");
                    break;
            }
        }
    }
}
