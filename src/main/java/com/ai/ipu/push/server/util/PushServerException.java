/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.ai.ipu.push.server.util;

public class PushServerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PushServerException(String message) {
		super(message);
	}
}
