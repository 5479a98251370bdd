/*
 * Holds shared constants. These are string keys for login and session values, and the integer
 * `what` codes that activities send to their Handlers. For example, TeacherEvaluationActivity uses
 * HTTP_ERROR, HTTP_FAILED, HTTP_SUCCESS, HTTP_LIST_FAILED and HTTP_LIST_SUCCESS. Every code value
 * in this class is different, so one handler can tell them apart.
 */
package com.jalrelia.kmyjexamapp.util;

public class DataUtil {

    /**
     * Key names for stored login state; readers and writers must use the same constants.
     */
    public static final String LOGIN_ACOUNT = "acount";
    public static final String LOGIN_PASSWORD = "password";
    public static final String IS_LOGIN_SUCCESS = "isLoginSuccess";
    public static final String AUTO_LOGIN = "auto_login";
    public static final String TOKEN = "session.token";

    //1、http请求错误参数
    public static final int HTTP_ERROR = 0;
    //2、http请求失败参数
    public static final int HTTP_FAILED = 1;
    //3、http请求成功参数
    public static final int HTTP_SUCCESS = 2;
    //4、http列表请求失败
    public static final int HTTP_LIST_FAILED = 3;
    //5、http列表请求成功
    public static final int HTTP_LIST_SUCCESS = 4;
    //6、http返回请求提示
    public static final int HTTP_ALERT = 5;
    //7、HttpToast回调
    public static final int HTTP_TOAST = 6;
    //8、http倒计时
    public static final int HTTP_TIMER = 7;
    //9、alert错误
    public static final int ALERT_ERROR = 8;
    //10、弹框消失
    public static final int ALERT_DISMIS = 9;
    //11、升级回调
    public static final int UPDATE_VERSION = 10;
    //99、下载试卷
    public static final int HTTP_PAPER_DOWNLOAD = 99;

    //900、获取学生信息成功
    public static final int STUDENT_INFO_GET_SUCCEED = 900;
    //901、获取学生信息失败
    public static final int STUDENT_INFO_GET_FAILED = 901;

    //991、登录邮箱未设置
    public static final int EMAIL_UNSET = 991;

    //992、请求管理员协助已提交
    public static final int REQUESTE_ADMIN_ASSIST_SENT = 992;
}
