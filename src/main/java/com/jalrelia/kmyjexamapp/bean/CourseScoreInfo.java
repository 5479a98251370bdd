/*
 * Holds one student's score record for a course: identifying strings, an int id and course id, an
 * exam year, and several double score components, each with a plain getter and setter. Nothing
 * here sums or derives a score from the components.
 */
package com.jalrelia.kmyjexamapp.bean;

public class CourseScoreInfo {
    private double attendance_score;
    /**
     * class_no and student_no are Strings, so their text, including any leading zeros or letters,
     * is kept exactly as given.
     */
    private String class_no;
    private int course_id;
    /**
     * exam_score and exam_total_score are separate doubles; no accessor keeps them consistent with
     * each other or with the attendance, exercise, practice and preview scores.
     */
    private double exam_score;
    private double exam_total_score;
    private int exam_year;
    private double exercise_score;
    /**
     * An int here, unlike the String id fields in AttendanceInfo and CourseInfo.
     */
    private int id;
    private String name;
    private double practice_score;
    private double preview_score;
    private String student_no;

    public double getAttendance_score() {
        return attendance_score;
    }

    public void setAttendance_score(double attendance_score) {
        this.attendance_score = attendance_score;
    }

    public String getClass_no() {
        return class_no;
    }

    public void setClass_no(String class_no) {
        this.class_no = class_no;
    }

    public int getCourse_id() {
        return course_id;
    }

    public void setCourse_id(int course_id) {
        this.course_id = course_id;
    }

    public double getExam_score() {
        return exam_score;
    }

    public void setExam_score(double exam_score) {
        this.exam_score = exam_score;
    }

    public double getExam_total_score() {
        return exam_total_score;
    }

    public void setExam_total_score(double exam_total_score) {
        this.exam_total_score = exam_total_score;
    }

    public int getExam_year() {
        return exam_year;
    }

    public void setExam_year(int exam_year) {
        this.exam_year = exam_year;
    }

    public double getExercise_score() {
        return exercise_score;
    }

    public void setExercise_score(double exercise_score) {
        this.exercise_score = exercise_score;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPractice_score() {
        return practice_score;
    }

    public void setPractice_score(double practice_score) {
        this.practice_score = practice_score;
    }

    public double getPreview_score() {
        return preview_score;
    }

    public void setPreview_score(double preview_score) {
        this.preview_score = preview_score;
    }

    public String getStudent_no() {
        return student_no;
    }

    public void setStudent_no(String student_no) {
        this.student_no = student_no;
    }
}
