/*
 * Checked exception with no message or extra state; callers signal by its type alone.
 */
package com.evberel.exception;

public class ImportFileIsNull extends Exception {
	private static final long serialVersionUID = 6659225479425013004L;
}
