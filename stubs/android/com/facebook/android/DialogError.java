package com.facebook.android;

/**
 * Stand-in of the old Facebook Android SDK's DialogError (the SDK is not served): the sign-in
 * dialog's page could not be loaded.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, Throwable cause) {
		super(message, cause);
	}
}
