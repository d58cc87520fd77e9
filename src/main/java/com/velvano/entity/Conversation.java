/*
 * Abstract base for conversations whose recipient is some BaseEntity subtype, holding sender,
 * name, picture URL, last activity date and unread count; subclasses supply the message list.
 * After the BaseEntity fields, the parcel carries name, sender, recipient, the URL as a string or
 * null, the date as millis or null, then the count, and the Parcel constructor reads them in that
 * order.
 */
package com.velvano.entity;

import android.os.Parcel;

import com.velvano.android.TapVoxApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

public abstract class Conversation<E extends BaseEntity> extends BaseEntity {
	protected Integer newMessageCount = 0;
	protected E recipient;
	protected User sender;
	protected String name;
	protected URL conversationPictureUrl;
	protected Date mostRecentActivityDate;
	
	public Conversation() {}
	
	public Conversation(Parcel in) {
		super(in);
		name = in.readString();
		sender = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		recipient = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		// A URL is stored as its string form, and null marks that there is no picture.
		String url = (String) in.readValue(null);
		if (url != null) {
			try {
				conversationPictureUrl = new URL(url);
			} catch (MalformedURLException e) {
				// The string was written from a URL's toString, so a parse failure is thrown as
				// InternalError.
				throw new InternalError();
			}
		}
		
		Long time = (Long) in.readValue(null);
		if (time != null) {
			mostRecentActivityDate = new Date(time);
		}
		// A null written here stays null; the 0 default only holds until this read replaces it.
		newMessageCount = (Integer)in.readValue(null);
	}

	/**
	 * Return the messages of this conversation
	 */
	public abstract List<? extends Message<E>> getMessages();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(name);
		dest.writeParcelable(sender, flags);
		dest.writeParcelable(recipient, flags);
		
		if (conversationPictureUrl != null) {
			dest.writeValue(conversationPictureUrl.toString());
		} else {
			dest.writeValue(null);
		}
		
		if (mostRecentActivityDate != null) {
			// The date travels as boxed Long millis and is rebuilt with new Date on reading.
			dest.writeValue(mostRecentActivityDate.getTime());
		} else {
			dest.writeValue(null);
		}
		
		dest.writeValue(newMessageCount);
	}

	public Integer getNewMessageCount() {
		return newMessageCount;
	}
	
	public E getRecipient() {
		return recipient;
	}

	public void setRecipient(E recipient) {
		this.recipient = recipient;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public URL getConversationPictureUrl() {
		return conversationPictureUrl;
	}

	public void setConversationPictureUrl(URL conversationPictureUrl) {
		this.conversationPictureUrl = conversationPictureUrl;
	}

	public Date getMostRecentActivityDate() {
		return mostRecentActivityDate;
	}

	public void setMostRecentActivityDate(Date mostRecentActivityDate) {
		this.mostRecentActivityDate = mostRecentActivityDate;
	}

	public User getSender() {
		return sender;
	}

	public void setSender(User sender) {
		this.sender = sender;
	}
	
	
}
