package com.cynovik.sdk.core.exception;

/**
 * A server answer outside 2xx, or a status code reported in the answer's body.
 */
public final class InvalidResponseCodeException extends Exception {
	private static final long serialVersionUID = -2906154788419062529L;
	private final int mCode;

	public InvalidResponseCodeException(final int code) {
		super("Invalid response code: " + code);
		mCode = code;
	}

	public int code() {
		return mCode;
	}
}
