/*
 * Holds one downloaded captcha image with its creation time, cookies, code and extra string data.
 */
package com.evberel.bean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CaptchaEntity {
	
	public byte[] image;	
	public Date createDate;
	public Map<String, String> cookies;
	public String code;
	public Map<String, String> extInfo = new HashMap<String, String>();
	
}
