package com.jalrelia.kmyjexamapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One exam question. questionType is 1 single, 2 multiple, 3 true/false; options is JSON text
 * with the keys A to E. id is what the server grades by: nothing reads it here, but it travels
 * through Gson and through the parcel with every other field.
 */
public class ExamQuesInfo implements Parcelable {
    private int id;
    private int questionType;
    private String description;
    private String options;
    private String answer;

    protected ExamQuesInfo(Parcel in) {
        id = in.readInt();
        questionType = in.readInt();
        description = in.readString();
        options = in.readString();
        answer = in.readString();
    }

    public static final Creator<ExamQuesInfo> CREATOR = new Creator<ExamQuesInfo>() {
        @Override
        public ExamQuesInfo createFromParcel(Parcel in) {
            return new ExamQuesInfo(in);
        }

        @Override
        public ExamQuesInfo[] newArray(int size) {
            return new ExamQuesInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(questionType);
        dest.writeString(description);
        dest.writeString(options);
        dest.writeString(answer);
    }

    public int getQuestionType() {
        return questionType;
    }

    public String getDescription() {
        return description;
    }

    public String getOptions() {
        return options;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
