/*
 * Mutable holder for the parameters of a question-bank request: course, exam type, question type,
 * next question ID, student number and exam room ID. Each value is read and written only through
 * its own getter and setter. Until a setter is called, the int fields stay 0 and studentNo stays
 * null.
 */
package com.jalrelia.kmyjexamapp.bean;

public class ExamQuesBankParam {
    private int courseId;
    private int nextQuestionId;
    private int examType;
    private int questionType;
    private String studentNo;

    private int examRoomId;

    public String getStudentNo() {
        return studentNo;
    }

    public void setStudentNo(String studentNo) {
        this.studentNo = studentNo;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getExamType() {
        return examType;
    }

    public void setExamType(int examType) {
        this.examType = examType;
    }

    public int getQuestionType() {
        return questionType;
    }

    public void setQuestionType(int questionType) {
        this.questionType = questionType;
    }

    public int getNextQuestionId() {
        return nextQuestionId;
    }

    public void setNextQuestionId(int nextQuestionId) {
        this.nextQuestionId = nextQuestionId;
    }

    public int getExamRoomId() {
        return examRoomId;
    }

    public void setExamRoomId(int examRoomId) {
        this.examRoomId = examRoomId;
    }
}
