/*
 * Lists exams in a RecyclerView with two kinds of rows, chosen by each item's exam type: 0 for
 * formal exams and 1 for comprehensive exercises. Formal rows show the time window and a button
 * whose label comes from comparing the server time, given at construction, with the exam's start
 * and end. Exercise rows show the practice length and a progress bar of the answered count against
 * it. Binding errors, such as a time that does not parse, are caught and logged, and the row is
 * left partly filled.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.ExamListInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 考试Adapter
 */

public class ExamAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ExamListInfo> examList;
    //当前服务器时间
    private String currentTime;
    //时间格式化
    private SimpleDateFormat dateFormat;

    public ExamAdapter(Context context, List<ExamListInfo> examList, String currentTime) {
        this.context = context;
        this.examList = examList;
        // Fixed at construction with no setter here, so a row's status does not change while this
        // adapter is in use.
        this.currentTime = currentTime;
        // The pattern must match the server time string and the exam times once their "T" is
        // replaced with a space; otherwise parse throws, and the bind's catch logs the error.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {//正式考试
            View view = View.inflate(context, R.layout.rv_exam_item, null);
            return new ExamViewHolder(view);
        } else if (viewType == 1) {//综合练习
            View view = View.inflate(context, R.layout.rv_exam_exercise_item, null);
            return new ExamExerciseViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ExamListInfo examInfo = examList.get(position);
            if (holder instanceof ExamViewHolder) {
                //正式考试
                ExamViewHolder examViewHolder = (ExamViewHolder) holder;
                examViewHolder.tvCourse.setText(examInfo.getCourseName());
                examViewHolder.tvType.setText("正式考试");
                // A start such as "yyyy-MM-ddT08:30:00" becomes "yyyy-MM-dd 08:30". An end such as
                // "...T10:00:00" gives "10:00" from characters 11 to 15, so the row reads as a
                // date and two times, and the end's date is not shown.
                String start = examInfo.getStartTime().replace("T", " ").substring(0, 16);
                String end = examInfo.getEndTime().substring(11, 16 );
                examViewHolder.tvTime.setText(start + "~" + end);
                boolean isSubmit = false;
                if (!TextUtils.isEmpty(examInfo.getSubmitTime())) {
                    //已提交
                    isSubmit = true;
                }
                boolean isStart = false;
                //当前服务器时间
                Date currentD = dateFormat.parse(currentTime);
                //开始时间
                Date startD = dateFormat.parse(examInfo.getStartTime().replace("T", " "));
                //结束时间
                Date endD = dateFormat.parse(examInfo.getEndTime().replace("T", " "));
                // A row past its end counts as finished even if nothing was submitted.
                if (currentD.getTime() > endD.getTime()) {
                    //服务器时间大于结束时间
                    isSubmit = true;
                }
                // Both bounds are inclusive, so at exactly the start or end second the exam is
                // open.
                if (currentD.getTime() >= startD.getTime() && currentD.getTime() <= endD.getTime()) {
                    //当前服务器时间在开始结束时间内
                    isStart = true;
                }
                // Finished takes priority over open; a row that is neither has not reached its
                // start. For example, an exam submitted while its window is still open shows
                // "考试结束".
                if (isSubmit) {
                    examViewHolder.btnExam.setText("考试结束");
                    examViewHolder.btnExam.setTextColor(context.getResources().getColor(R.color.home_text_detail));
                } else {
                    if (isStart) {
                        examViewHolder.btnExam.setText("开始考试");
                        examViewHolder.btnExam.setTextColor(Color.BLACK);
                    } else {
                        examViewHolder.btnExam.setText("尚未开始");
                        examViewHolder.btnExam.setTextColor(context.getResources().getColor(R.color.home_text_detail));
                    }
                }
            } else {
                //综合练习
                ExamExerciseViewHolder exerciseViewHolder = (ExamExerciseViewHolder) holder;
                exerciseViewHolder.tvCourse.setText(examInfo.getCourseName());
                exerciseViewHolder.tvType.setText("综合练习");
                exerciseViewHolder.tvTime.setText("练习时长:" + examInfo.getExamTime() + "分钟");
                // With an exam time of 60 and 15 answered, the bar is a quarter full and the text
                // reads "(15/60)".
                exerciseViewHolder.progressBar.setMax(examInfo.getExamTime());
                exerciseViewHolder.progressBar.setProgress(examInfo.getAnsweredTimes());
                exerciseViewHolder.tvProgress.setText(String.format("(%s/%s)",
                        examInfo.getAnsweredTimes(), examInfo.getExamTime()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The exam type is used directly as the view type, and onCreateViewHolder has layouts only
        // for 0 and 1.
        return examList.get(position).getExamType();
    }

    @Override
    public int getItemCount() {
        return examList.size();
    }

    /**
     * 考试ViewHolder
     */
    public class ExamViewHolder extends RecyclerView.ViewHolder {
        //课程名称
        TextView tvCourse;
        //类型
        TextView tvType;
        //考试时间
        TextView tvTime;
        //是否开始考试
        Button btnExam;

        public ExamViewHolder(View itemView) {
            super(itemView);
            tvCourse = itemView.findViewById(R.id.tv_start_exam_course);
            tvType = itemView.findViewById(R.id.tv_start_exam_type);
            tvTime = itemView.findViewById(R.id.tv_start_exam_time);
            btnExam = itemView.findViewById(R.id.btn_start_exam);
        }
    }

    /**
     * 综合练习
     */
    public class ExamExerciseViewHolder extends RecyclerView.ViewHolder {
        //课程名称
        TextView tvCourse;
        //类型
        TextView tvType;
        //练习时长
        TextView tvTime;
        //进度
        TextView tvProgress;
        //pb
        ProgressBar progressBar;
        //是否开始练习
        Button btnExercise;

        public ExamExerciseViewHolder(View itemView) {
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
