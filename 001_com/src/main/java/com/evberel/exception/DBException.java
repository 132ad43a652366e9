/*
 * Checked exception with no message or extra state; callers signal by its type alone.
 */
package com.evberel.exception;

public class DBException extends Exception {


	private static final long serialVersionUID = 8852380533495231198L;

}
