/*
 * Checked exception exposing an error code and a description through getters, built by a
 * package-private constructor that takes a JSON string.
 */
package com.velvano.android.client;

public class HalloServerApplicationException extends Exception {

	private static final long serialVersionUID = -427035983840748938L;
	
	private String errorCode, description;
	
	HalloServerApplicationException(String jsonString)
	{
		
	}
	
	public String getErrorCode()
	{
		return errorCode;
	}
	
	public String getDescription()
	{
		return description;
	}
}
