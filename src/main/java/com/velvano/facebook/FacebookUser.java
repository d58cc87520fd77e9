package com.velvano.facebook;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The Graph "me" object, read by a Gson with the date format MM/dd/yyyy (birthday). Graph sends
 * the id as a quoted number, which Gson reads into the Long.
 */
public class FacebookUser {
	private Long id;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	@SerializedName("username")
	private String userName;
	private String email;
	private String gender;
	private Date birthday;
	/**
	 * Not in the Graph object, so it is null here.
	 */
	private String facebookAccessToken;

	public Long getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public String getFacebookAccessToken() {
		return facebookAccessToken;
	}
}
