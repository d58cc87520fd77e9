package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

/**
 * A request to connect; user is the other party.
 */
public class ConnectionRequest extends BaseEntity {
	protected User user;

	public ConnectionRequest() {}

	public ConnectionRequest(Parcel in) {
		super(in);
		user = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(user, flags);
	}

	public User getUser() {
		return user;
	}

	public static final Parcelable.Creator<ConnectionRequest> CREATOR = new Parcelable.Creator<ConnectionRequest>() {
		public ConnectionRequest createFromParcel(Parcel source) {
			return new ConnectionRequest(source);
		}

		public ConnectionRequest[] newArray(int size) {
			return new ConnectionRequest[size];
		}
	};
}
