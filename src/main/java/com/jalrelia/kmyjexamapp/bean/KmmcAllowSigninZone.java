/*
 * Holds three public strings for one zone and has no behaviour.
 */
package com.jalrelia.kmyjexamapp.bean;

public class KmmcAllowSigninZone {
    public String zoneName;	//区域名称
    public String remark;	//备注
    public String lngLatSet;	//误差范围
}
