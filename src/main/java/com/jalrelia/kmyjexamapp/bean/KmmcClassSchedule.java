package com.jalrelia.kmyjexamapp.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, so every field type must stay serializable. Date and String[] both are.
 */
public class KmmcClassSchedule implements Serializable{
	public int courseId;	//课程ID
	public String beginDate;	//上课开始日期
	public String beginTime; //分段课程开始时间
	public int week;	//星期几
	public int section;   //分段课程节数
	public int weeks;	//上课周次
	public String term;	//上课学期
	public int years;	//上课学年
	public int campus;   //校区
	public String[] classList;	//上课班级，可存多个班级
	public String teacherName;	//授课老师姓名
	public int teacherId;   //授课教师Id
	public Date updateTime;	//更新时间
	public int updator;	//更新人的ID
	public boolean geofenceState;   //地理栅栏开关状态 ，true:开 false:关
	public boolean beaconState;  //蓝牙开关状态 ，true:开 false:关
	public String geofenceSet;	//地理栅栏设置

	/**
	 * Only teacherId is set here. Every other field keeps its Java default (0, false or null)
	 * until assigned.
	 */
	public KmmcClassSchedule(int teacherId) {
		this.teacherId = teacherId;
	}
}
