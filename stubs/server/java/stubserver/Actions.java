package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.NO_SESSION;
import static stubserver.StubServer.GSON;
import static stubserver.StubServer.esc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.ok;

import stubserver.Seed.*;

/** The actions under /kmmc/: each target computed from the stored data and the request. */
class Actions {
    private final StubServer srv;
    private final Seed d;

    Actions(StubServer srv) {
        this.srv = srv;
        this.d = srv.data;
    }

    Object call(String action, StubServer.Req r) {
        if ("WebDownload".equals(action) && "download".equals(r.get("verb"))) {
            return new StubServer.FileReply(new java.io.File(srv.dir, "files/" + r.get("fileName")));
        }
        switch (action + "." + r.get("target")) {
            case "WebLogin.login": return login(r);
            case "WebLogin.longLiveTheKing": return longLiveTheKing(r);
            case "WebLogin.sendPasscode": return sendPasscode(r);
            case "WebLogin.loginInfo": return loginInfo(r);
            case "WebLogin.recoverInfo": return recoverInfo(r);
            case "WebLogin.resetPasswd": return resetPasswd(r);
            case "WebLogin.requestResetPasswd": return requestResetPasswd(r);
            case "KmmcStudent.getStudentInfoByStudentNo": return studentInfo(r);
            case "KmmcStudent.getCertificatedSelfShot": return selfShot(r);
            case "KmmcStudent.listNoticesByStudentNo": return notices(r);
            case "KmmcStudent.doUpdateStudentPassword": return changePassword(r);
            case "KmmcStudent.listStudentMessages": return messages(r);
            case "KmmcStudent.updateSitesMessage": return updateMessages(r);
            case "KmmcStudent.listTeacherEvaluations": return evaluationQuestions(r);
            case "KmmcStudent.doUpdateTeacherEvaluationResult": return evaluate(r);
            case "KmmcStudent.listStudentAttendanceResultByStudentNo": return attendancePage(r);
            case "KmmcExamCourse.listExamCourse": return courses(r);
            case "KmmcExamCourse.getExamCourseById": return course(r);
            case "KmmcExamCourse.listScoreQueryCourse": return grades(r);
            case "KmmcKnowledge.listPreviewExerciseChapterByCourseId": return chapters(r);
            case "KmmcKnowledge.listMaterailChapterByCourseId": return materialChapters(r);
            case "KmmcKnowledge.getCourseMaterailByChapter": return materials(r);
            case "KmmcKnowledge.getPreviewByChapter": return preview(r);
            case "KmmcKnowledge.listPreviewByCourseIdChapterAndSubjectClass": return questions(r, 1);
            case "KmmcKnowledge.listExerciseByCourseIdChapterAndSubjectClass": return questions(r, 2);
            case "KmmcKnowledge.markingPreview": return mark(r, 1);
            case "KmmcKnowledge.markingReview": return mark(r, 2);
            case "KmmcKnowledge.exerciseResult": return exerciseResultPage(r);
            case "KmmcExam.listExamRoomInfo": return examList(r);
            case "KmmcExam.checkPaperBusy": return checkPaperBusy(r);
            case "KmmcExam.detectQualification": return detectQualification(r);
            case "KmmcExam.queryQualification": return queryQualification(r);
            case "KmmcExam.enterExamRoom": return enterExamRoom(r);
            case "KmmcExam.downloadPaper": return downloadPaper(r);
            case "KmmcExam.submitPapers": return submitPapers(r);
            case "KmmcExam.getCourseScore": return scorePage(r);
            case "KmmcExaminationBank.listQuestionByIds": return questionsByIds(r);
            case "KmmcCollegeNews.listNewsBriefInfo": return newsList(r);
            case "KmmcCollegeNews.getNewsDetailInfo": return newsDetail(r);
            case "KmmcTeachingMngr.studentSign": return studentSign(r);
            case "KmmcSigninManager.listAllowSigninZones": return zones(r);
            default: return fail("未知的请求：" + action + " " + r.get("target"));
        }
    }

    // ================================================================ WebLogin

    private Object login(StubServer.Req r) {
        Student s = student(r.get("account"));
        if (s == null) return fail("学号不存在");
        if (!loginInfoSet(s)) return fail("该账号尚未设置登录信息，请先设置登录信息");
        if (!s.password.equals(r.get("password"))) return fail("密码错误");
        String token = srv.openSession(r, s.studentNo);
        return ok("登录成功", "token", token, "studentNo", s.studentNo, "name", s.name);
    }

    private Object longLiveTheKing(StubServer.Req r) {
        Student s = student(r.studentNo);
        if (s == null) return fail(NO_SESSION);
        if (!r.get("deviceToken").isEmpty()) s.deviceToken = r.get("deviceToken");
        return ok("会话有效", "studentNo", s.studentNo);
    }

    private Object sendPasscode(StubServer.Req r) {
        Student s = student(r.get("account"));
        if (s == null) return fail("学号不存在");
        if (loginInfoSet(s)) return fail("该账号已设置登录信息，请直接登录");
        String email = r.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("邮箱格式不正确");
        s.passcode = String.format("%06d", srv.random.nextInt(1000000));
        s.passcodeEmail = email;
        s.passcodeTime = System.currentTimeMillis();
        srv.mail(email, "在线考试App邮箱验证码", String.format("学号 %s 的邮箱验证码：%s（%d分钟内有效）",
                s.studentNo, s.passcode, d.settings.passcodeMinutes));
        return ok("验证码已发送到 " + email);
    }

