/*
 * A tag with a numeric id and a display name.
 */
package com.evberel.bean;

public class Tag {
	public int id = 0;
	public String name = "";
	
	public Tag() {
		
	}
}
