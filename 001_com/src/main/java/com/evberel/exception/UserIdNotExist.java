/*
 * Checked exception with no message or extra state; callers signal by its type alone.
 */
package com.evberel.exception;

public class UserIdNotExist extends Exception {
	private static final long serialVersionUID = -1188478071087193244L;

}
