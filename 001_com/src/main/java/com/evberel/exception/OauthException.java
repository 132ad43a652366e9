/*
 * Checked exception whose only state is the message passed to its constructor.
 */
package com.evberel.exception;

public class OauthException extends Exception {

	private static final long serialVersionUID = 6107238359292716603L;

	public OauthException(String message) {
		super(message);
	}

}
