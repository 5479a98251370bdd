/*
 * Serializable record of one upload item, with public fields and two string constants,
 * IDCARD_ONE_PIC and IDCARD_TWO_PIC.
 */
package com.jalrelia.kmyjexamapp.bean;

import java.io.Serializable;

public class UploadItemInfo implements Serializable {

	public static final String STUFF_IDCARD_ONE_PIC = "IDCARD_ONE_PIC";
	public static final String STUFF_IDCARD_TWO_PIC = "IDCARD_TWO_PIC";

	public String uuid;
	public String name;
	public String fileType;
	public String md5hash;
	public String stuff;
	public long size;

}
