/*
 * Checked exception whose only state is the message handed to its single constructor.
 */
package com.evberel.exception;

/**
 * 
 * 短信服务异常
 *
 */
public class SMSException extends Exception {


	private static final long serialVersionUID = -2725401819062665738L;

	public SMSException(String message) {

		super(message);
	}

}
