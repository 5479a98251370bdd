/*
 * Lists single-choice questions. Each row shows a numbered description and four radio buttons
 * labelled A to D. Each question's options come as a JSON string, which is parsed with the shared
 * Gson instance into a QuestionOption on every bind. Rows are recycled through a ViewHolder stored
 * as the view's tag.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseExerciseInfo;
import com.jalrelia.kmyjexamapp.bean.QuestionOption;
import com.jalrelia.kmyjexamapp.util.GsonUtil;

import java.util.List;

public class SingleQuestionAdapter extends BaseAdapter {

    private Context context;
    //单选信息
    private List<CourseExerciseInfo> questionList;

    public SingleQuestionAdapter(Context context, List<CourseExerciseInfo> questionList) {
        this.context = context;
        this.questionList = questionList;
    }

    @Override
    public int getCount() {
        return questionList.size();
    }

    @Override
    public Object getItem(int position) {
        return questionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not identify questions.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // The holder is built once per new row; recycled rows reuse it from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.lv_course_exercise_single, null);
            viewHolder.tvDescription = view.findViewById(R.id.tv_item_description);
            viewHolder.rbA = view.findViewById(R.id.rb_item_A);
            viewHolder.rbB = view.findViewById(R.id.rb_item_B);
            viewHolder.rbC = view.findViewById(R.id.rb_item_C);
            viewHolder.rbD = view.findViewById(R.id.rb_item_D);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Every bind sets this row's question and options, as the preview and exercise pages do;
        // options that cannot be parsed are shown as raw text after the question.
        CourseExerciseInfo question = questionList.get(position);
        try {
            // Parsed again on every bind, since nothing is cached. For example, options whose A
            // and B are 1 and 2 label the first two buttons "A:1" and "B:2".
            QuestionOption options = GsonUtil.getInstance().fromJson(question.getOptions(), QuestionOption.class);
            // Position is zero-based, so the first row begins with "1、" followed by its
            // description.
            viewHolder.tvDescription.setText(String.format("%s、%s", position + 1, question.getDescription()));
            viewHolder.rbA.setText(String.format("A:%s", options.getA()));
            viewHolder.rbB.setText(String.format("B:%s", options.getB()));
            viewHolder.rbC.setText(String.format("C:%s", options.getC()));
            viewHolder.rbD.setText(String.format("D:%s", options.getD()));
        } catch (Exception e) {
            e.printStackTrace();
            // Replaces any text the try block had set before it failed, so the row shows bare
            // letters and the raw options string.
            viewHolder.tvDescription.setText(String.format("%s、%s (%s)", position + 1, question.getDescription(), question.getOptions()));
            viewHolder.rbA.setText("A");
            viewHolder.rbB.setText("B");
            viewHolder.rbC.setText("C");
            viewHolder.rbD.setText("D");
        }
        return view;
    }

    /**
     * Caches one row's description view and its four option buttons.
     */
    class ViewHolder {
        //题目
        TextView tvDescription;
        RadioButton rbA;
        RadioButton rbB;
        RadioButton rbC;
        RadioButton rbD;
    }
}
