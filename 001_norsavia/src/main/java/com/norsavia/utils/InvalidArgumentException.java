/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.norsavia.utils;

public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}
