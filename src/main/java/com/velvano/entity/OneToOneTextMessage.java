package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text message between two users. The JSON field is "text", the name the send request uses.
 */
public class OneToOneTextMessage extends OneToOneMessage implements TextMessage {
	protected String text;

	public OneToOneTextMessage() {}

	public OneToOneTextMessage(Parcel source) {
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

	public static final Parcelable.Creator<OneToOneTextMessage> CREATOR
    = new Parcelable.Creator<OneToOneTextMessage>() {
		public OneToOneTextMessage createFromParcel(Parcel in) {
			return new OneToOneTextMessage(in);
		}

		public OneToOneTextMessage[] newArray(int size) {
			return new OneToOneTextMessage[size];
		}
	};
}
