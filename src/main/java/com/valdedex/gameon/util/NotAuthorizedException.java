/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package com.valdedex.gameon.util;

public class NotAuthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException() {
	}

	public NotAuthorizedException(String message) {
		super(message);
	}

}
