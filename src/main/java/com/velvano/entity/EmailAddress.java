package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An email address; the JSON is {"address": "..."}.
 */
public class EmailAddress extends BaseEntity {
	private String address;

	public EmailAddress() {}

	/**
	 * The address may be null (a Facebook account need not give one).
	 */
	public EmailAddress(String address) {
		this.address = address;
	}

	protected EmailAddress(Parcel in) {
		super(in);
		address = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(address);
	}

	public String getAddress() {
		return address;
	}

	public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
		@Override
		public EmailAddress createFromParcel(Parcel source) {
			return new EmailAddress(source);
		}

		@Override
		public EmailAddress[] newArray(int size) {
			return new EmailAddress[size];
		}
	};
}
