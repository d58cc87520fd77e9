package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

/**
 * The server's pairing of an uploaded address-book contact with the Hallo user it matched.
 */
public class AddressBookMatch implements Parcelable {
	protected Contact contact;
	protected User user;

	public AddressBookMatch() {}

	public AddressBookMatch(Parcel in) {
		contact = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		user = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
	}

	public Contact getContact() {
		return contact;
	}

	public User getUser() {
		return user;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(contact, flags);
		dest.writeParcelable(user, flags);
	}

	public static final Parcelable.Creator<AddressBookMatch> CREATOR = new Parcelable.Creator<AddressBookMatch>() {
		public AddressBookMatch createFromParcel(Parcel source) {
			return new AddressBookMatch(source);
		}

		public AddressBookMatch[] newArray(int size) {
			return new AddressBookMatch[size];
		}
	};
}
