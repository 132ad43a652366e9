/*
 * Lazily created singleton holding the JDBC URL, user and password from dbsetting.properties.
 * init() drops the instance, so the next getInstance rereads the file.
 */
package com.evberel.config;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 数据库配置的动态设置类
 *
 */
public class MyDBSetting {
	private static String DB_SETTING = "dbsetting.properties";
	
	private static MyDBSetting config = null;
	
	public String dbJdbcUrl = null;
	public String user = null;
	public String pwd = null;
	
	//重置单例，下次获取时重新读取配置
	public static void init(){
		MyDBSetting.config = null;
	}
	
	private MyDBSetting(){
		try {
			Configuration config = new PropertiesConfiguration(DB_SETTING);
			this.dbJdbcUrl = config.getString("jdbcUrl");
			this.user = config.getString("user");
			this.pwd = config.getString("pwd");
		} catch (ConfigurationException e) {
			// A null dbJdbcUrl is the only sign that the file could not be loaded.
			this.dbJdbcUrl = null;
		}
	}
	
	/**
	 * 获取单例对象
	 * @return
	 */
	public static MyDBSetting getInstance(){
		if(MyDBSetting.config == null){
			MyDBSetting.config = new MyDBSetting();
		}
		return MyDBSetting.config;
	}
}
