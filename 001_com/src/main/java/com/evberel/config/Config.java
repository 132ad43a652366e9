/*
 * Reads config.xml once through Apache Commons XMLConfiguration into public fields: database
 * settings, plain init strings, comma-separated init lists split into arrays, and c3p0 pool
 * numbers that have defaults. getInstance creates the single instance on its first call, and
 * callers then read the fields directly.
 */
package com.evberel.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

/**
 * 配置文件类
 *
 */
public class Config {
	private static Logger logger = Logger.getLogger(Config.class.getName());
	private static String CONFIG_FILE = "config.xml";
	
	/**
	 * This stays null until a constructor call succeeds.
	 */
	private static Config config = null;
	
	//数据库配置
	public String dbDriverClass = null;
	public String dbJdbcUrl = null;
	public String user = null;
	public String pwd = null;
	
	public Map<String, String> industryMap = new HashMap<String, String>();// 行业的静态数据
	public Map<String, String> phaseMap = new HashMap<String, String>();// 客户生命周期的静态数据
	public Map<String, String> statusMap = new HashMap<String, String>();// 客户状态的静态数据
	public Map<String, String> sexMap = new HashMap<String, String>();// 客户性别的静态数据
	public Map<String, String> importanceMap = new HashMap<String, String>();// 重要性的静态数据

	public String tableIdx = "";
	public String taskCategory = "";
	public String companyCustomerField = "";
	public String peopleCustomerField = "";
	public String customerCategory = "";
	public String[] phoneType = null;
	public String[] emailType = null;
	public String[] imType = null;
	public String[] weiboType = null;
	public String[] websiteType = null;
	public String[] addressType = null;
	public String[] noteDefaultWord = null;
	
	// c3p0连接池的配置
	public int initialpoolsize = 10;// 默认连接池最初的大小
	public int minpoolsize = 5;// 默认连接池中最少连接的数量
	public int maxpoolsize = 20;// 默认连接池中拥有的最大连接数
	public int maxstatements = 150;// 默认连接池的缓存的大小
	public int maxidletime = 60;// 默认连接池中的连接的最大idle的时间（单位为秒）
	
	/**
	 * If loading fails, an IllegalStateException says so. If the file loads but an init.* list key
	 * is missing, getString returns null and split throws a NullPointerException, which is not
	 * caught here.
	 */
	private Config(){
		try {
			XMLConfiguration xmlConfig = new XMLConfiguration(CONFIG_FILE);
			//数据库配置
			this.dbDriverClass = xmlConfig.getString("DB.driverClass");
			this.dbJdbcUrl = xmlConfig.getString("DB.jdbcUrl");
			this.user = xmlConfig.getString("DB.user");
			this.pwd = xmlConfig.getString("DB.pwd");
			this.tableIdx = xmlConfig.getString("DB.tableIdx");
			
			//系统配置
			this.taskCategory = xmlConfig.getString("init.taskCategory");
			this.companyCustomerField = xmlConfig.getString("init.customerField.company");
			this.peopleCustomerField = xmlConfig.getString("init.customerField.people");
			this.customerCategory= xmlConfig.getString("init.customerCategory");
			// split drops trailing empty strings, so "home,work,," becomes ["home","work"].
			this.phoneType = xmlConfig.getString("init.phoneType").split(",");
			this.emailType = xmlConfig.getString("init.emailType").split(",");
			this.imType = xmlConfig.getString("init.imType").split(",");
			this.weiboType = xmlConfig.getString("init.weiboType").split(",");
			this.websiteType = xmlConfig.getString("init.websiteType").split(",");
			this.addressType = xmlConfig.getString("init.addressType").split(",");
			this.noteDefaultWord = xmlConfig.getString("init.noteDefaultWord").split(",");
			
			//连接池配置
			this.initialpoolsize = xmlConfig.getInt("c3p0.initialpoolsize", 10);
			this.minpoolsize = xmlConfig.getInt("c3p0.minpoolsize", 5);
			this.maxpoolsize = xmlConfig.getInt("c3p0.maxpoolsize", 20);
			this.maxstatements = xmlConfig.getInt("c3p0.maxstatements", 150);
			this.maxidletime = xmlConfig.getInt("c3p0.maxidletime", 60);
		} catch (ConfigurationException e) {
			logger.warn("load config file failed", e);
			// Wrapping the error in an unchecked exception keeps getInstance free of a throws
			// clause. config stays null, so the next getInstance call tries the load again.
			throw new IllegalStateException("load config file failed", e);
		}
	}
	
	/**
	 * 获取单例对象
	 * @return
	 */
	public static Config getInstance(){
		// Only the first successful call builds the object, and every later call returns that same
		// instance.
		if(Config.config == null){
			Config.config = new Config();
		}
		return Config.config;
	}
}
