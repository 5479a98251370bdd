/*
 * Holds one exam entry as a Serializable bean whose fields come in two parallel sets: upper-case
 * ones such as COURSEID and ID, and camel-case ones such as courseId and id, each with its own
 * getter and setter. The two sets share no storage, so setting COURSEID leaves getCourseId
 * returning 0, and code reading an instance must use the same set that filled it. enterCount,
 * enterTime, testExam, needBeacon, monitorTeacherId and monitorTeacherName exist only in
 * camel-case form. No accessor validates or converts values.
 */
package com.jalrelia.kmyjexamapp.bean;

import java.io.Serializable;

public class ExamListInfo implements Serializable {
    /**
     * Java allows fields to be declared after the methods that use them, so upper-case fields
     * being split between here and further down has no effect on behavior.
     */
    private int ANSWEREDTIMES;
    private int COURSEID;

    /**
     * Reads only the upper-case field; getAnsweredTimes below reads a separate field and can
     * return a different value for the same instance.
     */
    public int getANSWEREDTIMES() {
        return ANSWEREDTIMES;
    }

    public void setANSWEREDTIMES(int ANSWEREDTIMES) {
        this.ANSWEREDTIMES = ANSWEREDTIMES;
    }

    public int getCOURSEID() {
        return COURSEID;
    }

    public void setCOURSEID(int COURSEID) {
        this.COURSEID = COURSEID;
    }

    public String getCOURSENAME() {
        return COURSENAME;
    }

    public void setCOURSENAME(String COURSENAME) {
        this.COURSENAME = COURSENAME;
    }

    /**
     * ENDTIME, STARTTIME and SUBMITTIME are kept as raw Strings, and nothing here parses or
     * compares them.
     */
    public String getENDTIME() {
        return ENDTIME;
    }

    public void setENDTIME(String ENDTIME) {
        this.ENDTIME = ENDTIME;
    }

    public int getEXAMROOMID() {
        return EXAMROOMID;
    }

    public void setEXAMROOMID(int EXAMROOMID) {
        this.EXAMROOMID = EXAMROOMID;
    }

    public int getEXAMTIME() {
        return EXAMTIME;
    }

    public void setEXAMTIME(int EXAMTIME) {
        this.EXAMTIME = EXAMTIME;
    }

    public int getEXAMTYPE() {
        return EXAMTYPE;
    }

    public void setEXAMTYPE(int EXAMTYPE) {
        this.EXAMTYPE = EXAMTYPE;
    }

    /**
     * getID and getId differ only in letter case but are distinct methods over distinct fields, so
     * a typo between them silently reads the wrong value.
     */
    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getIF_ENDED() {
        return IF_ENDED;
    }

    public void setIF_ENDED(int IF_ENDED) {
        this.IF_ENDED = IF_ENDED;
    }

    public int getMAKEOUTFLAG() {
        return MAKEOUTFLAG;
    }

    public void setMAKEOUTFLAG(int MAKEOUTFLAG) {
        this.MAKEOUTFLAG = MAKEOUTFLAG;
    }

    public String getSTARTTIME() {
        return STARTTIME;
    }

    public void setSTARTTIME(String STARTTIME) {
        this.STARTTIME = STARTTIME;
    }

    public String getSUBMITTIME() {
        return SUBMITTIME;
    }

    public void setSUBMITTIME(String SUBMITTIME) {
        this.SUBMITTIME = SUBMITTIME;
    }

    public int getTEACHERID() {
        return TEACHERID;
    }

    public void setTEACHERID(int TEACHERID) {
        this.TEACHERID = TEACHERID;
    }

    /**
     * The rest of the upper-case set. Each field has a camel-case twin declared below that is
     * stored separately, so copying between the two sets must be done by hand.
     */
    private String COURSENAME;
    private String ENDTIME;
    private int EXAMROOMID;
    private int EXAMTIME;
    private int EXAMTYPE;
    private int ID;
    private int IF_ENDED;
    private int MAKEOUTFLAG;
    private String STARTTIME;
    private String SUBMITTIME;
    private int TEACHERID;

    public int getAnsweredTimes() {
        return answeredTimes;
    }

    public void setAnsweredTimes(int answeredTimes) {
        this.answeredTimes = answeredTimes;
    }

    /**
     * Start of the camel-case set, which mirrors every upper-case field name but has storage of
     * its own.
     */
    private int answeredTimes;
    private int courseId;
    private String courseName;
    private String endTime;
    private int examRoomId;
    private int examTime;
    private int examType;
    private int id;
    private int if_ended;
    private int makeOutFlag;
    private String startTime;
    private String submitTime;
    private int teacherId;
    /**
     * enterCount and enterTime have no upper-case counterparts and default to 0 and null.
     */
    private int enterCount;

    public int getEnterCount() {
        return enterCount;
    }

    public void setEnterCount(int enterCount) {
        this.enterCount = enterCount;
    }

    public String getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(String enterTime) {
        this.enterTime = enterTime;
    }

    private String enterTime;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getExamRoomId() {
        return examRoomId;
    }

    public void setExamRoomId(int examRoomId) {
        this.examRoomId = examRoomId;
    }

    public int getExamTime() {
        return examTime;
    }

    public void setExamTime(int examTime) {
        this.examTime = examTime;
    }

    public int getExamType() {
        return examType;
    }

    public void setExamType(int examType) {
        this.examType = examType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * if_ended keeps its underscore in the camel-case set, so its accessors getIf_ended and
     * setIf_ended are distinct from getIF_ENDED and setIF_ENDED.
     */
    public int getIf_ended() {
        return if_ended;
    }

    public void setIf_ended(int if_ended) {
        this.if_ended = if_ended;
    }

    public int getMakeOutFlag() {
        return makeOutFlag;
    }

    public void setMakeOutFlag(int makeOutFlag) {
        this.makeOutFlag = makeOutFlag;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }
    /**
     * The only boolean field, defaulting to false; following the is-prefix form, its getter is
     * isTestExam.
     */
    public void setTestExam(boolean testExam) {
        this.testExam = testExam;
    }

    public boolean isTestExam() {
        return testExam;
    }

    private boolean testExam;

    /**
     * needBeacon is an int rather than a boolean, so callers decide how to test it; it reads 0
     * when never set.
     */
    public int getNeedBeacon() {
        return needBeacon;
    }

    public void setNeedBeacon(int needBeacon) {
        this.needBeacon = needBeacon;
    }

    private int needBeacon;

    /**
     * monitorTeacherId is separate from both TEACHERID and teacherId, and nothing here links the
     * three.
     */
    public int getMonitorTeacherId() {
        return monitorTeacherId;
    }

    public void setMonitorTeacherId(int monitorTeacherId) {
        this.monitorTeacherId = monitorTeacherId;
    }

    private int monitorTeacherId;

    public String getMonitorTeacherName() {
        return monitorTeacherName;
    }

    public void setMonitorTeacherName(String monitorTeacherName) {
        this.monitorTeacherName = monitorTeacherName;
    }

    private String monitorTeacherName;
}
