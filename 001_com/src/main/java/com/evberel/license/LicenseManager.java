/*
 * Works out how many licenses are granted. getLicense() loads a key and a ciphertext from the
 * properties file that save() writes, and getLicense(key, ciphertext) decrypts the ciphertext and
 * parses the text as an integer. Read and decode failures are logged as warnings and answered with
 * MIN_LICENSE, which is 1.
 */
package com.evberel.license;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

/**
 * License管理类
 *
 */
public class LicenseManager {

	
	/**
	 * Shared by save and getLicense(), so both write and read the same file.
	 */
	private static String FILE_NAME = "qikebao.cert";
	
	private static String KEY_PRIVATEKEY = "key";
	
	private static String KEY_CIPHERTEXT = "ciphertext";
	
	private static int MIN_LICENSE = 1;
	
	private static Logger logger = Logger.getLogger(LicenseManager.class.getName());
	
	/**
	 * 
	 * 获取License数量，如果privateKey或ciphertext为空，返回免费版本 1个license
	 * 
	 * @param privateKey
	 * @param ciphertext
	 * @return
	 */
	public static int getLicense(String privateKey, String ciphertext) {
		
		if(privateKey == null || privateKey.trim().length() == 0) {
			return MIN_LICENSE;
		}
		if(ciphertext == null || ciphertext.trim().length() == 0) {
			return MIN_LICENSE;
		}
		return decode(privateKey, ciphertext);
	}
	
	public static void save(String privateKey, String ciphertext) {
		

		try {
			PropertiesConfiguration config = new PropertiesConfiguration(FILE_NAME);
			config.setProperty(KEY_PRIVATEKEY, privateKey);
			config.setProperty(KEY_CIPHERTEXT, ciphertext);
			config.save();
		} catch (ConfigurationException e) {
			// Failure is only logged, so callers cannot tell whether the file was written.
			logger.warn("save license prop file failed", e);
		}
	}
	
	/**
	 * 
	 * 如果没有配置文件获取不到配置，则返回免费版本 1个license
	 * 
	 * @return
	 */
	public static int getLicense() {
		
		try {
			Configuration config = new PropertiesConfiguration(FILE_NAME);
			
			String privateKey =  config.getString(KEY_PRIVATEKEY);
			String ciphertext =  config.getString(KEY_CIPHERTEXT);
			
			return getLicense(privateKey, ciphertext);
		} catch (ConfigurationException e) {
			logger.warn("read license prop file failed", e);
			return MIN_LICENSE;
		}
		
	}
	
	private static int decode(String privateKey, String ciphertext) {
		
		try {
			// The ciphertext goes through Coder.decryptBASE64 and then RSACoder.decrypt with the
			// key; any exception here yields MIN_LICENSE.
			byte[] decodedData = RSACoder.decrypt(Coder.decryptBASE64(ciphertext), privateKey);
			String	output = new String(decodedData);
			
			try {
				// parseInt does not trim, so decrypted text "5 " fails and falls through to
				// MIN_LICENSE, while "5" gives 5.
				return Integer.parseInt(output);
			} catch (NumberFormatException e) {
				logger.warn("NumberFormatException: " + output, e);
			}
		} catch (Exception e) {
			logger.warn("decrypt failed",e);
		} 
		
		return MIN_LICENSE;
	}
}
