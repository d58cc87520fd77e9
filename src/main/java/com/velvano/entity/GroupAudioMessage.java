/*
 * Group message carrying an audio duration and a listened-to flag. Both are appended after the
 * GroupMessage parcel data with writeValue, so nulls survive, and the Parcel constructor reads
 * them back in the same order.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupAudioMessage extends GroupMessage implements AudioMessage {
	protected Integer duration;
	/**
	 * Boxed Boolean, so an unset flag stays null, distinct from false, even through parceling.
	 */
	protected Boolean hasBeenListenedTo;

	public GroupAudioMessage() {}
	public GroupAudioMessage(Parcel in) {
		super(in);
		// Must follow super(in) and match the write order in writeToParcel: duration first, then
		// the listened flag.
		duration = (Integer)in.readValue(null);
		hasBeenListenedTo = (Boolean)in.readValue(null);
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeValue(duration);
		dest.writeValue(hasBeenListenedTo);
	}
	
	@Override
	public Integer getDuration() {
		return duration;
	}

	@Override
	public void setDuration(Integer duration) {
		this.duration  = duration;
	}

	@Override
	public Boolean hasBeenListenedTo() {
		return hasBeenListenedTo;
	}

	@Override
	public void setHasBeenListenedTo(Boolean hasBeenListenedTo) {
		this.hasBeenListenedTo = hasBeenListenedTo;
	}
	
	
	public static final Parcelable.Creator<GroupAudioMessage> CREATOR
    = new Parcelable.Creator<GroupAudioMessage>() {
		public GroupAudioMessage createFromParcel(Parcel in) {
			return new GroupAudioMessage(in);
		}

		public GroupAudioMessage[] newArray(int size) {
			return new GroupAudioMessage[size];
		}
	};
}
