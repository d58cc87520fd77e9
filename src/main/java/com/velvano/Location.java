package com.velvano;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's location as the server names it.
 */
public class Location implements Parcelable {
	protected String name;

	public Location() {}

	public Location(Parcel in) {
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		public Location createFromParcel(Parcel source) {
			return new Location(source);
		}

		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}
