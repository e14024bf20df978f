package com.cynovik.sdk.core.exception;

/**
 * An invitation, game or voucher code the server did not accept.
 */
public final class InvalidInvitationCodeException extends Exception {
	private static final long serialVersionUID = 4378266301877302135L;

	public InvalidInvitationCodeException(final String code) {
		super("Invalid code: " + code);
	}
}