    private Object loginInfo(StubServer.Req r) {
        JsonObject info;
        try {
            info = GSON.fromJson(r.get("loginInfo"), JsonObject.class);
        } catch (RuntimeException e) {
            info = null;
        }
        if (info == null) return fail("登录信息有误");
        Student s = student(str(info, "studentNo"));
        if (s == null) return fail("学号不存在");
        if (loginInfoSet(s)) return fail("该账号已设置登录信息，请直接登录");
        if (s.passcode == null || !s.passcode.equals(str(info, "passcode").trim())) return fail("验证码错误");
        if (System.currentTimeMillis() - s.passcodeTime > d.settings.passcodeMinutes * 60000L) return fail("验证码已过期，请重新获取");
        if (!s.passcodeEmail.equals(str(info, "email").trim())) return fail("邮箱与接收验证码的邮箱不一致");
        if (str(info, "name").trim().isEmpty() || str(info, "password").isEmpty()) return fail("姓名和密码不能为空");
        s.name = str(info, "name").trim();
        s.password = str(info, "password");
        s.email = s.passcodeEmail;
        s.passcode = null;
        return ok("登录信息设置成功");
    }

    private Object recoverInfo(StubServer.Req r) {
        Student s = student(r.get("studentNo"));
        if (s == null) return fail("学号不存在");
        if (isEmpty(s.email)) return fail("该账号未登记邮箱");
        return ok("", "email", GSON.toJson(s.email));
    }

    private Object resetPasswd(StubServer.Req r) {
        Student s = student(r.get("account"));
        if (s == null) return fail("学号不存在");
        if (isEmpty(s.email)) return fail("该账号尚未登记有效的邮箱", "emailUnset", "true");
        if (!s.email.equalsIgnoreCase(r.get("emailBox").trim())) return fail("邮箱与登记的邮箱不一致");
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append(chars.charAt(srv.random.nextInt(chars.length())));
        s.password = pw.toString();
        srv.mail(s.email, "在线考试App新密码", String.format("学号 %s 的新密码：%s（登录后请及时修改）", s.studentNo, s.password));
        return ok("新的随机密码已经发送到您的邮箱");
    }

    private Object requestResetPasswd(StubServer.Req r) {
        Student s = student(r.get("studentNo"));
        if (s == null) return fail("学号不存在");
        String email = r.get("email").trim();
        if (email.isEmpty()) return fail("请填写接收新密码的邮箱");
        ResetRequest q = new ResetRequest();
        q.studentNo = s.studentNo;
        q.email = email;
        q.deviceToken = r.get("deviceToken");
        q.time = now();
        d.resetRequests.add(q);
        srv.mail(d.settings.adminEmail, "学生请求重置口令", String.format("学号 %s（%s）请求管理员重置口令，联系邮箱：%s，时间：%s",
                s.studentNo, s.name, email, q.time));
        return ok("请求已发出，请注意查收邮件");
    }

    // ================================================================ KmmcStudent

    private Object studentInfo(StubServer.Req r) {
        Student s = who(r);
        if (s == null) return fail(r.get("studentNo").isEmpty() ? NO_SESSION : "学号不存在");
        int unread = 0;
        for (SiteMessage m : d.messages) {
            if (m.studentNo.equals(s.studentNo) && m.read == 0) unread++;
        }
        return ok("", "studentInfo", obj("studentNo", s.studentNo, "name", s.name, "className", s.className,
                "certificationPassed", s.certificationPassed), "unreadCount", unread);
    }

    private Object selfShot(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        if (!s.certificationPassed || isEmpty(s.selfShot)) return fail("尚未通过认证，没有认证照片");
        return ok("", "filename", s.selfShot);
    }

    private Object notices(StubServer.Req r) {
        if (who(r) == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Notice n : d.notices) {
            list.add(obj("id", n.id, "title", n.title, "noticeTime", n.noticeTime, "content", n.content));
        }
        Collections.sort(list, byDesc("noticeTime"));
        return ok("", "list", list);
    }

    private Object changePassword(StubServer.Req r) {
        Student s = who(r);
        if (s == null) return fail(NO_SESSION);
        if (!s.password.equals(r.get("oldPassword"))) return fail("原密码错误");
        if (r.get("newPassword").length() < 4) return fail("新密码不能少于4位");
        s.password = r.get("newPassword");
        return ok("密码修改成功");
    }

    private Object messages(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (SiteMessage m : d.messages) {
            if (!m.studentNo.equals(s.studentNo)) continue;
            list.add(obj("id", String.valueOf(m.id), "stamp", m.sendTime, "state", m.state, "title", m.title,
                    "content", m.content, "read", m.read, "sendTime", m.sendTime));
        }
        Collections.sort(list, byDesc("sendTime"));
        int size = r.getInt("size", list.size());
        return ok("", "list", list.subList(0, Math.min(Math.max(size, 0), list.size())));
    }

    private Object updateMessages(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        List<Integer> ids = parseIntList(r.get("messageIds"));
        boolean delete = "delete".equals(r.get("behavior"));
        int count = 0;
        for (Iterator<SiteMessage> it = d.messages.iterator(); it.hasNext(); ) {
            SiteMessage m = it.next();
            if (!m.studentNo.equals(s.studentNo) || !ids.contains(m.id)) continue;
            if (delete) it.remove();
            else m.read = 1;
            count++;
        }
        return ok((delete ? "已删除" : "已标记为已读") + count + "条消息", "count", count);
    }

