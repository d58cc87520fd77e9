package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.Date;

/**
 * A message from a sender to a recipient (a User, a Group, or nothing for world messages).
 * The "discriminator" the server sends is read by the deserializers and not kept here.
 */
public class Message<E extends Parcelable> extends BaseEntity {
	protected User sender;
	protected E recipient;
	protected Date createdOn;
	/**
	 * Set by the client when sending failed; never part of the JSON.
	 */
	protected transient boolean isError;

	public Message() {}

	/**
	 * Reads after the superclass state, in the order writeToParcel writes: sender, recipient,
	 * createdOn (epoch milliseconds or null), isError.
	 */
	public Message(Parcel in) {
		super(in);
		sender = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		recipient = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		Long time = (Long) in.readValue(null);
		if (time != null) {
			createdOn = new Date(time);
		}
		isError = (Boolean) in.readValue(null);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(sender, flags);
		dest.writeParcelable(recipient, flags);
		dest.writeValue(createdOn != null ? createdOn.getTime() : null);
		dest.writeValue(isError);
	}

	/**
	 * Same class and same non-null id; separately deserialized copies of one message are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Long otherId = ((Message<?>) o).getId();
		return otherId != null && otherId.equals(getId());
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}

	public E getRecipient() {
		return recipient;
	}

	public void setRecipient(E recipient) {
		this.recipient = recipient;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public boolean getIsError() {
		return isError;
	}

	public void setIsError(boolean isError) {
		this.isError = isError;
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
