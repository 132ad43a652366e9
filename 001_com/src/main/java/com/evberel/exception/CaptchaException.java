/*
 * Checked exception with no message or extra state; callers signal by its type alone.
 */
package com.evberel.exception;

public class CaptchaException extends Exception {
	private static final long serialVersionUID = 6640185692879794677L;
    
}