    private Object evaluationQuestions(StubServer.Req r) {
        if (me(r) == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (EvaluationQuestion q : d.evaluationQuestions) {
            list.add(obj("id", String.valueOf(q.id), "question", q.question));
        }
        if (list.isEmpty()) return fail("没有教师评价题目");
        return ok("", "list", list);
    }

    private Object evaluate(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        int examId = r.getInt("infoId", 0);
        Grade g = null;
        for (Grade x : d.grades) {
            if (x.studentNo.equals(s.studentNo) && x.examId == examId) g = x;
        }
        if (g == null) return fail("没有找到该考试的成绩记录");
        if (!g.needEvaluation) return fail("该课程无需评价教师");
        if (g.evaluated) return fail("您已评价过该课程的教师");
        List<String> ids, scores;
        try {
            ids = GSON.fromJson(r.get("subjectNo"), new TypeToken<List<String>>() {}.getType());
            scores = GSON.fromJson(r.get("score"), new TypeToken<List<String>>() {}.getType());
        } catch (RuntimeException e) {
            return fail("评价数据有误");
        }
        if (ids == null || scores == null || ids.size() != d.evaluationQuestions.size() || scores.size() != ids.size()) {
            return fail("评价题目没有全部完成");
        }
        for (int i = 0; i < ids.size(); i++) {
            boolean known = false;
            for (EvaluationQuestion q : d.evaluationQuestions) {
                if (String.valueOf(q.id).equals(ids.get(i))) known = true;
            }
            if (!known || scores.get(i) == null || !scores.get(i).matches("10|[0-9]")) return fail("第" + (i + 1) + "题评价有误");
        }
        Evaluation e = new Evaluation();
        e.studentNo = s.studentNo;
        e.examId = examId;
        e.teacherId = course(exam(examId).courseId).teacherId;
        e.subjectNo = ids;
        e.score = scores;
        e.time = now();
        d.evaluations.add(e);
        g.evaluated = true;
        return ok("评价成功");
    }

    private Object attendancePage(StubServer.Req r) {
        Student s = who(r);
        if (s == null) return new StubServer.Html("考勤记录", "<p>" + NO_SESSION + "</p>");
        Course c = course(r.getInt("courseId", 0));
        if (c == null || !s.courses.contains(c.id)) return new StubServer.Html("考勤记录", "<p>没有该课程的考勤记录</p>");
        StringBuilder b = new StringBuilder();
        b.append("<h3>").append(esc(c.name)).append(" 考勤记录</h3><p>").append(esc(s.name)).append("（").append(s.studentNo).append("）</p>");
        b.append("<table border=\"1\"><tr><th>周次</th><th>节次</th><th>上课时间</th><th>签到时间</th><th>考勤结果</th><th>补签</th></tr>");
        int absences = 0, lates = 0, n = 0;
        for (Attendance a : d.attendance) {
            if (!a.studentNo.equals(s.studentNo) || a.courseId != c.id) continue;
            n++;
            if (a.attendanceResult == 0) absences++;
            if (a.attendanceResult == 2) lates++;
            b.append("<tr><td>").append(a.week).append("</td><td>").append(a.lesson).append("</td><td>").append(esc(a.beginTime))
                    .append("</td><td>").append(esc(a.signTime)).append("</td><td>").append(attendanceText(a.attendanceResult))
                    .append("</td><td>").append(a.resignFlag == 1 ? "是" : "否").append("</td></tr>");
        }
        b.append("</table><p>共").append(n).append("次，缺勤").append(absences).append("次，迟到").append(lates).append("次</p>");
        return new StubServer.Html(c.name + " 考勤记录", b.toString());
    }

    // ================================================================ KmmcExamCourse

    private Object courses(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : s.courses) {
            list.add(courseJson(course(id)));
        }
        return ok("", "list", list);
    }

    private Object course(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        Course c = course(r.getInt("id", 0));
        if (c == null || !s.courses.contains(c.id)) return ok("没有该课程");
        Rules u = c.rules;
        return ok("", "entity", courseJson(c), "extData", obj("courseId", c.id, "attendanceRate", u.attendanceRate,
                "previewRate", u.previewRate, "totalExerciseRate", u.totalExerciseRate, "practiceRate", u.practiceRate,
                "finalExamRate", u.finalExamRate, "practiceThreshold", u.practiceThreshold, "year", Seed.schoolYear(new Date()),
                "attendanceFlag", u.attendanceFlag, "previewFlag", u.previewFlag, "exerciseFlag", u.exerciseFlag,
                "practiceFlag", u.practiceFlag, "absenceThreshold", u.absenceThreshold, "previewThreshold", u.previewThreshold,
                "exerciseThreshold", u.exerciseThreshold, "absenceDemerit", u.absenceDemerit));
    }

