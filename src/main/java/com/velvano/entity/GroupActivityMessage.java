package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This entity represents messages that are generated
 * within a group when a new user is added or one is removed.
 */
public class GroupActivityMessage extends GroupMessage implements TextMessage {
	/**
	 * The TextMessage accessors alias this field.
	 */
	protected String activityMessage;

	public GroupActivityMessage() {}
	public GroupActivityMessage(Parcel source) {
		// The superclass fields come first in the parcel, then activityMessage, mirroring
		// writeToParcel.
		super(source);
		activityMessage = source.readString();
	}

	/**
	 * Returns the generated activity message.
	 */
	public String getActivityMessage() {
		return activityMessage;
	}

	public void setActivityMessage(String activityMessage) {
		this.activityMessage = activityMessage;
	}

	@Override
	public String getTextMessage() {
		return getActivityMessage();
	}

	@Override
	public void setTextMessage(String textMessage) {
		this.setActivityMessage(textMessage);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(activityMessage);
	}
	
	public static final Parcelable.Creator<GroupActivityMessage> CREATOR
    = new Parcelable.Creator<GroupActivityMessage>() {
		public GroupActivityMessage createFromParcel(Parcel in) {
			return new GroupActivityMessage(in);
		}

		public GroupActivityMessage[] newArray(int size) {
			return new GroupActivityMessage[size];
		}
	};
}
