/*
 * Parses seed.json with Gson into these nested classes, then fills the derived time fields from
 * minute or day offsets against one clock reading taken after parsing, so every derived time
 * shares the same now. Exam start and end, grade submitTime, year and term, and schedule beginDate
 * are set for every entry, replacing any value read from the file. Exam record enter and submit
 * times are set only when their offset is present. schoolYear and term supply each grade's year
 * and term, with the year starting in August and the term switching in February and August.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data: seed.json read into these classes, then kept and changed in memory.
 * Times of exams, exam records and grades are stored in the seed as offsets in minutes from the
 * moment of loading, so the exams are open, upcoming or over whatever day the server runs.
 */
class Seed {
    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    Settings settings;
    List<Teacher> teachers = new ArrayList<>();
    List<Student> students = new ArrayList<>();
    List<Course> courses = new ArrayList<>();
    List<Chapter> chapters = new ArrayList<>();
    List<KnowledgeQuestion> knowledgeQuestions = new ArrayList<>();
    List<Attempt> attempts = new ArrayList<>();
    List<Notice> notices = new ArrayList<>();
    List<News> news = new ArrayList<>();
    List<SiteMessage> messages = new ArrayList<>();
    List<ExamQuestion> examQuestions = new ArrayList<>();
    List<Exam> exams = new ArrayList<>();
    List<ExamRecord> examRecords = new ArrayList<>();
    List<Grade> grades = new ArrayList<>();
    List<EvaluationQuestion> evaluationQuestions = new ArrayList<>();
    List<Evaluation> evaluations = new ArrayList<>();
    List<Attendance> attendance = new ArrayList<>();
    List<Schedule> schedules = new ArrayList<>();
    List<Zone> zones = new ArrayList<>();
    List<ResetRequest> resetRequests = new ArrayList<>();

    static class Settings {
        int greenTime;
        int allowReenterExamRoomCount;
        int showWarningInSeconds;
        int allowBackgroundCount;
        boolean paperGenerating;
        int maxPreviewAttempts;
        int maxExerciseTimes;
        int sessionMinutes;
        int passcodeMinutes;
        String beaconUuid;
        String latestVersion;
        String apkFile;
        String adminEmail;
        List<String> examRules = new ArrayList<>();
    }

    static class Teacher {
        int id;
        String name;
    }

    static class Student {
        String studentNo;
        String name;
        String password;
        String email;
        String className;
        List<Integer> courses = new ArrayList<>();
        boolean certificationPassed;
        String selfShot;
        String deviceToken;
        String passcode;
        String passcodeEmail;
        long passcodeTime;
    }

    static class Rules {
        double attendanceRate, previewRate, totalExerciseRate, practiceRate, finalExamRate;
        int attendanceFlag, previewFlag, exerciseFlag, practiceFlag;
        int absenceThreshold;
        double absenceDemerit, previewThreshold, exerciseThreshold, practiceThreshold;
    }

    static class Course {
        int id;
        String name;
        boolean courseIsOpen;
        float score;
        int period;
        int examScore;
        int teacherId;
        Rules rules;
    }

    static class Preview {
        int id;
        String content;
    }

    static class Material {
        String name;
        String path;
        String type;
    }

    static class Chapter {
        int id;
        int courseId;
        String chapter;
        String knowledge;
        double weight;
        Preview preview;
        List<Material> materials = new ArrayList<>();
    }

    /** A preview (subjectClass 1) or after-class exercise (subjectClass 2) question. */
    static class KnowledgeQuestion {
        int id;
        int chapterId;
        int subjectClass;
        int type;
        double points;
        String answer;
        String description;
        JsonObject options;
    }

    static class Attempt {
        int id;
        String studentNo;
        int chapterId;
        int subjectClass;
        double score;
        double total;
        String time;
        Map<String, String> answers = new LinkedHashMap<>();
        List<String> wrong = new ArrayList<>();
    }

    static class Notice {
        int id;
        String title;
        String noticeTime;
        String content;
    }

