/*
 * Holds a notice's title, time and content, and can be written to and rebuilt from a Parcel.
 */
package com.jalrelia.kmyjexamapp.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable because the notice list travels as a parcelable list extra. noticeTime starts with
 * "yyyy-MM-dd".
 */
public class NoticeInfo implements Parcelable {
    private String title;
    private String noticeTime;
    private String content;

    /**
     * Reads in the same order writeToParcel writes: title, noticeTime, content. Changing one order
     * without the other would swap fields on arrival.
     */
    protected NoticeInfo(Parcel in) {
        title = in.readString();
        noticeTime = in.readString();
        content = in.readString();
    }

    /**
     * Parcel readers need this static CREATOR to rebuild single notices and arrays of them.
     */
    public static final Creator<NoticeInfo> CREATOR = new Creator<NoticeInfo>() {
        @Override
        public NoticeInfo createFromParcel(Parcel in) {
            return new NoticeInfo(in);
        }

        @Override
        public NoticeInfo[] newArray(int size) {
            return new NoticeInfo[size];
        }
    };

    /**
     * No file descriptors are written, so the flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(noticeTime);
        dest.writeString(content);
    }

    public String getTitle() {
        return title;
    }

    public String getNoticeTime() {
        return noticeTime;
    }

    public String getContent() {
        return content;
    }
}
