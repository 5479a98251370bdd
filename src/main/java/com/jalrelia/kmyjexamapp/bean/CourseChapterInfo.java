/*
 * Holds one chapter record for a course as mutable fields, with a getter and setter per field and
 * no logic of its own. Numeric fields default to 0 and the two String fields to null until set.
 * The int pid sits alongside the int id, but nothing here relates or resolves the two.
 */
package com.jalrelia.kmyjexamapp.bean;

public class CourseChapterInfo {

    private String chapter;
    /**
     * chapter_weight, exercise_result and preview_result are doubles, while the matching counts
     * are ints, and no accessor checks the range of either.
     */
    private double chapter_weight;
    private int course_id;
    private int exercise_count;
    private double exercise_result;
    private int id;
    private String knowledge;
    private int pid;
    private double preview_result;
    /**
     * The accessor pair for this field is getPreviwe_count and setPreviwe_count, matching the
     * field name exactly, so renaming the field without them breaks callers.
     */
    private int previwe_count;

    public int getCourse_id() {
        return course_id;
    }

    public void setCourse_id(int course_id) {
        this.course_id = course_id;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(String knowledge) {
        this.knowledge = knowledge;
    }

    public double getPreview_result() {
        return preview_result;
    }

    public void setPreview_result(double preview_result) {
        this.preview_result = preview_result;
    }

    public int getPreviwe_count() {
        return previwe_count;
    }

    public void setPreviwe_count(int previwe_count) {
        this.previwe_count = previwe_count;
    }

    public double getExercise_result() {
        return exercise_result;
    }

    public void setExercise_result(double exercise_result) {
        this.exercise_result = exercise_result;
    }

    public int getExercise_count() {
        return exercise_count;
    }

    public void setExercise_count(int exercise_count) {
        this.exercise_count = exercise_count;
    }

    public double getChapter_weight() {
        return chapter_weight;
    }

    public void setChapter_weight(double chapter_weight) {
        this.chapter_weight = chapter_weight;
    }
    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }
}