    static class News {
        int id;
        int source;
        String title;
        String releaseTime;
        String news;
    }

    static class SiteMessage {
        int id;
        String studentNo;
        String title;
        String content;
        String state;
        int read;
        String sendTime;
    }

    static class ExamQuestion {
        int id;
        int questionType;
        double points;
        String key;
        String description;
        JsonObject options;
    }

    static class Exam {
        int id;
        int examRoomId;
        int courseId;
        int examType;
        String room;
        int startOffset;
        int windowMinutes;
        int examTime;
        int needBeacon;
        int monitorTeacherId;
        boolean needEvaluation;
        List<Integer> paper = new ArrayList<>();
        int if_ended;
        Date start;
        Date end;
    }

    /** One student's entries, submission and practice count for one exam. */
    static class ExamRecord {
        String studentNo;
        int examId;
        Integer enterOffset;
        Integer submitOffset;
        String enterTime;
        int enterCount;
        String submitTime;
        Double score;
        int answeredTimes;
        int enterBackgroundCount;
    }

    static class Grade {
        int id;
        String studentNo;
        int examId;
        int year;
        String term;
        double paperScore;
        double paperTotal;
        double attendanceScore, previewScore, exerciseScore, practiceScore;
        int submitOffset;
        String submitTime;
        boolean needEvaluation;
        boolean evaluated;
    }

    static class EvaluationQuestion {
        int id;
        String question;
    }

    static class Evaluation {
        String studentNo;
        int examId;
        int teacherId;
        List<String> subjectNo;
        List<String> score;
        String time;
    }

    static class Attendance {
        int id;
        String studentNo;
        int courseId;
        int scheduleId;
        int teacherId;
        int week;
        int lesson;
        String beginTime;
        String signTime;
        /** 1 present, 2 late, 0 absent. */
        int attendanceResult;
        int resignFlag;
    }

    static class Schedule {
        int id;
        String token;
        int teacherId;
        int courseId;
        int beginDayOffset;
        String beginDate;
        String beginTime;
        int week;
        int section;
        int weeks;
        int campus;
        List<String> classList = new ArrayList<>();
        boolean geofenceState;
        boolean beaconState;
        String geofenceSet;
    }

    static class LngLat {
        double lng;
        double lat;
    }

    static class Zone {
        int id;
        String zoneName;
        String remark;
        List<LngLat> lngLatSet = new ArrayList<>();
    }

    static class ResetRequest {
        String studentNo;
        String email;
        String deviceToken;
        String time;
    }

    /** The school year a date falls in: from August on, the year's; before, the year before's. */
    static int schoolYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) >= Calendar.AUGUST ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
    }

    /** The term a date falls in: 上 from August to January, 下 from February to July. */
    static String term(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int m = c.get(Calendar.MONTH);
        return m >= Calendar.FEBRUARY && m < Calendar.AUGUST ? "下" : "上";
    }

    /** Reads a fresh copy of seed.json and turns the stored offsets into times around now. */
    static Seed load(File file) throws Exception {
        Seed seed;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat(DATE_TIME);
        for (Exam e : seed.exams) {
            e.start = new Date(now + e.startOffset * 60000L);
            e.end = new Date(e.start.getTime() + e.windowMinutes * 60000L);
        }
        for (ExamRecord r : seed.examRecords) {
            if (r.enterOffset != null) r.enterTime = f.format(new Date(now + r.enterOffset * 60000L));
            if (r.submitOffset != null) r.submitTime = f.format(new Date(now + r.submitOffset * 60000L));
        }
        for (Grade g : seed.grades) {
            Date submitted = new Date(now + g.submitOffset * 60000L);
            g.submitTime = f.format(submitted);
            g.year = schoolYear(submitted);
            g.term = term(submitted);
        }
        for (Schedule s : seed.schedules) {
            s.beginDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now + s.beginDayOffset * 86400000L));
        }
        return seed;
    }
}
