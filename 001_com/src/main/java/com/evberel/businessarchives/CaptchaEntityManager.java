/*
 * Keeps one cached captcha per region code and downloads a fresh one through the matching
 * CaptchaSearchEngine when asked to, when none is cached, or when the cached one is too old. A
 * single lazily created instance holds the cache map.
 */
package com.evberel.businessarchives;

import com.evberel.bean.CaptchaEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CaptchaEntityManager {
	
	private static CaptchaEntityManager captchaEntityManager = null;
	private Map<String, CaptchaEntity> entitys = new HashMap<String, CaptchaEntity>();
	
	private CaptchaEntityManager() {
		
	}
	
	public static CaptchaEntityManager getInstance() {
		if (captchaEntityManager == null) {
			captchaEntityManager = new CaptchaEntityManager();
		}
		return captchaEntityManager;
	}
	
	public static final String GUANGZHOU = "gz";
	public static final String SHENZHENG = "sz";
	
	
	/**
	 * Only "gz" and "sz" are recognised, and any other type returns null before anything is
	 * downloaded.
	 */
	public CaptchaEntity get(String type, boolean reget) {
		if (type == null || type.trim().length() == 0) {
			return null;
		}
		
		CaptchaSearchEngine c = null;
		if ("gz".equals(type)) {
			c  = new GuangzhouSearchEngine();
		}
		if ("sz".equals(type)) {
			c  = new ShenzhenSearchEngine();
		}	
		if (c == null) {
			return null;
		}
		
		if (reget) {
			CaptchaEntity ce = c.downloadImage();
			entitys.put(type, ce);
			return ce;
		}
		
		CaptchaEntity entity = entitys.get(type);
		if (entity == null) {
			entity = c.downloadImage();
			if (entity != null) {
				entitys.put(type, entity);
				return entity;
			}
		}
		
		if (entity == null) {
			return null;
		}
				
		// cached captcha older than 60 seconds is downloaded again
		Date now = new Date();
		Date createDate = entity.createDate;
		// The age is in whole seconds, so 61000 ms gives 61 and triggers a new download, while
		// 60999 ms gives 60 and keeps the cached one.
		long t = (now.getTime() - createDate.getTime()) / 1000;
 		if (t > 60) {
 			entity = c.downloadImage();
 			entitys.put(type, entity);
			return entity;
 		}
		
		return entity;
	}
}
