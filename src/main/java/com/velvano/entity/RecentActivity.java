package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;
import com.velvano.notifications.TapVoxNotificationType;

/**
 * One item of the activity list: who (actor) did what (notificationType, sent as the constant's
 * name), and the world message it concerns, if any.
 */
public class RecentActivity extends BaseEntity {
	protected User actor;
	protected TapVoxNotificationType notificationType;
	protected WorldMessage messageTarget;

	public RecentActivity() {}

	public RecentActivity(Parcel in) {
		super(in);
		actor = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		// The type is not Parcelable; it travels as its code, or null.
		Integer type = (Integer) in.readValue(null);
		if (type != null) {
			notificationType = TapVoxNotificationType.fromOrdinal(type);
		}
		messageTarget = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(actor, flags);
		dest.writeValue(notificationType != null ? notificationType.getNotificationTypeValue() : null);
		dest.writeParcelable(messageTarget, flags);
	}

	public User getActor() {
		return actor;
	}

	public TapVoxNotificationType getNotificationType() {
		return notificationType;
	}

	public WorldMessage getMessageTarget() {
		return messageTarget;
	}

	public static final Parcelable.Creator<RecentActivity> CREATOR = new Parcelable.Creator<RecentActivity>() {
		public RecentActivity createFromParcel(Parcel source) {
			return new RecentActivity(source);
		}

		public RecentActivity[] newArray(int size) {
			return new RecentActivity[size];
		}
	};
}
