/*
 * Checked exception with no fields beyond its serial id, thrown without a message.
 */
package com.evberel.exception;

/**
 * 
 * 查找的对象没有找到
 *
 */
public class NotFoundException extends Exception {
	private static final long serialVersionUID = -8611499088352467122L;
}
