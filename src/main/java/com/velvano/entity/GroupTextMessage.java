package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text message in a group. The JSON field is "text", the name the send request uses.
 */
public class GroupTextMessage extends GroupMessage implements TextMessage {
	protected String text;

	public GroupTextMessage() {}

	public GroupTextMessage(Parcel source) {
		// The superclass state comes first, then the text, mirroring writeToParcel.
		super(source);
		text = source.readString();
	}

	@Override
	public String getTextMessage() {
		return text;
	}

	@Override
	public void setTextMessage(String textMessage) {
		this.text = textMessage;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(text);
	}

	public static final Parcelable.Creator<GroupTextMessage> CREATOR
    = new Parcelable.Creator<GroupTextMessage>() {
		public GroupTextMessage createFromParcel(Parcel in) {
			return new GroupTextMessage(in);
		}

		public GroupTextMessage[] newArray(int size) {
			return new GroupTextMessage[size];
		}
	};
}
