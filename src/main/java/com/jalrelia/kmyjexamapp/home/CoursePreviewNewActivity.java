/*
 * Loads a chapter's pre-class preview questions from the server, shows them as single-choice,
 * multiple-choice and true/false views, collects the answers and submits them for marking.
 * getPreviewData fetches on an OkHttp worker thread. processQuestionData orders the questions by
 * type into questionList and posts to the main-thread handler, which builds one view per question
 * in llQues. Child i of llQues therefore always pairs with questionList entry i. Listeners write
 * each choice into the question's my_answer, and submitPreviewAnswer posts the answers and stores
 * the ids of wrong questions in errorList. The handler then passes the Result to
 * showAnswerSubmitResult, and the submit button's label decides whether the next click submits or
 * reloads for another attempt.
 */
package com.jalrelia.kmyjexamapp.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoursePreviewNewActivity extends BaseSettingActivity {
    /**
     * These three ids come from the launching Intent and default to 0 when an extra is missing.
     * Both the fetch query and the submit form send them unchanged.
     */
    private int courseId;//课程ID
    private int chapterId;//章节ID
    private int materialId;//材料ID

    /**
     * Holds one child view per questionList entry, in the same order. showAnswerResult and
     * submitPreviewAnswer find a question's view by its list index, so the two must never drift
     * apart.
     */
    private LinearLayout llQues;//题目
    /**
     * Shown when a fetch starts. Hidden by handler cases 0 and 1, or at the end of
     * setPreviewQuesData once the views exist.
     */
    private LinearLayout llLoading;//正在加载
    /**
     * Its label doubles as state: the submit label sends answers, and any other label (the redo
     * text set after marking) reloads the questions.
     */
    private TextView tvSubmit;
    /**
     * Created on the first submit and reused afterwards. Handler cases 3 and 4 dismiss it.
     */
    private AlertDialog submitDialog;

    /**
     * Display order is all single-choice, then all multiple-choice, then all true/false. The redo
     * path clears it before refetching because processQuestionData appends to it.
     */
    private List<CourseExerciseInfo> questionList;
    /**
     * Assigned on the OkHttp worker thread after a successful submit, before message 4 is posted.
     * It is then read on the main thread by showAnswerResult.
     */
    private List<String> errorList;//错题编号
    /**
     * Copied from the first question's do_count. showAnswerSubmitResult uses it to decide whether
     * to offer a redo.
     */
    private int doPreviewCount;//预习次数

    /**
     * Start indices into questionList for each type. A view builder shows its type's section
     * heading only on the question whose index equals that start. Example: 3 single, 2 multiple
     * and 4 judge questions give 0, 3 and 5.
     */
    private int singlePos;//单选题开始位置
    private int selectPos;//多选题开始位置
    private int judgePos;//判断题开始位置

    @Override
    protected View getChildView() {
        // The ids that initView and the question builders look up for llQues, the loading view and
        // the submit button must exist in this layout.
        return View.inflate(context, R.layout.activity_course_preview_new,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before the listener is attached, and data is loaded last because
        // getPreviewData immediately touches llLoading.
        super.onCreate(savedInstanceState);
        setTitle("课前预习");
        initView();
        initListener();
        initData();
    }

    //初始化控件
    private void initView() {
        llQues = findViewById(R.id.ll_course_preview_ques);
        llLoading = findViewById(R.id.ll_course_preview_loading);
        tvSubmit = findViewById(R.id.tv_course_preview_submit);
    }

    //给控件设置监听事件
    private void initListener() {
      // The activity itself is the click listener; onClick below picks out tvSubmit.
      tvSubmit.setOnClickListener(this);
    }

    //初始化数据
    private void initData() {
        try{
            // A missing extra yields 0, which is still sent in the request.
            courseId = getIntent().getIntExtra("course_id",0);
            chapterId = getIntent().getIntExtra("chapter_id",0);
            materialId = getIntent().getIntExtra("material_id",0);

            // Must exist before getPreviewData, because processQuestionData adds into it from the
            // worker thread.
            questionList = new ArrayList<>();

            getPreviewData();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // The base class handling runs for every click before the submit check.
        super.onClick(v);
        if(v == tvSubmit){
            try {
                prepareSubmitAnswer();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread from handler case 4. Branches on the score versus 60% of the total
     * and on doPreviewCount, with total 100: score 55 with count 0 gives the invalid-score text
     * with redo; score 70 with count 0 gives the score with redo; count 1 never offers redo; count
     * 2 with score 55 offers redo; count 2 with score 70 does not.
     */
    private void showAnswerSubmitResult(Result result) {
        try{
            // The params values are Strings, so the scores must arrive as strings. Any
            // other type ends in the catch below.
            if(TextUtils.isEmpty(result.getParams().get("previewTotalScore"))){
                throw new Exception("返回的总分为空");
            }
            double totalScore =  Double.parseDouble(result.getParams().get("previewTotalScore"));

            if(TextUtils.isEmpty(result.getParams().get("nowPreviewScore"))){
                throw new Exception("返回的预习分数为空");
            }
            double score = Double.parseDouble(result.getParams().get("nowPreviewScore"));

            if(score < (totalScore * 0.6) && doPreviewCount == 0){
                // The percent sign is passed in as an argument so the format string prints it
                // literally instead of reading it as a conversion.
                showScoreAlertDialog(String.format("本次成绩：%.2f分,低于总分的60%s成绩无效,重新来过吧!",score,"%"),true);
            } else if(score >= (totalScore * 0.6) && doPreviewCount == 0){
                showScoreAlertDialog(String.format("本次成绩：%.2f分!",score),true);
            } else if(doPreviewCount == 1 || score >= (totalScore * 0.6)){
                showScoreAlertDialog(String.format("本次成绩：%.2f分!",score),false);
            } else{
                showScoreAlertDialog(String.format("本次成绩：%.2f分!",score),true);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // Parse or missing-score failures reuse message 3, which also dismisses the submit
            // dialog and re-enables the button. An exception with an empty message gets the
            // default retry text.
            Message msg = new Message();
            msg.what = 3;
            if(TextUtils.isEmpty(ex.getMessage())){
                msg.obj = "预习分数计算异常，请重试";
            } else{
                msg.obj = ex.getMessage();
            }

            handler.sendMessage(msg);
        }
    }

    //分数提示
    private void showScoreAlertDialog(String msg,final boolean doAgain) {
        // When doAgain is true, the button is relabelled to the redo text, which
        // prepareSubmitAnswer compares by string to choose between submitting and reloading. When
        // it is false, the button is hidden. The results are revealed in both cases once the
        // dialog is confirmed; it cannot be cancelled, so confirming is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("在线考试App");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(doAgain){
                    tvSubmit.setText("重做");
                    tvSubmit.setTextColor(getResources().getColor(R.color.home_text_title));
                } else{
                    tvSubmit.setVisibility(View.GONE);
                }

                try {
                    // Marks and locked inputs appear only after the user confirms the score
                    // dialog; any exception here is only printed.
                    showAnswerResult();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Walks llQues children in step with questionList by index. It reveals each result area and
     * sets the cross image on every question whose id is in errorList. Ids are compared as strings
     * because the server returns them as a string list. Inputs are then disabled so answers cannot
     * change after marking.
     */
    private void showAnswerResult() throws Exception {
        for(int i = 0;i<llQues.getChildCount();i++){
            View view = llQues.getChildAt(i);

            LinearLayout llResult = view.findViewById(R.id.ll_question_result);
            ImageView ivResult = view.findViewById(R.id.iv_question_result);

            llResult.setVisibility(View.VISIBLE);

            // A linear scan per question; it stops at the first match, so duplicate ids in
            // errorList have no extra effect.
            for (int j = 0;j<errorList.size();j++){
                if(errorList.get(j).equals(String.valueOf(questionList.get(i).getId()))){
                    ivResult.setImageResource(R.mipmap.cha_big);
                    break;
                }
            }

            // Multiple-choice views carry five checkboxes, while the other two types answer
            // through a RadioGroup whose every child is disabled.
            if(2 == questionList.get(i).getType()){
                CheckBox cbA = view.findViewById(R.id.cb_item_A);
                CheckBox cbB = view.findViewById(R.id.cb_item_B);
                CheckBox cbC = view.findViewById(R.id.cb_item_C);
                CheckBox cbD = view.findViewById(R.id.cb_item_D);
                CheckBox cbE = view.findViewById(R.id.cb_item_E);

                cbA.setEnabled(false);
                cbB.setEnabled(false);
                cbC.setEnabled(false);
                cbD.setEnabled(false);
                cbE.setEnabled(false);
            } else{
                RadioGroup rgCheck = view.findViewById(R.id.rg_exercise_question);
                for(int j = 0; j < rgCheck.getChildCount(); j++){
                    rgCheck.getChildAt(j).setEnabled(false);
                }
            }
        }

        // Emptied after drawing; the next successful submit assigns a fresh list anyway.
        errorList.clear();
    }

    /**
     * Disables the button first so a second tap cannot start another request while one is in
     * flight. Handler cases 2, 3 and 4, or the unanswered-question path, turn it back on.
     */
    private void prepareSubmitAnswer() throws Exception {
        tvSubmit.setEnabled(false);
        if(tvSubmit.getText().toString().equals("提交")){//提交
            // With nothing loaded there is nothing to submit, so the method stops here.
            if(questionList.size() == 0){
                return;
            }

            //检查是否有未完成的题目
            boolean isOk = true;
            // Multiple-choice answers are also kept in my_answer by their checkbox listener, so
            // this one empty check covers every type. Unchecking all boxes leaves "" and counts as
            // unanswered.
            for(int i = 0;i<questionList.size();i++){
                if(TextUtils.isEmpty(questionList.get(i).getMy_answer())){
                    isOk = false;
                    break;
                }
            }

            if(isOk){
                //执行提交操作
                try {
                    submitPreviewAnswer();
                } catch (Exception ex){
                    ex.printStackTrace();
                    // The empty message leaves obj null, so case 3 shows the default failure text.
                    handler.sendEmptyMessage(3);
                }
            } else{
                MainUtil.showAlertDialog(context,"温馨提示","有题目尚未完成!");
                tvSubmit.setEnabled(true);
            }
        } else{//重做
            // The label is reset to submit and the list is cleared before refetching, so
            // processQuestionData does not append to the old set. The button stays disabled until
            // message 2 arrives.
            tvSubmit.setText("提交");
            tvSubmit.setTextColor(getResources().getColor(R.color.login_btn));
            questionList.clear();

            getPreviewData();
        }
    }

    //提交预习答案
    private void submitPreviewAnswer() throws Exception {
        // Shown before any work so it covers the whole request. It is dismissed in handler case 3
        // or 4.
        if(null == submitDialog){
            submitDialog = MainUtil.showAnimationLoadingAlertDialog(context,"提交中...");
        } else{
            submitDialog.show();
        }

        // Keyed by question id, so two questions with the same id would keep only the later
        // answer. Gson writes the Integer keys as JSON object names, for example
        // {"12":"AC","15":"B"}.
        Map<Integer,String> qaMap = new HashMap<>();
        int[] subjectIds = new int[questionList.size()];
        String[] answers = new String[questionList.size()];

        //遍历题库
        for(int i = 0;i<questionList.size();i++){
            subjectIds[i] = questionList.get(i).getId();

            if(questionList.get(i).getType() == 2){
                // Child i is question i's view because setPreviewQuesData adds them in list order.
                View v = llQues.getChildAt(i);//获取指定的View
                String check = "";
                CheckBox cbA = v.findViewById(R.id.cb_item_A);
                CheckBox cbB = v.findViewById(R.id.cb_item_B);
                CheckBox cbC = v.findViewById(R.id.cb_item_C);
                CheckBox cbD = v.findViewById(R.id.cb_item_D);
                CheckBox cbE = v.findViewById(R.id.cb_item_E);

                // Rebuilds the answer from checkbox state in fixed A-to-E order. Checking C then A
                // makes the listener store "CA", but this produces "AC".
                if (cbA.isChecked()) {
                    check += "A";
                }
                if (cbB.isChecked()) {
                    check += "B";
                }
                if (cbC.isChecked()) {
                    check += "C";
                }
                if (cbD.isChecked()) {
                    check += "D";
                }
                if (cbE.isChecked()) {
                    check += "E";
                }

                // Overwrites the click-order string from the listener with the ordered one, so the
                // map below sends "AC".
                questionList.get(i).setMy_answer(check);

                answers[i] = check;
            } else{
                answers[i] = questionList.get(i).getMy_answer();
            }

            //放到Map中
            qaMap.put(questionList.get(i).getId(),questionList.get(i).getMy_answer());
        }

        //开始提交试卷
        String requestUrl = String.format("%sKmmcKnowledge.action",OkHttpUtil.WebRoot);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("verb","put");
        builder.add("target","markingPreview");
        // The student number comes from the shared preference "acount", with "" when it is absent.
        builder.add("studentNo",SPUtil.getInstance(this).getString("acount",""));
        builder.add("materialId",String.valueOf(materialId));
        builder.add("answerList",GsonUtil.getInstance().toJson(qaMap));
        builder.add("courseId",String.valueOf(courseId));
        builder.add("chapter",String.valueOf(chapterId));

        RequestBody body = builder.build();
        Request request = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .build();
        // The callbacks run on an OkHttp worker thread, so every UI change is routed through the
        // handler.
        OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try{
                    // Reads the whole body into memory in one go.
                    String value = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(value,Result.class);
                    if(result.isSuccess()){
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = result;

                        // Even a successful result is treated as failure when errorSubjectNo is
                        // empty. An all-correct reply must still send a list such as "[]", which
                        // is not empty text. The message is built first but is only sent after
                        // errorList is set.
                        if(TextUtils.isEmpty(result.getParams().get("errorSubjectNo"))){
                            throw new Exception("错题数据为空，请重试");
                        } else{
                            errorList = GsonUtil.getInstance().fromJson(result.getParams().get("errorSubjectNo"),
                                    new TypeToken<List<String>>(){}.getType());
                        }

                        // errorList is already assigned here, so showAnswerResult sees it once
                        // case 4 runs on the main thread.
                        handler.sendMessage(msg);
                    } else{
                        if(TextUtils.isEmpty(result.getMessage())){
                            throw new Exception("提交失败，请重试");
                        } else{
                            throw new Exception(result.getMessage());
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    // An exception without a message leaves obj null, and case 3 then falls back
                    // to the default text.
                    msg.obj = ex.getMessage();
                    handler.sendMessage(msg);
                }
            }
        });
    }

    //获取预习题
    private void getPreviewData() throws Exception {
        // The loading view is shown before the request and stays visible until the handler reacts
        // to 0, 1 or 2.
        llLoading.setVisibility(View.VISIBLE);

        // subjectClass is fixed at 1, and the other values are formatted straight into the query
        // string.
        String requestUrl = String.format("%sKmmcKnowledge.action?verb=list&target=listPreviewByCourseIdChapterAndSubjectClass&courseId=%s&chapter=%s&studentNo=%s&materialId=%s&subjectClass=%s",
                OkHttpUtil.WebRoot,courseId,chapterId, SPUtil.getInstance(this).getString("acount",""),
                materialId,1);

        Request request = new Request.Builder()
                .url(requestUrl)
                .build();
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network failures and non-success results both end in message 0.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String value = response.body().string();

                    Result result = GsonUtil.getInstance().fromJson(value,Result.class);
                    if(result.isSuccess()){
                        // The question list arrives as a JSON string nested in params and is
                        // parsed a second time here.
                        List<CourseExerciseInfo> list = GsonUtil.getInstance().fromJson(result.getParams().get("list"),
                                new TypeToken<List<CourseExerciseInfo>>(){}.getType());
                        if(list.size() > 0){
                            // Called on the worker thread; it changes only data and leaves view
                            // building to message 2 on the main thread.
                            processQuestionData(list);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        handler.sendEmptyMessage(0);
                    }

                } catch (Exception ex){
                    Log.e("KMMC","获取预习题失败："+ ex.getMessage(),ex);
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Groups questions by type while keeping server order within each group; types other than 1, 2
     * and 3 are dropped. Every my_answer is reset to "" so the unanswered check and the
     * multi-select listener start empty.
     */
    private void processQuestionData(List<CourseExerciseInfo> list) throws Exception {
        List<CourseExerciseInfo> singleList = new ArrayList<>();
        List<CourseExerciseInfo> selectList = new ArrayList<>();
        List<CourseExerciseInfo> judgeList = new ArrayList<>();

        for (CourseExerciseInfo exercise : list) {
            exercise.setMy_answer("");

            if (exercise.getType() == 1) {
                singleList.add(exercise);
            } else if (exercise.getType() == 2) {
                selectList.add(exercise);
            } else if (exercise.getType() == 3) {
                judgeList.add(exercise);
            }
        }

        //记录不同题型位置的开始位置
        singlePos = 0;
        // With 3 single and 2 multiple questions, selectPos is 3 and judgePos is 5. If a type has
        // none, its start equals the next type's start, and only the builder for the type present
        // at that index shows a heading.
        selectPos = singleList.size();
        judgePos = singleList.size() + selectList.size();

        questionList.addAll(singleList);
        questionList.addAll(selectList);
        questionList.addAll(judgeList);

        // Read from the first question in display order after sorting, which is the first
        // single-choice question when any exist.
        doPreviewCount = questionList.get(0).getDo_count();

        // Views must be built on the main thread, so the work is handed to handler case 2.
        handler.sendEmptyMessage(2);
    }

    //设置预习题数据
    private void setPreviewQuesData() throws Exception {
        // Removes old views so a redo replaces the previous set rather than adding below it.
        llQues.removeAllViews();

        // Each question's list index is passed as its index, so the on-screen numbering and the
        // listener positions match questionList.
        for(int i = 0;i<questionList.size();i++){
            CourseExerciseInfo question = questionList.get(i);
            if(question.getType() == 1){
                setSingleQuesData(question,i);
            } else if(question.getType() == 2){
                setSelectQuesData(question,i);
            } else if(question.getType() == 3){
                setJudgeQuesData(question,i);
            }
        }

        llLoading.setVisibility(View.GONE);
    }

    //判断题
    private void setJudgeQuesData(CourseExerciseInfo question, int index) throws Exception {
        // True/false views offer only A and B. The options JSON is parsed into QuestionOption, and
        // if parsing fails the raw options text is appended to the description and the buttons
        // show bare letters.
        View view = View.inflate(context, R.layout.lv_course_exercise_judge, null);
        TextView tvQuestionJudge = view.findViewById(R.id.tv_question_judge);
        TextView tvItemDescription = view.findViewById(R.id.tv_item_description);
        RadioGroup rgExerciseQuestion = view.findViewById(R.id.rg_exercise_question);
        RadioButton rbItemA = view.findViewById(R.id.rb_item_A);
        RadioButton rbItemB = view.findViewById(R.id.rb_item_B);
        TextView tvStandardAnswerJudge = view.findViewById(R.id.tv_standard_answer_judge);

        // Only the first true/false question shows the section heading.
        if(index == judgePos){
            tvQuestionJudge.setVisibility(View.VISIBLE);
        }

        try{
            QuestionOption options = GsonUtil.getInstance().fromJson(question.getOptions(),QuestionOption.class);
            tvItemDescription.setText(String.format("%s、%s",index+1,question.getDescription()));//标题
            rbItemA.setText(String.format("A:%s",options.getA()));
            rbItemB.setText(String.format("B:%s",options.getB()));
        }catch (Exception ex){
            ex.printStackTrace();
            tvItemDescription.setText(String.format("%s、%s (%s)",index+1,question.getDescription(),question.getOptions()));//标题
            rbItemA.setText("A");
            rbItemB.setText("B");
        }

        // The listener records choices into questionList at this index.
        rgExerciseQuestion.setOnCheckedChangeListener(new JudgeOnCheckedChangeListener(index));

        // The correct answer is shown under the question only when showStandardAnswer is true.
        if(showStandardAnswer){
            tvStandardAnswerJudge.setVisibility(View.VISIBLE);
            tvStandardAnswerJudge.setText(String.format("标准答案: (%s)",question.getAnswer()));
        }

        llQues.addView(view);
    }

    //多选
    private void setSelectQuesData(CourseExerciseInfo question, int index) throws Exception {
        // Builds a multiple-choice view with up to five options, using the same parse-or-fallback
        // labelling as the other builders.
        View view = View.inflate(context, R.layout.lv_course_exercise_select, null);
        TextView tvQuestionSelect = view.findViewById(R.id.tv_question_select);//题型标题
        TextView tvItemDescription = view.findViewById(R.id.tv_item_description);//题目描述
        CheckBox cbItemA = view.findViewById(R.id.cb_item_A);
        CheckBox cbItemB = view.findViewById(R.id.cb_item_B);
        CheckBox cbItemC = view.findViewById(R.id.cb_item_C);
        CheckBox cbItemD = view.findViewById(R.id.cb_item_D);
        CheckBox cbItemE = view.findViewById(R.id.cb_item_E);
        TextView tvStandardAnswerSelect = view.findViewById(R.id.tv_standard_answer_select);

        if (index == selectPos) {
            tvQuestionSelect.setVisibility(View.VISIBLE);
        }

        try{
            QuestionOption options = GsonUtil.getInstance().fromJson(question.getOptions(),QuestionOption.class);
            tvItemDescription.setText(String.format("%s、%s",index + 1,question.getDescription()));//标题
            cbItemA.setText(String.format("A:%s",options.getA()));
            cbItemB.setText(String.format("B:%s",options.getB()));
            cbItemC.setText(String.format("C:%s",options.getC()));
            cbItemD.setText(String.format("D:%s",options.getD()));

            // The fifth box is made visible only when option E has text.
            if(!TextUtils.isEmpty(options.getE())){
                cbItemE.setVisibility(View.VISIBLE);
                cbItemE.setText(String.format("E:%s",options.getE()));
            }
        }catch (Exception ex){
            ex.printStackTrace();
            tvItemDescription.setText(String.format("%s、%s (%s)",index + 1,question.getDescription(),question.getOptions()));//标题
            cbItemA.setText("A");
            cbItemB.setText("B");
            cbItemC.setText("C");
            cbItemD.setText("D");

            // In the fallback, any "E" character in the raw options text makes the fifth box
            // visible.
            if(question.getOptions().contains("E")){
                cbItemE.setVisibility(View.VISIBLE);
                cbItemE.setText("E");
            }
        }

        // Tags 101 to 105 tell SelectOnCheckedChangeListener which letter a box stands for. Each
        // box gets its own listener instance bound to the same index.
        cbItemA.setTag(101);
        cbItemA.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
        cbItemB.setTag(102);
        cbItemB.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
        cbItemC.setTag(103);
        cbItemC.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
        cbItemD.setTag(104);
        cbItemD.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));
        cbItemE.setTag(105);
        cbItemE.setOnCheckedChangeListener(new SelectOnCheckedChangeListener(index));

        if (showStandardAnswer) {
            tvStandardAnswerSelect.setVisibility(View.VISIBLE);
            tvStandardAnswerSelect.setText(String.format("标准答案: (%s)",question.getAnswer()));
        }

        llQues.addView(view);
    }

    //单选
    private void setSingleQuesData(CourseExerciseInfo question, int index) throws Exception {
        // Builds a four-option single-choice view, with the same parse-or-fallback labelling and
        // heading rule as the other builders.
        View view = View.inflate(context, R.layout.lv_course_exercise_single, null);
        TextView tvQuestionSingle = view.findViewById(R.id.tv_question_single);//题型标题
        TextView tvItemDescription = view.findViewById(R.id.tv_item_description);//题目描述
        RadioGroup rgExerciseQuestion = view.findViewById(R.id.rg_exercise_question);
        RadioButton rbItemA = view.findViewById(R.id.rb_item_A);
        RadioButton rbItemB = view.findViewById(R.id.rb_item_B);
        RadioButton rbItemC = view.findViewById(R.id.rb_item_C);
        RadioButton rbItemD = view.findViewById(R.id.rb_item_D);
        TextView tvStandardAnswerSingle = view.findViewById(R.id.tv_standard_answer_single);

        if (index == singlePos) {
            tvQuestionSingle.setVisibility(View.VISIBLE);
        }

        try{
            QuestionOption options = GsonUtil.getInstance().fromJson(question.getOptions(),QuestionOption.class);
            tvItemDescription.setText(String.format("%s、%s",index + 1,question.getDescription()));//标题
            rbItemA.setText(String.format("A:%s",options.getA()));
            rbItemB.setText(String.format("B:%s",options.getB()));
            rbItemC.setText(String.format("C:%s",options.getC()));
            rbItemD.setText(String.format("D:%s",options.getD()));
        }catch (Exception ex){
            ex.printStackTrace();
            tvItemDescription.setText(String.format("%s、%s (%s)",index+1,question.getDescription(),question.getOptions()));//标题
            rbItemA.setText("A");
            rbItemB.setText("B");
            rbItemC.setText("C");
            rbItemD.setText("D");
        }

        // The listener maps the checked radio id to a letter for this question's index.
        rgExerciseQuestion.setOnCheckedChangeListener(new SingleOnCheckedChangeListener(index));

        if (showStandardAnswer) {
            tvStandardAnswerSingle.setVisibility(View.VISIBLE);
            tvStandardAnswerSingle.setText(String.format("标准答案: (%s)",question.getAnswer()));
        }

        llQues.addView(view);
    }

    /**
     * Read by all three builders to decide whether to show each correct answer.
     */
    private boolean showStandardAnswer = false;//默认不显示标准答案

    /**
     * Created as a field, so it binds to the thread that builds the activity, which is the main
     * thread. Messages: 0 fetch failed, 1 no questions, 2 questions ready, 3 submit or marking
     * failed, 4 submit succeeded with a Result in obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://获取预习题失败
                    llLoading.setVisibility(View.GONE);
                    // Skips the dialog when the activity is already finishing, since it could not
                    // be shown then.
                    if (!isFinishing()) {
                        MainUtil.showAlertDialog(context, "温馨提示", "预习题数据加载失败!");
                    }
                    break;
                case 1://暂无预习题
                    llLoading.setVisibility(View.GONE);
                    if (!isFinishing()) {
                        MainUtil.showAlertDialog(context, "温馨提示", "本章暂无课前预习题!");
                    }
                    break;
                case 2://生成预习题
                    // Re-enables the button left disabled by the redo path before the new views
                    // are built.
                    tvSubmit.setEnabled(true);

                    try {
                        // 生成预习题
                        setPreviewQuesData();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;
                case 3:
                    // Message 3 comes only from the submit paths, after submitPreviewAnswer has
                    // created submitDialog.
                    submitDialog.dismiss();
                    tvSubmit.setEnabled(true);

                    if(isFinishing()){
                        break;
                    }
                    // A null or empty obj falls back to the generic retry message.
                    if(TextUtils.isEmpty((String) msg.obj)){
                        MainUtil.showAlertDialog(context,"提交失败","提交失败，请重试");
                    } else{
                        MainUtil.showAlertDialog(context,"提交失败",(String) msg.obj);
                    }
                    break;
                case 4:
                    submitDialog.dismiss();
                    tvSubmit.setEnabled(true);
                    if (!isFinishing()) {
                        // Scoring and the result dialog are skipped when the activity is
                        // finishing.
                        showAnswerSubmitResult((Result) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Maps the checked radio id to "A" or "B" for one fixed question. Any other id, such as the
     * one a cleared group reports, leaves the answer unchanged.
     */
    class JudgeOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener{
        private int position;
        public JudgeOnCheckedChangeListener(int position){
            this.position = position;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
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

    /**
     * Same as the true/false listener but covers four radio ids, A to D.
     */
    class SingleOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener{
        private int position;
        public SingleOnCheckedChangeListener(int position){
            this.position = position;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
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
     * Keeps the chosen letters in click order without duplicates. Checking B then A stores "BA",
     * and unchecking B leaves "A". submitPreviewAnswer later reorders the letters from the box
     * states.
     */
    class SelectOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
        private int position;
        public SelectOnCheckedChangeListener(int position){
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Read once before the switch; it is never null because processQuestionData sets every
            // answer to "".
            String answer = questionList.get(position).getMy_answer();
            // The tag is an Integer set in setSelectQuesData, so the cast matches it.
            switch ((Integer) buttonView.getTag()) {
                case 101:
                    if (isChecked) {
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("A");
                            // Returning here has the same effect as the break the later cases use.
                            return;
                        } else if (!answer.contains("A")) {
                            questionList.get(position).setMy_answer(answer + "A");
                        }
                    } else {
                        // Removes every A. Unchecking the last box leaves "", which the submit
                        // check treats as unanswered.
                        questionList.get(position).setMy_answer(answer.replace("A", ""));
                    }
                    break;

                case 102:
                    if (isChecked) {
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("B");
                            return;
                        } else if (!answer.contains("B")) {
                            questionList.get(position).setMy_answer(answer + "B");
                        }
                    } else {
                        questionList.get(position).setMy_answer(answer.replace("B", ""));
                    }
                    break;

                case 103:
                    // C
                    if (isChecked) {
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("C");
                        } else if (!answer.contains("C")) {
                            questionList.get(position).setMy_answer(answer + "C");
                        }
                    } else {
                        questionList.get(position).setMy_answer(answer.replace("C", ""));
                    }

                    break;

                case 104:
                    // D
                    if (isChecked) {
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("D");
                        } else if (!answer.contains("D")) {
                            questionList.get(position).setMy_answer(answer + "D");
                        }
                    } else {
                        questionList.get(position).setMy_answer(answer.replace("D", ""));
                    }

                    break;

                case 105:
                    // E
                    if (isChecked) {
                        if (TextUtils.isEmpty(answer)) {
                            questionList.get(position).setMy_answer("E");
                        } else if (!answer.contains("E")) {
                            questionList.get(position).setMy_answer(answer + "E");
                        }
                    } else {
                        questionList.get(position).setMy_answer(answer.replace("E", ""));
                    }

                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages already queued for the handler, so fetch or submit results still waiting
        // after destroy do not touch this activity's views.
        handler.removeCallbacksAndMessages(null);
    }
}
