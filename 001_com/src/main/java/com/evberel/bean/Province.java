/*
 * Pairs a province name with its array of city names.
 */
package com.evberel.bean;

public class Province {
	public String name = "";
	public String[] citys = null;
	
	public Province() {
		
	}
	
}
