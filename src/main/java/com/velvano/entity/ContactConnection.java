/*
 * Links a matched User with three independent flags recording whether the match came through
 * Twitter, Facebook or the address book; each flag defaults to false.
 */
package com.velvano.entity;

public class ContactConnection extends BaseEntity {
	private User contact;
	/**
	 * The flags are separate, so one connection can be marked as matched through several sources
	 * at once.
	 */
	private boolean matchedOnTwitter;
	private boolean matchedOnFacebook;
	private boolean matchedOnAddressBook;
	
	public void setContact(User contact) {
		this.contact = contact;
	}
	
	public void setMatchedOnTwitter(boolean matchedOnTwitter) {
		this.matchedOnTwitter = matchedOnTwitter;
	}
	
	public void setMatchedOnFacebook(boolean matchedOnFacebook) {
		this.matchedOnFacebook = matchedOnFacebook;
	}
	
	public void setMatchedOnAddressBook(boolean matchedOnAddressBook) {
		this.matchedOnAddressBook = matchedOnAddressBook;
	}
	
	public User getContact() {
		return contact;
	}
	
	public boolean getMatchedOnTwitter() {
		return matchedOnTwitter;
	}
	
	public boolean getMatchedOnFacebook() {
		return matchedOnFacebook;
	}
	
	public boolean getMatchedOnAddressBook() {
		return matchedOnAddressBook;
	}
}
