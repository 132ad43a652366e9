/*
 * Singleton that loads city.properties once, turning each key into a province and its value, split
 * on underscores, into that province's cities. It then answers address lookups by substring
 * matching against the loaded list.
 */
package com.evberel.config;

import com.evberel.bean.Province;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * 省份的读取者
 * 
 */
public class ProvinceReader {
	private static ProvinceReader reader = null;
	private List<Province> provinces = new ArrayList<Province>();
	
	private ProvinceReader(){
		try {
			Configuration config = new PropertiesConfiguration("city.properties");
			@SuppressWarnings("unchecked")
			Iterator<String> it = config.getKeys();
			while(it.hasNext()){
				String key = it.next();
				// Blank keys are skipped, so no province gets an empty name.
				if(key == null || key.trim().length() <= 0){
					continue;
				}
				Province province = new Province();
				province.name = key;
				String value = config.getString(key);
				if(value != null && value.trim().length() > 0){
					// A value "A_B" gives the cities {"A","B"}. A blank value leaves citys
					// unassigned, so that province can match only by name.
					province.citys = value.split("_");
				}
				provinces.add(province);
			}
		} catch (ConfigurationException e) {
			// On a load failure the list stays empty, and getProvinceInfo then returns null for
			// every address.
			e.printStackTrace();
		}
	} 
	
	/**
	 * 获取单例对象
	 * @return
	 */
	public static ProvinceReader getInstance(){
		if(reader == null){
			reader = new ProvinceReader();
		}
		return reader;
	}
	
	/**
	 * 读取省份和城市信息
	 * @return
	 */
	public List<Province> read(){
		// The internal list itself is returned, so changes made by a caller affect later lookups.
		return provinces;
	}
	
	/**
	 * 从一个地址中提取省份和城市
	 * @param address 地址字符串
	 * @return
	 */
	public String[] getProvinceInfo(String address){
		if(address == null || address.trim().length() == 0){
			return null;
		}
		if(provinces.size() == 0){
			return null;
		}
		
		// The first province, in key order, whose name occurs in the address wins, and the first
		// of its cities that also occurs fills info[1]. If no city occurs, info[1] stays null; if
		// no province occurs, the method returns null.
		String[] info = new String[2];
		for(Province province : provinces){
			if(address.contains(province.name)){
				info[0] = province.name;
				
				if(province.citys == null || province.citys.length <= 0){
					return info;
				}
				for(String city : province.citys){
					if(address.contains(city)){
						info[1] = city;
						break;
					}
				}
				return info;
			}
		}
		return null;
	}
	
	/**
	 * Prints each loaded province name, one per line.
	 */
	public static void main(String [ ] args) 
	{
		ProvinceReader reader = ProvinceReader.getInstance();
		List<Province> provinces = reader.read();
		for(Province province : provinces){
			System.out.println(province.name);
		}
	}
}
