/*
 * Holds one course's score configuration: a course id and year, a set of double rates and
 * thresholds, int flags and counts, and a double demerit value. It only stores values through
 * plain getters and setters and computes nothing. Any weighting, pass check or deduction built on
 * these numbers therefore lives in the code that reads them. Every field starts at zero until set.
 */
package com.jalrelia.kmyjexamapp.bean;

public class CourseScoreConstruction {

    private int courseId;
    /**
     * These rates, together with exerciseRate and generalExerciseRate below, are independent
     * doubles. Nothing here checks that they fall in a range or add up to any total, so any such
     * rule must be kept by whoever fills the object.
     */
    private double attendanceRate;
    private double previewRate;
    private double totalExerciseRate;
    private double practiceRate;
    private double finalExamRate;
    /**
     * Thresholds come in two types: practiceThreshold, previewThreshold and exerciseThreshold are
     * doubles, while absenceThreshold is an int. Code comparing a score against them must respect
     * that split.
     */
    private double practiceThreshold;
    private int year;
    /**
     * The four flags are ints rather than booleans, so callers choose how to test them, for
     * example against zero. An unset flag reads as 0.
     */
    private int attendanceFlag;
    private int previewFlag;
    private int exerciseFlag;
    private int practiceFlag;
    /**
     * absenceThreshold and treatAsAbsenceTimes are whole-number ints; neither is checked against
     * the other or against zero, so a value of 0 is stored like any other.
     */
    private int absenceThreshold;
    private int treatAsAbsenceTimes;
    private double previewThreshold;
    private double exerciseThreshold;
    private double exerciseRate;
    private double generalExerciseRate;
    /**
     * A double, so it can hold fractional amounts; like every field here it reads 0.0 when never
     * set.
     */
    private double absenceDemerit;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }
    public double getAttendanceRate() {
        return attendanceRate;
    }

    public void setAttendanceRate(double attendanceRate) {
        this.attendanceRate = attendanceRate;
    }
    public double getPreviewRate() {
        return previewRate;
    }

    public void setPreviewRate(double previewRate) {
        this.previewRate = previewRate;
    }
    public double getTotalExerciseRate() {
        return totalExerciseRate;
    }

    public void setTotalExerciseRate(double totalExerciseRate) {
        this.totalExerciseRate = totalExerciseRate;
    }
    public double getPracticeRate() {
        return practiceRate;
    }

    public void setPracticeRate(double practiceRate) {
        this.practiceRate = practiceRate;
    }
    public double getFinalExamRate() {
        return finalExamRate;
    }

    public void setFinalExamRate(double finalExamRate) {
        this.finalExamRate = finalExamRate;
    }
    public double getPracticeThreshold() {
        return practiceThreshold;
    }

    public void setPracticeThreshold(double practiceThreshold) {
        this.practiceThreshold = practiceThreshold;
    }
    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
    public int getAttendanceFlag() {
        return attendanceFlag;
    }

    public void setAttendanceFlag(int attendanceFlag) {
        this.attendanceFlag = attendanceFlag;
    }
    public int getPreviewFlag() {
        return previewFlag;
    }

    public void setPreviewFlag(int previewFlag) {
        this.previewFlag = previewFlag;
    }
    public int getExerciseFlag() {
        return exerciseFlag;
    }

    public void setExerciseFlag(int exerciseFlag) {
        this.exerciseFlag = exerciseFlag;
    }
    public int getPracticeFlag() {
        return practiceFlag;
    }

    public void setPracticeFlag(int practiceFlag) {
        this.practiceFlag = practiceFlag;
    }
    public int getAbsenceThreshold() {
        return absenceThreshold;
    }

    public void setAbsenceThreshold(int absenceThreshold) {
        this.absenceThreshold = absenceThreshold;
    }
    public int getTreatAsAbsenceTimes() {
        return treatAsAbsenceTimes;
    }

    public void setTreatAsAbsenceTimes(int treatAsAbsenceTimes) {
        this.treatAsAbsenceTimes = treatAsAbsenceTimes;
    }
    public double getPreviewThreshold() {
        return previewThreshold;
    }

    public void setPreviewThreshold(double previewThreshold) {
        this.previewThreshold = previewThreshold;
    }
    public double getExerciseThreshold() {
        return exerciseThreshold;
    }

    public void setExerciseThreshold(double exerciseThreshold) {
        this.exerciseThreshold = exerciseThreshold;
    }
    public double getExerciseRate() {
        return exerciseRate;
    }

    public void setExerciseRate(double exerciseRate) {
        this.exerciseRate = exerciseRate;
    }
    public double getGeneralExerciseRate() {
        return generalExerciseRate;
    }

    public void setGeneralExerciseRate(double generalExerciseRate) {
        this.generalExerciseRate = generalExerciseRate;
    }
    public double getAbsenceDemerit() {
        return absenceDemerit;
    }

    public void setAbsenceDemerit(double absenceDemerit) {
        this.absenceDemerit = absenceDemerit;
    }
}
