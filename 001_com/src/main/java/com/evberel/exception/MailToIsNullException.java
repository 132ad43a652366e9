/*
 * Checked exception with an explicit no-argument constructor and no message.
 */
package com.evberel.exception;

/**
 * 邮件发送对象中邮件地址为空
 *
 */
public class MailToIsNullException extends Exception {
	private static final long serialVersionUID = 1L;

	public MailToIsNullException() {
	}
}
