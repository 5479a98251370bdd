/*
 * Loads a list of teacher-evaluation questions from the server, lets the student rate each one
 * with one of four radio buttons, and posts the ratings back. onCreate reads the intent extras and
 * starts the background fetch. The OkHttp callbacks never touch views; they only send `what` codes
 * to `handler`, which runs on the main thread. There it sizes the `quesIds`/`answerValues` arrays
 * to the question list and attaches the adapter, whose radio listeners fill those arrays.
 * Submitting checks that every entry has an answer, posts both arrays as JSON, and on success
 * opens StudentScoreActivity and finishes.
 */
package com.jalrelia.kmyjexamapp.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.MainUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * Supplies only its content view to BaseSettingActivity and takes part in that base class's click
 * handling through onClick.
 */
public class TeacherEvaluationActivity extends BaseSettingActivity {

    /**
     * Exam identifier sent as `infoId`; it falls back to 0 when the extra is missing, and
     * submission refuses any value of 0 or less.
     */
    private int examInfoId;
    private TextView tvSubmit;
    private ListView lvEvaluation;

    /**
     * Only forwarded as the `score_id` extra to the score screen after a successful submit.
     */
    private int scoreId;
    private int teacherId;

    /**
     * Created only by submitTeacherEvaluationAnswer; the handler dismisses it for HTTP_ERROR and
     * HTTP_SUCCESS, the two codes that only the submit path sends.
     */
    private AlertDialog submitDialog;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_teacher_evaluation, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        examInfoId = getIntent().getIntExtra("exam_info_id", 0);
        scoreId = getIntent().getIntExtra("score_id", 0);
        teacherId = getIntent().getIntExtra("teacher_id", 0);
        setTitle("教师评价（" + getIntent().getStringExtra("teacher_name") + "）");
        initViewAndListener();
        getTeacherEvaluationList();
    }

    private void initViewAndListener() {
        lvEvaluation = findViewById(R.id.lv_teacher_evaluation);
        tvSubmit = findViewById(R.id.tv_teacher_evaluation_submit);
        // The activity itself is the listener, so clicks reach the onClick override below.
        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; this method only reacts to the submit view.
        super.onClick(v);
        if (v == tvSubmit) {
            // Does nothing when no questions were loaded.
            if (quesList == null || quesList.size() <= 0) {
                return;
            }
            boolean isSelectOk = true;
            // Stops at the first unanswered question and reports it 1-based: an empty index 2
            // gives a message naming question 3.
            for (int i = 0; i < answerValues.length; i++) {
                if (TextUtils.isEmpty(answerValues[i])) {
                    MainUtil.showAlertDialog(context, "温馨提示", String.format("第%s题没有完成！", i + 1));
                    isSelectOk = false;
                    break;
                }
            }
            if (isSelectOk) {
                submitTeacherEvaluationAnswer();
            }
        }
    }

    /**
     * Set from the network callback thread before HTTP_LIST_SUCCESS is posted; the handler reads
     * it afterwards to size the arrays.
     */
    private List<CourseInfo> quesList;
    /**
     * Parallel arrays indexed by list position: index i holds question i's id and its rating
     * string ("7" to "10"), and stays null until the user picks a rating.
     */
    private String[] quesIds;
    private String[] answerValues;

    private void getTeacherEvaluationList() {
        String url = String.format("%sKmmcStudent.action?verb=list&target=listTeacherEvaluations", OkHttpUtil.WebRoot);
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the call asynchronously, so each outcome is passed to the main thread as a
        // handler message.
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    // A reply that is not successful is reported the same way as a network
                    // failure, through the load-failure alert.
                    if (!result.isSuccess()) {
                        handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                        return;
                    }
                    // The list arrives as a JSON string inside the result's params and is parsed
                    // again; the TypeToken keeps the generic element type.
                    String listString = result.getParams().get("list");
                    quesList = GsonUtil.getInstance().fromJson(listString, new TypeToken<List<CourseInfo>>() {
                    }.getType());
                    // An empty or missing list gets its own code, so the user sees a "no
                    // evaluation content" alert instead of a load error.
                    if (quesList == null || quesList.size() <= 0) {
                        handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
                        return;
                    }
                    handler.sendEmptyMessage(DataUtil.HTTP_LIST_SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(DataUtil.HTTP_FAILED);
                }
            }
        });
    }

    private void submitTeacherEvaluationAnswer() {
        if (examInfoId <= 0) {
            ToastUtil.toastShort(this, "数据有误，请报告给管理员。");
            return;
        }
        // Kept in the field so the handler can close it once the reply arrives.
        submitDialog = MainUtil.showLoadingAlertDialog(context, "提交中...");
        String url = String.format("%sKmmcStudent.action", OkHttpUtil.WebRoot);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // Ids and ratings are each JSON-encoded as arrays in the same order, so position i pairs
        // question id i with rating i.
        builder.add("verb", "put").add("target", "doUpdateTeacherEvaluationResult")
                .add("infoId", String.valueOf(examInfoId))
                .add("subjectNo", GsonUtil.getInstance().toJson(quesIds))
                .add("score", GsonUtil.getInstance().toJson(answerValues));

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Carries no message object, so the handler shows its generic "submit failed"
                // text.
                handler.sendEmptyMessage(DataUtil.HTTP_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    // On failure the server's message travels in obj; the handler shows it, or the
                    // generic text when it is empty.
                    Message msg = new Message();
                    if (result.isSuccess()) {
                        msg.what = DataUtil.HTTP_SUCCESS;
                    } else {
                        msg.what = DataUtil.HTTP_ERROR;
                        msg.obj = result.getMessage();
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(DataUtil.HTTP_ERROR);
                }
            }
        });
    }

    /**
     * Reads `quesList` and `answerValues` from the activity; it is only created after the handler
     * has allocated both arrays.
     */
    class TeacherEvaluationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return quesList.size();
        }

        @Override
        public Object getItem(int position) {
            return quesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convertView, so a row never keeps a
            // listener from another position.
            View view = View.inflate(context, R.layout.lv_teacher_evaluation, null);
            TextView tvQuesDes = view.findViewById(R.id.tv_ques_des_teacher_evaluation);
            RadioGroup rgEvaluation = view.findViewById(R.id.rg_teacher_evaluation);
            CourseInfo info = quesList.get(position);
            // Numbers questions from 1, for example "1、" followed by the question text.
            tvQuesDes.setText(String.format("%s、%s", position + 1, info.getQuestion()));
            // A row is built anew each time it scrolls back into view, so it checks its stored answer.
            if ("7".equals(answerValues[position])) {
                rgEvaluation.check(R.id.rb_teacher_evaluation_bmy);
            } else if ("10".equals(answerValues[position])) {
                rgEvaluation.check(R.id.rb_teacher_evaluation_fcmy);
            } else if ("8".equals(answerValues[position])) {
                rgEvaluation.check(R.id.rb_teacher_evaluation_yb);
            } else if ("9".equals(answerValues[position])) {
                rgEvaluation.check(R.id.rb_teacher_evaluation_my);
            }
            // Attached after the restore above, so restoring a stored choice does not run it. The
            // four buttons map to "7", "10", "8" and "9", and this must match the restore mapping.
            rgEvaluation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rb_teacher_evaluation_bmy:
                            answerValues[position] = "7";
                            break;
                        case R.id.rb_teacher_evaluation_fcmy:
                            answerValues[position] = "10";
                            break;
                        case R.id.rb_teacher_evaluation_yb:
                            answerValues[position] = "8";
                            break;
                        case R.id.rb_teacher_evaluation_my:
                            answerValues[position] = "9";
                            break;
                        default:
                            break;
                    }
                    // Records the question id whenever a rating is chosen, so filled positions
                    // always have both an id and a rating.
                    quesIds[position] = info.getId();
                }
            });
            return view;
        }
    }

    /**
     * Built with the no-argument Handler while the activity is created, so it handles messages on
     * the main thread, where the views and dialogs are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DataUtil.HTTP_ERROR:
                    submitDialog.dismiss();
                    String error = (String) msg.obj;
                    if (TextUtils.isEmpty(error)) {
                        MainUtil.showAlertDialog(context, "温馨提示", "提交失败！");
                        return;
                    }
                    MainUtil.showAlertDialog(context, "温馨提示", error);
                    break;
                case DataUtil.HTTP_SUCCESS:
                    submitDialog.dismiss();
                    // Passes score_id on and copies course_id and course_name from the incoming
                    // intent; finish() removes this screen from the back stack.
                    Intent intent = new Intent(context, StudentScoreActivity.class);
                    intent.putExtra("score_id", scoreId);
                    intent.putExtra("course_id", getIntent().getIntExtra("course_id", 0));
                    intent.putExtra("course_name", getIntent().getStringExtra("course_name"));
                    startActivity(intent);
                    finish();
                    break;
                case DataUtil.HTTP_FAILED:
                    MainUtil.showAlertDialog(context, "温馨提示", "教师评价内容获取失败！");
                    break;
                case DataUtil.HTTP_LIST_SUCCESS:
                    // Every entry starts as null, which onClick treats as unanswered.
                    quesIds = new String[quesList.size()];
                    answerValues = new String[quesList.size()];
                    lvEvaluation.setAdapter(new TeacherEvaluationAdapter());
                    break;
                case DataUtil.HTTP_LIST_FAILED:
                    MainUtil.showAlertDialog(context, "温馨提示", "需先对教学评价后才能查看成绩，目前暂无评价内容！");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so none are handled after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
