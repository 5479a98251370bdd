/*
 * Public-field row describing one course exam for a student, with its times, room, term, scores
 * and evaluation flags.
 */
package com.jalrelia.kmyjexamapp.bean;

import com.jalrelia.kmyjexamapp.util.StringUtil;

public class StudentQueryCourseVO {
    public int examInfoId;
    public String courseName;
    public int courseId;
    public int teacherId;
    public String teacherName;
    public String startTime;
    public String endTime;
    public String room;
    public int row;
    public String term;//上下学期
    public int year;
    public float score;
    public float totalScore;
    public String submitTime;
    public boolean evaluated;
    public boolean needEvaluation;
    public int scoreId;

    /**
     * Both conditions must hold: a positive scoreId and a submitTime for which
     * StringUtil.isNullOrEmpty returns false; scoreId 0 alone blocks viewing.
     */
    public boolean canViewScore() {
        return scoreId > 0 && !StringUtil.isNullOrEmpty(submitTime);
    }
}
