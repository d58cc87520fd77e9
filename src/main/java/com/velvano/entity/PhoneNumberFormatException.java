package com.velvano.entity;

/**
 * Thrown by PhoneNumber for text that is not a phone number. Unchecked, like
 * NumberFormatException.
 */
public class PhoneNumberFormatException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public PhoneNumberFormatException(String message) {
		super(message);
	}
}
