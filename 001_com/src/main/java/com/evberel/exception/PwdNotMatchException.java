/*
 * Checked exception with no fields beyond its serial id, thrown without a message.
 */
package com.evberel.exception;

/**
 * 密码不匹配
 *
 */
public class PwdNotMatchException extends Exception {

	private static final long serialVersionUID = -8938898541480819845L;
}
