/*
 * Carries one attendance record as mutable fields, with a plain getter and setter for each so
 * callers can fill it field by field. No accessor validates or converts anything. Numeric fields
 * start at 0 and text fields at null until they are set, so an unset int cannot be told apart from
 * a real zero.
 */
package com.jalrelia.kmyjexamapp.bean;

public class AttendanceInfo {

    /**
     * Stored as a bare int code with no range check here, so what each value means is left
     * entirely to callers.
     */
    private int attendanceResult;
    /**
     * beginTime and signTime are kept as raw strings and never parsed, so comparing or ordering
     * them depends on whatever text format the caller stored.
     */
    private String beginTime;
    private int courseId;
    /**
     * dirty, newFlag and resignFlag are plain ints with no behavior attached in this class.
     */
    private int dirty;
    /**
     * Unlike courseId, scheduleId, teacherId and tokenId, which are ints, id is a String and stays
     * null if never set.
     */
    private String id;
    private int lesson;
    private int newFlag;
    private int resignFlag;
    private int scheduleId;
    private String signTime;
    private String studentName;
    private String studentNo;
    private int teacherId;
    private int tokenId;
    private int week;

    public int getAttendanceResult() {
        return this.attendanceResult;
    }

    public void setAttendanceResult(int attendanceResult) {
        this.attendanceResult = attendanceResult;
    }

    public String getBeginTime() {
        return this.beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public int getCourseId() {
        return this.courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getDirty() {
        return this.dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLesson() {
        return this.lesson;
    }

    public void setLesson(int lesson) {
        this.lesson = lesson;
    }

    public int getNewFlag() {
        return this.newFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    public int getResignFlag() {
        return this.resignFlag;
    }

    public void setResignFlag(int resignFlag) {
        this.resignFlag = resignFlag;
    }

    public int getScheduleId() {
        return this.scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getSignTime() {
        return this.signTime;
    }

    public void setSignTime(String signTime) {
        this.signTime = signTime;
    }

    public String getStudentName() {
        return this.studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public String getStudentNo() {
        return this.studentNo;
    }

    public void setStudentNo(String studentNo) {
        this.studentNo = studentNo;
    }

    public int getTeacherId() {
        return this.teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public int getTokenId() {
        return this.tokenId;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public int getWeek() {
        return this.week;
    }

    public void setWeek(int week) {
        this.week = week;
    }
}
