package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

/**
 * A subscriber following a user.
 */
public class Subscription extends BaseEntity {
	/**
	 * The user subscribed to.
	 */
	protected User user;
	protected User subscriber;

	public Subscription() {}

	public Subscription(Parcel in) {
		super(in);
		user = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		subscriber = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(user, flags);
		dest.writeParcelable(subscriber, flags);
	}

	public User getUser() {
		return user;
	}

	public User getSubscriber() {
		return subscriber;
	}

	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		public Subscription createFromParcel(Parcel source) {
			return new Subscription(source);
		}

		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};
}
