/*
 * Shortens full company names. getShortName cuts at the first 公司, strips a place name found in the
 * province data, then strips the configured skip words. The single instance loads the province
 * list and the underscore-separated skip words once in its constructor and reuses them for every
 * call.
 */
package com.evberel.manager;

import com.evberel.bean.Province;
import com.evberel.config.ProvinceReader;

import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class CompanyNameManager {

	private static CompanyNameManager manager=null;
	
	private final static String COMPANY_NAME="公司";
	
	private final static String COMPANY_CITY="市";
	
	private List<Province> provinces=null;
	
	/**
	 * Stays null when the properties file cannot be loaded or has no non-blank word value, and
	 * getShortName then leaves out the skip-word step.
	 */
	private String[] skipWords=null;
	
	private CompanyNameManager(){
		ProvinceReader  provinceReader=ProvinceReader.getInstance();
		provinces=provinceReader.read();
		readSkipWord();
	}
	
	private void readSkipWord(){
		try {
			Configuration config = new PropertiesConfiguration("companyNameSkipWord.properties");
			String words=config.getString("word");
			if(words!=null&&words.trim().length()>0){
				skipWords=words.split("_");
			}		
		} catch (ConfigurationException e1) {
			e1.printStackTrace();
		}
	}
	
	public static CompanyNameManager getInstance(){
		if(manager==null){
			manager= new CompanyNameManager();
		}
		return manager;
	}
	
	/**
	 * 
	 * 公司简称算法如下：1）去掉“公司”及其后面的内容；2）去掉省份名称，没有省份时去掉城市名称（不含“市”）；3）去掉配置的跳过词
	 * 
	 * 
	 * @param fullName
	 * @return
	 */
	public  String getShortName(String fullName){
		if(fullName==null||fullName.trim().length()==0){
			return fullName;
		}
		int idx=fullName.indexOf(COMPANY_NAME);		
		// An index of -1 (no 公司) or 0 (the name starts with it) returns the input unchanged.
		if(idx<=0){
			return fullName;
		}
		String shortName=fullName.substring(0, idx);
		
		// A province name match removes that name and ends the scan. Otherwise the first matching
		// city of that province, with 市 dropped, is removed and the scan goes on to the next
		// province. For example, if a province lists 广州市, then 广州示范化工有限 becomes 示范化工有限.
		for(Province province:provinces){
			idx = shortName.indexOf(province.name);
			if(idx>=0){
				shortName=shortName.replace(province.name, "");
				break;
			}
			else{
				if(province.citys==null){
					continue;
				}
				for(String city:province.citys){
					city=city.replace(COMPANY_CITY, "");
					idx=shortName.indexOf(city);
					if(idx>=0){
						shortName=shortName.replace(city, ""); 
						break;	
					}
				}				
			}		
		}
		
		if(skipWords!=null){
			for(String word:skipWords){
				// Splitting on "_" can leave empty pieces, such as from "a__b"; these are skipped
				// here.
				if(word.trim().length()==0){
					continue;
				}
				idx=shortName.indexOf(word);
				if(idx>=0){
					// replace removes every occurrence of the word, not just the first.
					shortName=shortName.replace(word, "");
				}
			}
		}
		return shortName;
	}
	
	
	public static void main(String[] args){
		CompanyNameManager manager=CompanyNameManager.getInstance();
		String name=manager.getShortName("广州示范化工有限公司");
		System.out.println(name);
		name=manager.getShortName("广州示范化工股份有限公司");
		System.out.println(name);
		name=manager.getShortName("广州示范化工股份有限公司营业部");
		System.out.println(name);
		name=manager.getShortName("广州示范化工股份有限公司（试剂销售部）");
		System.out.println(name);
		name=manager.getShortName("广州示范化工股份有限公司-市场开发不");
		System.out.println(name);
	}
	
	
}
