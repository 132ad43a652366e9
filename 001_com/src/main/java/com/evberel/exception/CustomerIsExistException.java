/*
 * Checked exception with no fields beyond its serial id, thrown without a message.
 */
package com.evberel.exception;

/**
 * 
 * 客户信息已经存在
 *
 */
public class CustomerIsExistException extends Exception {
	private static final long serialVersionUID = -4390731573707943698L;
}
