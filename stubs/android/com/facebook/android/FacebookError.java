package com.facebook.android;

/**
 * Stand-in of the old Facebook Android SDK's FacebookError (the SDK is not served): an error
 * reported by the Facebook service.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
