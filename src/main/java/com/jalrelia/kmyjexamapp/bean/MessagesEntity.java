/*
 * Public-field message record; isClick starts false and visible starts true, and every other field
 * keeps its Java default until assigned.
 */
package com.jalrelia.kmyjexamapp.bean;

public class MessagesEntity {
    public String id;
    public String stamp;
    public String state;
    public String title;
    public String content;
    public int read;
    public String sendTime;
    public boolean isClick=false;
    public boolean visible=true;
}
