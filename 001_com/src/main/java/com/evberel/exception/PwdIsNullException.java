/*
 * Checked exception with no fields beyond its serial id, thrown without a message.
 */
package com.evberel.exception;

/**
 * 密码为空异常
 *
 */
public class PwdIsNullException extends Exception {

	private static final long serialVersionUID = 2524555226720807990L;

}