    private Object grades(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Grade g : d.grades) {
            if (!g.studentNo.equals(s.studentNo)) continue;
            Exam e = exam(g.examId);
            Course c = course(e.courseId);
            list.add(obj("examInfoId", e.id, "courseName", c.name, "courseId", c.id, "teacherId", c.teacherId,
                    "teacherName", teacherName(c.teacherId), "startTime", fmt(e.start), "endTime", fmt(e.end), "room", e.room,
                    "term", g.term, "year", g.year, "score", g.paperScore, "totalScore", totalScore(g), "submitTime", g.submitTime,
                    "evaluated", g.evaluated, "needEvaluation", g.needEvaluation, "scoreId", g.id));
        }
        Collections.sort(list, byDesc("submitTime"));
        return ok("", "list", list);
    }

    // ================================================================ KmmcKnowledge

    private Object chapters(StubServer.Req r) {
        Student s = who(r);
        if (s == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chapter ch : d.chapters) {
            if (ch.courseId != r.getInt("courseId", 0)) continue;
            list.add(obj("id", ch.id, "course_id", ch.courseId, "chapter", ch.chapter, "knowledge", ch.knowledge,
                    "chapter_weight", ch.weight, "pid", 0, "previwe_count", attempts(s, ch.id, 1).size(),
                    "preview_result", best(s, ch.id, 1), "exercise_count", attempts(s, ch.id, 2).size(),
                    "exercise_result", best(s, ch.id, 2)));
        }
        return ok("", "list", list);
    }

    private Object materialChapters(StubServer.Req r) {
        if (who(r) == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chapter ch : d.chapters) {
            if (ch.courseId == r.getInt("courseId", 0) && !ch.materials.isEmpty()) {
                list.add(obj("id", ch.id, "course_id", ch.courseId, "chapter", ch.chapter, "knowledge", ch.knowledge));
            }
        }
        return ok("", "list", list);
    }

    private Object materials(StubServer.Req r) {
        if (who(r) == null) return fail(NO_SESSION);
        Chapter ch = chapter(r.getInt("chapter", 0));
        if (ch == null) return fail("章节不存在");
        return ok("", "entity", obj("id", ch.id, "chapter", ch.id, "courseId", ch.courseId, "content", GSON.toJson(ch.materials)));
    }

    private Object preview(StubServer.Req r) {
        Student s = who(r);
        if (s == null) return fail(NO_SESSION);
        Chapter ch = chapter(r.getInt("chapter", 0));
        if (ch == null) return fail("章节不存在");
        if (ch.preview == null) return ok("本章暂无预习内容");
        int count = Math.min(attempts(s, ch.id, 1).size(), d.settings.maxPreviewAttempts);
        return ok("", "entity", obj("id", ch.preview.id, "chapter", ch.id, "courseId", ch.courseId,
                "content", ch.preview.content, "previewCount", count));
    }

    private Object questions(StubServer.Req r, int subjectClass) {
        Student s = who(r);
        if (s == null) return fail(NO_SESSION);
        Chapter ch = chapter(r.getInt("chapter", 0));
        if (ch == null || ch.courseId != r.getInt("courseId", 0)) return fail("章节与课程不符");
        int done = attempts(s, ch.id, subjectClass).size();
        List<Map<String, Object>> list = new ArrayList<>();
        for (KnowledgeQuestion q : questionsOf(ch.id, subjectClass)) {
            list.add(obj("id", q.id, "type", q.type, "options", GSON.toJson(q.options), "description", q.description,
                    "do_count", done, "my_answer", ""));
        }
        return ok("", "list", list);
    }

    private Object mark(StubServer.Req r, int subjectClass) {
        Student s = who(r);
        if (s == null) return fail(NO_SESSION);
        Chapter ch = chapter(r.getInt("chapter", 0));
        if (ch == null || ch.courseId != r.getInt("courseId", 0)) return fail("章节与课程不符");
        List<KnowledgeQuestion> qs = questionsOf(ch.id, subjectClass);
        if (qs.isEmpty()) return fail("本章没有题目");
        if (subjectClass == 1 && attempts(s, ch.id, 1).size() >= d.settings.maxPreviewAttempts) {
            return fail("本章预习已提交" + d.settings.maxPreviewAttempts + "次，不能再提交");
        }
        Map<String, String> answers;
        try {
            answers = GSON.fromJson(r.get("answerList"), new TypeToken<Map<String, String>>() {}.getType());
        } catch (RuntimeException e) {
            answers = null;
        }
        if (answers == null) return fail("答案数据有误");
        Attempt a = new Attempt();
        a.id = 1;
        for (Attempt x : d.attempts) a.id = Math.max(a.id, x.id + 1);
        a.studentNo = s.studentNo;
        a.chapterId = ch.id;
        a.subjectClass = subjectClass;
        a.time = now();
        for (KnowledgeQuestion q : qs) {
            String given = answers.get(String.valueOf(q.id));
            a.answers.put(String.valueOf(q.id), given == null ? "" : given);
            a.total += q.points;
            if (sameAnswer(given, q.answer)) a.score += q.points;
            else a.wrong.add(String.valueOf(q.id));
        }
        d.attempts.add(a);
        String wrong = GSON.toJson(a.wrong);
        if (subjectClass == 1) {
            return ok("提交成功", "errorSubjectNo", wrong, "previewTotalScore", num(a.total), "nowPreviewScore", num(a.score));
        }
        return ok("提交成功", "errorSubjectNo", wrong, "nowExerciseScore", num(a.score),
                "resultUrl", "KmmcKnowledge.action?verb=get&target=exerciseResult&attemptId=" + a.id + "&responseType=html");
    }

    private Object exerciseResultPage(StubServer.Req r) {
        Student s = me(r);
        Attempt a = null;
        for (Attempt x : d.attempts) {
            if (x.id == r.getInt("attemptId", 0) && s != null && x.studentNo.equals(s.studentNo)) a = x;
        }
        if (a == null) return new StubServer.Html("练习结果", "<p>" + (s == null ? NO_SESSION : "没有该次练习的记录") + "</p>");
        Chapter ch = chapter(a.chapterId);
        StringBuilder b = new StringBuilder();
        b.append("<h3>").append(esc(course(ch.courseId).name)).append(" ").append(esc(ch.chapter)).append(" 练习结果</h3>");
        b.append("<p>").append(esc(s.name)).append("，提交时间 ").append(a.time).append("，得分 ").append(num(a.score))
                .append(" / ").append(num(a.total)).append("</p><ol>");
        for (KnowledgeQuestion q : questionsOf(a.chapterId, a.subjectClass)) {
            String given = a.answers.get(String.valueOf(q.id));
            boolean right = !a.wrong.contains(String.valueOf(q.id));
            b.append("<li>").append(esc(q.description)).append("<br>你的答案：").append(esc(given)).append("，正确答案：")
                    .append(esc(q.answer)).append(right ? "，正确（" + num(q.points) + "分）" : "，错误（0分）").append("</li>");
        }
        b.append("</ol>");
        return new StubServer.Html("练习结果", b.toString());
    }

    // ================================================================ KmmcExam

    private Object examList(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Exam e : d.exams) {
            if (!s.courses.contains(e.courseId)) continue;
            ExamRecord rec = record(s, e, false);
            list.add(obj("id", e.id, "courseId", e.courseId, "courseName", course(e.courseId).name, "examRoomId", e.examRoomId,
                    "examTime", e.examTime, "examType", e.examType, "startTime", fmtT(e.start), "endTime", fmtT(e.end),
                    "submitTime", rec == null || rec.submitTime == null ? "" : rec.submitTime,
                    "enterTime", rec == null || rec.enterTime == null ? "" : rec.enterTime,
                    "enterCount", rec == null ? 0 : rec.enterCount, "if_ended", ended(e) ? 1 : 0,
                    "answeredTimes", rec == null ? 0 : rec.answeredTimes, "needBeacon", e.needBeacon,
                    "monitorTeacherId", e.monitorTeacherId, "monitorTeacherName", teacherName(e.monitorTeacherId),
                    "teacherId", course(e.courseId).teacherId, "makeOutFlag", 0));
        }
        return ok("", "dbDate", now(), "greenTime", d.settings.greenTime,
                "allowReenterExamRoomCount", d.settings.allowReenterExamRoomCount, "list", list);
    }

    private Object checkPaperBusy(StubServer.Req r) {
        if (me(r) == null) return fail(NO_SESSION);
        return ok("", "result", d.settings.paperGenerating, "ttl", d.settings.allowBackgroundCount);
    }

    private Object detectQualification(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        Exam e = exam(r.getInt("examInfoId", 0));
        if (e == null) return fail("考场不存在");
        if (!s.courses.contains(e.courseId)) return fail("您不在本考场的考生名单中");
        Qual q = qualification(s, course(e.courseId));
        if (!q.allResult) return fail("您不具备本次考试资格：" + q.reasons());
        return ok("", "showWarningInSeconds", d.settings.showWarningInSeconds);
    }

    private Object queryQualification(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        Course c = course(r.getInt("courseId", 0));
        if (c == null || !s.courses.contains(c.id)) return fail("没有该课程");
        return ok("", "result", qualification(s, c).json());
    }

    private Object enterExamRoom(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        int id = r.getInt("examInfoId", 0);
        // The settings screen's test questions open the exam screen with no exam room (id 0).
        if (id == 0) return ok("测试试题，不登记考场");
        Exam e = exam(id);
        if (e == null) return fail("考场不存在");
        if (!s.courses.contains(e.courseId)) return fail("您不在本考场的考生名单中");
        ExamRecord rec = record(s, e, true);
        long now = System.currentTimeMillis();
        if (e.examType == 0) {
            if (ended(e)) return fail("考试已结束");
            if (now < e.start.getTime()) return fail("考试尚未开始");
            if (rec.submitTime != null) return fail("您已交卷，不能再进入考场");
            if (rec.enterCount >= d.settings.allowReenterExamRoomCount) {
                return fail("进入考场已达" + d.settings.allowReenterExamRoomCount + "次，不能再进入");
            }
            if (rec.enterCount == 0 && (now - e.start.getTime()) / 60000 > d.settings.greenTime) {
                return fail(String.format("考试已开始%s分钟，无法进入！", d.settings.greenTime));
            }
            if (e.needBeacon == 1 && !beaconMatches(r.get("beaconInfo"), e.monitorTeacherId)) {
                return fail("未检测到监考教师的近场设备，不能进入考场");
            }
        } else if (rec.answeredTimes >= d.settings.maxExerciseTimes) {
            return fail("已练习超过" + d.settings.maxExerciseTimes + "次");
        }
        rec.enterCount++;
        if (rec.enterTime == null) rec.enterTime = now();
        return ok("已进入考场", "enterCount", rec.enterCount);
    }

    private Object downloadPaper(StubServer.Req r) {
        JsonObject vo;
        try {
            vo = GSON.fromJson(r.get("vo"), JsonObject.class);
        } catch (RuntimeException ex) {
            vo = null;
        }
        if (vo == null) return fail("试卷参数有误");
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        Exam e = examByRoom(vo.has("examRoomId") ? vo.get("examRoomId").getAsInt() : 0);
        if (e == null || !s.courses.contains(e.courseId)) return fail("没有该考场的试卷");
        ExamRecord rec = record(s, e, true);
        if (e.examType == 0) {
            if (ended(e) || System.currentTimeMillis() < e.start.getTime()) return fail("不在考试时间内");
            if (rec.submitTime != null) return fail("您已交卷");
        } else if (rec.answeredTimes >= d.settings.maxExerciseTimes) {
            return fail("已练习超过" + d.settings.maxExerciseTimes + "次");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int qid : e.paper) {
            list.add(examQuestionJson(examQuestion(qid)));
        }
        return ok("", "list", list);
    }

    private Object submitPapers(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        Exam e = examByRoom(r.getInt("examRoomId", 0));
        if (e == null || !s.courses.contains(e.courseId)) return fail("没有该考场");
        ExamRecord rec = record(s, e, true);
        if (e.examType == 0) {
            if (rec.submitTime != null) return fail("您已交过试卷，不能重复提交", "duplicated", "true");
            if (rec.enterCount == 0) return fail("您没有进入考场的记录");
        } else if (rec.answeredTimes >= d.settings.maxExerciseTimes) {
            return fail("已练习超过" + d.settings.maxExerciseTimes + "次");
        }
        List<JsonObject> answers;
        try {
            answers = GSON.fromJson(r.get("list"), new TypeToken<List<JsonObject>>() {}.getType());
        } catch (RuntimeException ex) {
            answers = null;
        }
        if (answers == null) return fail("答卷数据有误");
        double score = 0, total = 0;
        for (int qid : e.paper) {
            ExamQuestion q = examQuestion(qid);
            total += q.points;
            for (JsonObject a : answers) {
                if (a.has("id") && a.get("id").getAsInt() == qid && sameAnswer(str(a, "answer"), q.key)) score += q.points;
            }
        }
        if (e.examType == 1) {
            rec.answeredTimes++;
            rec.score = rec.score == null ? score : Math.max(rec.score, score);
            return ok("交卷成功", "score", num(score));
        }
        rec.submitTime = now();
        rec.score = score;
        rec.enterBackgroundCount = r.getInt("enterBackgroundCount", 0);
        Course c = course(e.courseId);
        Qual q = qualification(s, c);
        Grade g = new Grade();
        g.id = 1;
        for (Grade x : d.grades) g.id = Math.max(g.id, x.id + 1);
        g.studentNo = s.studentNo;
        g.examId = e.id;
        g.year = Seed.schoolYear(new Date());
        g.term = Seed.term(new Date());
        g.paperScore = score;
        g.paperTotal = total;
        g.attendanceScore = q.attendanceScore;
        g.previewScore = q.previewScore;
        g.exerciseScore = q.exerciseScore;
        g.practiceScore = q.practiceScore;
        g.submitTime = rec.submitTime;
        g.needEvaluation = e.needEvaluation;
        d.grades.add(g);
        return ok("交卷成功", "score", num(score));
    }

    private Object scorePage(StubServer.Req r) {
        Student s = me(r);
        Grade g = null;
        for (Grade x : d.grades) {
            if (s != null && x.id == r.getInt("studentScoreId", 0) && x.studentNo.equals(s.studentNo)
                    && exam(x.examId).courseId == r.getInt("courseId", 0)) g = x;
        }
        if (g == null) return new StubServer.Html("成绩", "<p>" + (s == null ? NO_SESSION : "没有该成绩记录") + "</p>");
        Course c = course(exam(g.examId).courseId);
        if (g.needEvaluation && !g.evaluated) return new StubServer.Html(c.name + " 成绩", "<p>请先完成教师评价后再查看成绩</p>");
        Rules u = c.rules;
        StringBuilder b = new StringBuilder();
        b.append("<h3>").append(esc(c.name)).append(" 成绩</h3><p>").append(esc(s.name)).append("（").append(s.studentNo)
                .append("）").append(g.year).append("(").append(esc(g.term)).append(")学期，交卷时间 ").append(esc(g.submitTime)).append("</p>");
        b.append("<table border=\"1\"><tr><th>项目</th><th>得分</th><th>满分</th></tr>");
        row(b, "考勤", g.attendanceScore, c.examScore * u.attendanceRate);
        row(b, "预习", g.previewScore, c.examScore * u.previewRate);
        row(b, "课后练习", g.exerciseScore, c.examScore * u.totalExerciseRate);
        row(b, "综合练习", g.practiceScore, c.examScore * u.practiceRate);
        row(b, "期末考试（卷面 " + num(g.paperScore) + "/" + num(g.paperTotal) + "）",
                g.paperTotal == 0 ? 0 : g.paperScore / g.paperTotal * c.examScore * u.finalExamRate, c.examScore * u.finalExamRate);
        row(b, "总评", totalScore(g), c.examScore);
        b.append("</table>");
        return new StubServer.Html(c.name + " 成绩", b.toString());
    }

    private static void row(StringBuilder b, String name, double score, double full) {
        b.append("<tr><td>").append(esc(name)).append("</td><td>").append(num(score)).append("</td><td>").append(num(full)).append("</td></tr>");
    }

    /** The exam-warning page shown before a formal exam: the rules, and the student when known. */
    Object examWarning(StubServer.Req r) {
        Student s = me(r);
        StringBuilder b = new StringBuilder("<h3>考试须知</h3>");
        if (s != null) b.append("<p>考生：").append(esc(s.name)).append("（").append(s.studentNo).append("）</p>");
        b.append("<ol>");
        for (String rule : d.settings.examRules) b.append("<li>").append(esc(rule)).append("</li>");
        b.append("<li>切换到后台超过").append(d.settings.allowBackgroundCount).append("次将自动交卷。</li></ol>");
        return new StubServer.Html("考试须知", b.toString());
    }

    // ================================================================ question bank, news

    private Object questionsByIds(StubServer.Req r) {
        if (me(r) == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : parseIntList(r.get("ids"))) {
            ExamQuestion q = examQuestion(id);
            if (q != null) list.add(examQuestionJson(q));
        }
        return ok("", "list", list);
    }

    private Object newsList(StubServer.Req r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (News n : d.news) {
            if (n.source == r.getInt("source", 0)) list.add(obj("id", n.id, "title", n.title, "releaseTime", n.releaseTime));
        }
        Collections.sort(list, byDesc("releaseTime"));
        return ok("", "list", list);
    }

    private Object newsDetail(StubServer.Req r) {
        for (News n : d.news) {
            if (n.id == r.getInt("newsId", 0)) {
                return ok("", "entity", obj("id", n.id, "title", n.title, "releaseTime", n.releaseTime, "news", n.news));
            }
        }
        return fail("新闻不存在");
    }

    // ================================================================ sign-in

    private Object studentSign(StubServer.Req r) {
        Student s = me(r);
        if (s == null) return fail(NO_SESSION);
        JsonObject vo;
        try {
            vo = GSON.fromJson(r.get("vo"), JsonObject.class);
        } catch (RuntimeException e) {
            vo = null;
        }
        if (vo == null) return fail("签到数据有误");
        Schedule sc = null;
        for (Schedule x : d.schedules) {
            if (x.token.equals(str(vo, "token")) && String.valueOf(x.teacherId).equals(str(vo, "teacherId"))) sc = x;
        }
        if (sc == null) return fail("签到二维码无效，请重新扫描");
        Course c = course(sc.courseId);
        if (!s.courses.contains(c.id)) return fail("您不在" + c.name + "的上课名单中");
        if ("querySchedule".equals(r.get("behavior"))) {
            return ok("", "schedule", obj("id", sc.id, "courseId", c.id, "courseName", c.name, "beginDate", sc.beginDate,
                    "beginTime", sc.beginTime, "week", sc.week, "section", sc.section, "weeks", sc.weeks, "term", Seed.term(new Date()),
                    "years", Seed.schoolYear(new Date()), "campus", sc.campus, "classList", sc.classList, "teacherName", teacherName(sc.teacherId),
                    "teacherId", sc.teacherId, "geofenceState", sc.geofenceState, "beaconState", sc.beaconState,
                    "geofenceSet", sc.geofenceSet));
        }
        String today = now().substring(0, 10);
        for (Attendance a : d.attendance) {
            if (a.studentNo.equals(s.studentNo) && a.scheduleId == sc.id && a.signTime != null && a.signTime.startsWith(today)) {
                return fail("您已签到过本次课程，请勿重复签到");
            }
        }
        if (sc.beaconState && !beaconMatches(str(vo, "ibeaconToken"), sc.teacherId)) {
            return fail("未检测到任课教师的近场设备，签到失败");
        }
        if (sc.geofenceState) {
            double[] p = position(vo);
            if (p == null) return fail("没有获取到您的位置，签到失败");
            boolean inside = false;
            for (Zone z : zonesOf(sc.geofenceSet)) inside |= inside(p[0], p[1], z.lngLatSet);
            if (!inside) return fail("您不在允许签到的区域内，签到失败");
        }
        Attendance a = new Attendance();
        a.id = 1;
        for (Attendance x : d.attendance) a.id = Math.max(a.id, x.id + 1);
        a.studentNo = s.studentNo;
        a.courseId = c.id;
        a.scheduleId = sc.id;
        a.teacherId = sc.teacherId;
        a.week = sc.weeks;
        a.lesson = sc.section;
        a.beginTime = sc.beginDate + " " + sc.beginTime + ":00";
        a.signTime = now();
        a.attendanceResult = 1;
        d.attendance.add(a);
        return ok(String.format("%s，%s 第%d周第%d节签到成功", s.name, c.name, sc.weeks, sc.section));
    }

    private Object zones(StubServer.Req r) {
        if (me(r) == null) return fail(NO_SESSION);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Zone z : zonesOf(r.get("ids"))) {
            list.add(obj("id", z.id, "zoneName", z.zoneName, "remark", z.remark, "lngLatSet", GSON.toJson(z.lngLatSet)));
        }
        return ok("", "list", list);
    }

    /** The reported position "lng,lat" (the first of lngLatSet) as {lng, lat}, or null. */
    private static double[] position(JsonObject vo) {
        try {
            String[] p = vo.getAsJsonArray("lngLatSet").get(0).getAsString().split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Ray casting: whether (lng, lat) lies inside the polygon. */
    private static boolean inside(double lng, double lat, List<LngLat> poly) {
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            LngLat a = poly.get(i), b = poly.get(j);
            if ((a.lat > lat) != (b.lat > lat) && lng < (b.lng - a.lng) * (lat - a.lat) / (b.lat - a.lat) + a.lng) in = !in;
        }
        return in;
    }

    /** Whether the beacon token {"uuid","major","minor","rssi"} is the teacher's: the major is the teacher id. */
    private boolean beaconMatches(String token, int teacherId) {
        try {
            JsonObject b = GSON.fromJson(token, JsonObject.class);
            return b != null && d.settings.beaconUuid.equalsIgnoreCase(str(b, "uuid"))
                    && String.valueOf(teacherId).equals(str(b, "major"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ================================================================ qualification

    /** A student's standing in a course against the course's rules (ExamQualificationInfo). */
    private static class Qual {
        Rules u;
        int absences, lates, attendanceScore, practiceScore;
        boolean attendanceResult, previewResult, exerciseResult, practiceResult, allResult;
        double previewScore, exerciseScore;
        boolean hasAttendance;

        Map<String, Object> json() {
            return obj("allResult", allResult, "attendanceFlag", u.attendanceFlag, "attendanceResult", attendanceResult,
                    "attendanceScore", attendanceScore, "absences", absences, "lates", lates,
                    "previewFlag", u.previewFlag, "showScore", true, "previewScore", previewScore, "previewResult", previewResult,
                    "exerciseFlag", u.exerciseFlag, "exerciseScore", exerciseScore, "exerciseResult", exerciseResult,
                    "practiceFlag", u.practiceFlag, "practiceScore", practiceScore, "practiceResult", practiceResult);
        }

        String reasons() {
            List<String> r = new ArrayList<>();
            if (u.attendanceFlag == 1 && !attendanceResult) r.add(hasAttendance ? "缺勤" + absences + "次，超过规定" : "没有考勤记录");
            if (u.previewFlag == 1 && !previewResult) r.add("预习未达标");
            if (u.exerciseFlag == 1 && !exerciseResult) r.add("课后练习未达标");
            if (u.practiceFlag == 1 && !practiceResult) r.add("综合练习未达标");
            return String.join("，", r);
        }
    }

    private Qual qualification(Student s, Course c) {
        Qual q = new Qual();
        q.u = c.rules;
        for (Attendance a : d.attendance) {
            if (!a.studentNo.equals(s.studentNo) || a.courseId != c.id) continue;
            q.hasAttendance = true;
            if (a.attendanceResult == 0) q.absences++;
            if (a.attendanceResult == 2) q.lates++;
        }
        q.attendanceResult = q.hasAttendance && q.absences <= q.u.absenceThreshold;
        q.attendanceScore = (int) Math.max(0, Math.round(c.examScore * q.u.attendanceRate - q.absences * q.u.absenceDemerit));
        double[] preview = studyRatio(s, c, 1), exercise = studyRatio(s, c, 2);
        q.previewScore = round2(c.examScore * q.u.previewRate * preview[0] / Math.max(preview[1], 1));
        q.previewResult = preview[1] > 0 && preview[0] / preview[1] >= q.u.previewThreshold;
        q.exerciseScore = round2(c.examScore * q.u.totalExerciseRate * exercise[0] / Math.max(exercise[1], 1));
        q.exerciseResult = exercise[1] > 0 && exercise[0] / exercise[1] >= q.u.exerciseThreshold;
        double practice = 0;
        for (Exam e : d.exams) {
            ExamRecord rec = record(s, e, false);
            if (e.courseId == c.id && e.examType == 1 && rec != null && rec.score != null) {
                practice = Math.max(practice, rec.score / paperTotal(e));
            }
        }
        q.practiceScore = (int) Math.round(c.examScore * q.u.practiceRate * practice);
        q.practiceResult = practice >= q.u.practiceThreshold;
        q.allResult = (q.u.attendanceFlag != 1 || q.attendanceResult) && (q.u.previewFlag != 1 || q.previewResult)
                && (q.u.exerciseFlag != 1 || q.exerciseResult) && (q.u.practiceFlag != 1 || q.practiceResult);
        return q;
    }

    /** {best points summed over the course's chapters, points available} for preview (1) or exercise (2). */
    private double[] studyRatio(Student s, Course c, int subjectClass) {
        double got = 0, total = 0;
        for (Chapter ch : d.chapters) {
            if (ch.courseId != c.id) continue;
            for (KnowledgeQuestion q : questionsOf(ch.id, subjectClass)) total += q.points;
            got += best(s, ch.id, subjectClass);
        }
        return new double[]{got, total};
    }

    private double totalScore(Grade g) {
        Course c = course(exam(g.examId).courseId);
        double paper = g.paperTotal == 0 ? 0 : g.paperScore / g.paperTotal * c.examScore * c.rules.finalExamRate;
        return round2(g.attendanceScore + g.previewScore + g.exerciseScore + g.practiceScore + paper);
    }

    // ================================================================ lookups and helpers

    private Student student(String no) {
        for (Student s : d.students) {
            if (s.studentNo.equals(no)) return s;
        }
        return null;
    }

    /** The session's student. */
    private Student me(StubServer.Req r) {
        return r.studentNo == null ? null : student(r.studentNo);
    }

    /** The student named by the request's studentNo, or else the session's. */
    private Student who(StubServer.Req r) {
        return r.get("studentNo").isEmpty() ? me(r) : student(r.get("studentNo"));
    }

    private static boolean loginInfoSet(Student s) {
        return !isEmpty(s.password) && !isEmpty(s.name);
    }

    private Course course(int id) {
        for (Course c : d.courses) {
            if (c.id == id) return c;
        }
        return null;
    }

    private Map<String, Object> courseJson(Course c) {
        return obj("id", String.valueOf(c.id), "course_id", c.id, "name", c.name, "courseIsOpen", c.courseIsOpen,
                "score", c.score, "period", c.period, "examScore", c.examScore, "teacher_id", c.teacherId);
    }

    private String teacherName(int id) {
        for (Teacher t : d.teachers) {
            if (t.id == id) return t.name;
        }
        return "";
    }

    private Chapter chapter(int id) {
        for (Chapter ch : d.chapters) {
            if (ch.id == id) return ch;
        }
        return null;
    }

    private List<KnowledgeQuestion> questionsOf(int chapterId, int subjectClass) {
        List<KnowledgeQuestion> list = new ArrayList<>();
        for (KnowledgeQuestion q : d.knowledgeQuestions) {
            if (q.chapterId == chapterId && q.subjectClass == subjectClass) list.add(q);
        }
        return list;
    }

    private List<Attempt> attempts(Student s, int chapterId, int subjectClass) {
        List<Attempt> list = new ArrayList<>();
        for (Attempt a : d.attempts) {
            if (a.studentNo.equals(s.studentNo) && a.chapterId == chapterId && a.subjectClass == subjectClass) list.add(a);
        }
        return list;
    }

    private double best(Student s, int chapterId, int subjectClass) {
        double best = 0;
        for (Attempt a : attempts(s, chapterId, subjectClass)) best = Math.max(best, a.score);
        return best;
    }

    private Exam exam(int id) {
        for (Exam e : d.exams) {
            if (e.id == id) return e;
        }
        return null;
    }

    private Exam examByRoom(int roomId) {
        for (Exam e : d.exams) {
            if (e.examRoomId == roomId) return e;
        }
        return null;
    }

    private static boolean ended(Exam e) {
        return e.if_ended == 1 || System.currentTimeMillis() > e.end.getTime();
    }

    private ExamRecord record(Student s, Exam e, boolean create) {
        for (ExamRecord r : d.examRecords) {
            if (r.studentNo.equals(s.studentNo) && r.examId == e.id) return r;
        }
        if (!create) return null;
        ExamRecord r = new ExamRecord();
        r.studentNo = s.studentNo;
        r.examId = e.id;
        d.examRecords.add(r);
        return r;
    }

    private ExamQuestion examQuestion(int id) {
        for (ExamQuestion q : d.examQuestions) {
            if (q.id == id) return q;
        }
        return null;
    }

    private double paperTotal(Exam e) {
        double total = 0;
        for (int id : e.paper) total += examQuestion(id).points;
        return Math.max(total, 1);
    }

    /** A paper question as the exam screen reads it: no answer key. */
    private static Map<String, Object> examQuestionJson(ExamQuestion q) {
        return obj("id", q.id, "questionType", q.questionType, "description", q.description, "options", GSON.toJson(q.options));
    }

    private List<Zone> zonesOf(String ids) {
        List<Integer> wanted = parseIntList(ids);
        List<Zone> list = new ArrayList<>();
        for (Zone z : d.zones) {
            if (wanted.contains(z.id)) list.add(z);
        }
        return list;
    }

    private static List<Integer> parseIntList(String s) {
        List<Integer> list = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(s == null ? "" : s);
        while (m.find()) list.add(Integer.parseInt(m.group()));
        return list;
    }

    /** Answers compare as sets of letters, so "CA" and "AC" agree; an empty answer is wrong. */
    private static boolean sameAnswer(String given, String key) {
        if (given == null || key == null) return false;
        char[] a = given.toUpperCase().replaceAll("[^A-Z]", "").toCharArray();
        char[] b = key.toUpperCase().replaceAll("[^A-Z]", "").toCharArray();
        Arrays.sort(a);
        Arrays.sort(b);
        return a.length > 0 && Arrays.equals(a, b);
    }

    private static String attendanceText(int result) {
        return result == 1 ? "出勤" : result == 2 ? "迟到" : "缺勤";
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static Comparator<Map<String, Object>> byDesc(final String key) {
        return new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return String.valueOf(b.get(key)).compareTo(String.valueOf(a.get(key)));
            }
        };
    }

    private static String now() {
        return fmt(new Date());
    }

    private static String fmt(Date date) {
        return new SimpleDateFormat(Seed.DATE_TIME).format(date);
    }

    private static String fmtT(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    private static double round2(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A score as text: "85", "85.5". */
    static String num(double v) {
        BigDecimal b = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return (b.scale() < 0 ? b.setScale(0) : b).toPlainString();
    }
}
