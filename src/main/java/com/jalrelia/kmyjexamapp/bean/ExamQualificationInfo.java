/*
 * Holds an exam-qualification record: attendance counts, component scores, int flags, a boolean
 * result per component, an overall allResult and a showScore switch, each with a plain getter and
 * setter. Nothing here computes allResult from the component results or any result from its score,
 * so the values are only as consistent as the code that sets them. Unlike CourseInfo and
 * ExamListInfo, this class does not implement Serializable.
 */
package com.jalrelia.kmyjexamapp.bean;

public class ExamQualificationInfo {
    /**
     * absences, askForLeave, earlyLeaves and lates are int counts with no lower bound enforced,
     * and they default to 0.
     */
    private int    absences;
    private int    askForLeave;

    /**
     * allResult is stored on its own and never derived from attendanceResult, previewResult,
     * exerciseResult or practiceResult, so setting those leaves it unchanged.
     */
    private boolean allResult;

    /**
     * Each component has an int flag alongside a boolean result. Because the flag is not a
     * boolean, callers decide how to test it, and flag and result are never checked against each
     * other.
     */
    private int    attendanceFlag;
    private boolean attendanceResult;
    /**
     * Score types differ: attendanceScore, examScore and practiceScore are ints and cannot hold
     * fractional values, while exerciseScore and previewScore are doubles.
     */
    private int    attendanceScore;
    private int    classPerformance;
    private int    earlyLeaves;
    private int    examScore;

    private int    exerciseFlag;
    private boolean exerciseResult;
    private double exerciseScore;
    /**
     * gpa is stored as an int, so it holds only whole numbers.
     */
    private int    gpa;
    private int    lates;
    private int practiceFlag;
    private boolean practiceResult;
    private int practiceScore;

    private int previewFlag;
    private boolean previewResult;
    private double previewScore;
    /**
     * showScore is a plain boolean defaulting to false; this class does not act on it when
     * returning any score.
     */
    private boolean showScore;

    public int getAttendanceScore() {
        return attendanceScore;
    }

    public void setAttendanceScore(int attendanceScore) {
        this.attendanceScore = attendanceScore;
    }

    public int getLates() {
        return lates;
    }

    public void setLates(int lates) {
        this.lates = lates;
    }

    public int getAbsences() {
        return absences;
    }

    public void setAbsences(int absences) {
        this.absences = absences;
    }

    public int getEarlyLeaves() {
        return earlyLeaves;
    }

    public void setEarlyLeaves(int earlyLeaves) {
        this.earlyLeaves = earlyLeaves;
    }

    public int getAskForLeave() {
        return askForLeave;
    }

    public void setAskForLeave(int askForLeave) {
        this.askForLeave = askForLeave;
    }

    public double getPreviewScore() {
        return previewScore;
    }

    public void setPreviewScore(double previewScore) {
        this.previewScore = previewScore;
    }

    public int getPracticeScore() {
        return practiceScore;
    }

    public void setPracticeScore(int practiceScore) {
        this.practiceScore = practiceScore;
    }

    public int getClassPerformance() {
        return classPerformance;
    }

    public void setClassPerformance(int classPerformance) {
        this.classPerformance = classPerformance;
    }

    public int getGpa() {
        return gpa;
    }

    public void setGpa(int gpa) {
        this.gpa = gpa;
    }

    public double getExerciseScore() {
        return exerciseScore;
    }

    public void setExerciseScore(double exerciseScore) {
        this.exerciseScore = exerciseScore;
    }

    public int getExamScore() {
        return examScore;
    }

    public void setExamScore(int examScore) {
        this.examScore = examScore;
    }

    public boolean isAttendanceResult() {
        return attendanceResult;
    }

    public void setAttendanceResult(boolean attendanceResult) {
        this.attendanceResult = attendanceResult;
    }

    public boolean isPreviewResult() {
        return previewResult;
    }

    public void setPreviewResult(boolean previewResult) {
        this.previewResult = previewResult;
    }

    public boolean isExerciseResult() {
        return exerciseResult;
    }

    public void setExerciseResult(boolean exerciseResult) {
        this.exerciseResult = exerciseResult;
    }

    public boolean isPracticeResult() {
        return practiceResult;
    }

    public void setPracticeResult(boolean practiceResult) {
        this.practiceResult = practiceResult;
    }

    public boolean isAllResult() {
        return allResult;
    }

    public void setAllResult(boolean allResult) {
        this.allResult = allResult;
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
    public boolean isShowScore() {
        return showScore;
    }

    public void setShowScore(boolean showScore) {
        this.showScore = showScore;
    }
}
