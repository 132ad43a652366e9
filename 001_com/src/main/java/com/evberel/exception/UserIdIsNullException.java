/*
 * Checked exception with no message or extra state; callers signal by its type alone.
 */
package com.evberel.exception;

public class UserIdIsNullException extends Exception {

	private static final long serialVersionUID = 1618994548840790358L;
}
