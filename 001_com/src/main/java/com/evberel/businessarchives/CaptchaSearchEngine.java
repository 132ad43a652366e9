/*
 * Implemented by sources that fetch a captcha image as a CaptchaEntity.
 */
package com.evberel.businessarchives;

import com.evberel.bean.CaptchaEntity;

public interface CaptchaSearchEngine {

	public CaptchaEntity downloadImage();
}
