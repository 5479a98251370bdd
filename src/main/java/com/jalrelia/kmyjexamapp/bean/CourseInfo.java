/*
 * Holds one course record as a Serializable bean, with a getter and setter per field so an
 * instance can be passed or stored whole through Java serialization. Each setter only stores its
 * argument and no getter derives anything. Because every field is a primitive or a String, the
 * default serialized form covers them all. Adding, removing or retyping a field changes the
 * computed serial version, so previously serialized instances would then fail to deserialize.
 */
package com.jalrelia.kmyjexamapp.bean;

import java.io.Serializable;

public class CourseInfo implements Serializable {
    private String name; //课程名
    private float score; //学分
    private int academy; //开课单位
    private int period; //考核学时
    private int examLesson; //考核周次
    private int examScore; //考核分数
    private int sort; //方式
    /**
     * dirty and newFlag carry no meaning inside this class and are plain ints that default to 0.
     */
    private int dirty;
    private int newFlag;
    private int course_id; //课程id
    /**
     * Separate from course_id: id is a String that stays null until set, while course_id is an int
     * defaulting to 0.
     */
    private String id;
    private String question;
    /**
     * Kept as an int rather than a boolean, so whether a caller tests it against zero or against a
     * specific value is up to the caller.
     */
    private int if_evaluated;
    private int teacher_id; //老师id
    /**
     * The only boolean field, defaulting to false; following the is-prefix form, its getter is
     * named isCourseIsOpen.
     */
    private boolean courseIsOpen;
    private int student_score_id;
    /**
     * A float, like score, unlike the int examScore above, so it can hold a fractional total.
     */
    private float exam_total_score;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getAcademy() {
        return academy;
    }

    public void setAcademy(int academy) {
        this.academy = academy;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getExamLesson() {
        return examLesson;
    }

    public void setExamLesson(int examLesson) {
        this.examLesson = examLesson;
    }

    public int getExamScore() {
        return examScore;
    }

    public void setExamScore(int examScore) {
        this.examScore = examScore;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public int getCourse_id() {
        return course_id;
    }

    public void setCourse_id(int course_id) {
        this.course_id = course_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public int getIf_evaluated() {
        return if_evaluated;
    }

    public void setIf_evaluated(int if_evaluated) {
        this.if_evaluated = if_evaluated;
    }

    public int getTeacher_id() {
        return teacher_id;
    }

    public void setTeacher_id(int teacher_id) {
        this.teacher_id = teacher_id;
    }

    public boolean isCourseIsOpen() {
        return courseIsOpen;
    }

    public void setCourseIsOpen(boolean courseIsOpen) {
        this.courseIsOpen = courseIsOpen;
    }

    public int getStudent_score_id() {
        return student_score_id;
    }

    public void setStudent_score_id(int student_score_id) {
        this.student_score_id = student_score_id;
    }

    public float getExam_total_score() {
        return exam_total_score;
    }

    public void setExam_total_score(float exam_total_score) {
        this.exam_total_score = exam_total_score;
    }
}
