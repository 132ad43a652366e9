/*
 * Holds one contact entry of a customer: a numeric type and up to four text values.
 */
package com.evberel.bean;

/**
 * 客户的扩展信息（电话、邮件、IM、网址、微博、地址、自定义字段），对应T_Customer_Ext_Info
 */
public class CustomerExtInfo {
	// 添加时没有id，修改时有id
	public int id = 0;
	public int type = 0;
	public String info1 = null;
	public String info2 = null;
	public String info3 = null;
	public String info4 = null;
}
