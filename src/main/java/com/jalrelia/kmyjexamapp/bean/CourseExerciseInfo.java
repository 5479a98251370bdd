package com.jalrelia.kmyjexamapp.bean;

/**
 * One preview or exercise question. type is 1 single, 2 multiple, 3 true/false. options is JSON
 * text with the keys A to E. Field names keep their underscores and the accessors follow them.
 */
public class CourseExerciseInfo {
    private int id;
    private int type;
    private String options;
    private String description;
    private String answer;
    private int do_count;
    private String my_answer;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getOptions() {
        return options;
    }

    public String getDescription() {
        return description;
    }

    public String getAnswer() {
        return answer;
    }

    public int getDo_count() {
        return do_count;
    }

    public String getMy_answer() {
        return my_answer;
    }

    public void setMy_answer(String my_answer) {
        this.my_answer = my_answer;
    }
}
