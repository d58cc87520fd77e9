/*
 * Address-book contact with an id, a full name, one phone number, one email and social ids. First
 * and last names are derived by splitting the full name through toJSON. Parceling carries only id,
 * name, email and phone, so the Facebook id, Twitter id and screen name come back null. Two
 * contacts are equal by id when both have one, and by identity otherwise; hashCode follows the
 * same rule.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * A contact from an address book, something we could call
 * maybe...
 */
public class Contact implements Parcelable {
	private Integer id;
	private String name;
	private PhoneNumber phoneNumber;
	private EmailAddress email;
	private Long facebookId;
	private Long twitterId;
	private String twitterScreenName;
	
	public Contact(Parcel source) {
		// Order must match writeToParcel: id, name, email, phone; a boxed Integer needs no class
		// loader.
		id = (Integer) source.readValue(null);
		name = source.readString();
		email = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		phoneNumber = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(name);
		dest.writeParcelable(email, flags);
		dest.writeParcelable(phoneNumber, flags);
	}
	
	public Contact() {}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Example: name "Ann Lee" gives "Ann Lee", name "Ann" gives "Ann", and no name gives an empty
	 * string; the literal text "null" is skipped.
	 */
	public String getDisplayedName() {
		String dName = "";
		if ((getFirstName() != null) && !getFirstName().equals("null")) {
			dName += getFirstName();
		}
		if ((getLastName() != null) && !getLastName().equals("null")) {
			dName += " " + getLastName();
		}
		return dName;
	}
	
	/**
	 * Rebuilds the full JSON on every call; a missing key or a null toJSON result throws inside
	 * the try and yields null.
	 */
	public String getFirstName() {
		String firstName = null;
		try {
			firstName = (String)toJSON().get("firstName");
		} catch (Exception e) {
		}
		return firstName;
	}
	
	public String getLastName() {
		String lastName = null;
		try {
			lastName = (String)toJSON().get("lastName");
		} catch (Exception e) {
		}
		return lastName;
	}
	
	public Integer getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Contact) {
			Contact c = (Contact)o;
			// Ids decide equality only when both are set; otherwise this falls back to Object
			// identity.
			if (c.getId() != null && id != null) {
				return id.equals(c.getId());
			}
		}
		
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : super.hashCode();
	}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(PhoneNumber phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Only one number is held, so adding replaces any earlier one; addEmailAddress behaves the
	 * same way.
	 */
	public void addPhoneNumber(PhoneNumber phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public EmailAddress getEmail() {
		return this.email;
	}

	public void setEmail(EmailAddress email) {
		this.email = email;
	}

	public void addEmailAddress(EmailAddress emailAddress) {
		this.email = emailAddress;
	}

	public void setFacebookId(Long facebookId) {
		this.facebookId = facebookId;
	}

	public Long getFacebookId() {
		return this.facebookId;
	}

	public void setTwitterId(Long twitterId) {
		this.twitterId = twitterId;
	}

	public Long getTwitterId() {
		return twitterId;
	}


	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<Contact> CREATOR
    = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };


	public JSONObject toJSON() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			String firstName = null;
			String lastName = null;
			// Splits on whitespace: "Mary Ann Smith" gives first "Mary", last "Ann", and "Smith"
			// is dropped. A null name makes the tokenizer throw, so toJSON returns null.
			StringTokenizer fullNameTokenizer = new StringTokenizer(getName());
			int elementCount = 0;
			while (fullNameTokenizer.hasMoreElements()) {
				if (elementCount == 0) {
					firstName = fullNameTokenizer.nextToken();
				} else if (elementCount == 1) {
					lastName = fullNameTokenizer.nextToken();
				} else {
					fullNameTokenizer.nextToken();
				}
				elementCount++;
			}

			if (firstName != null) {
				obj.put("firstName", firstName);
			}

			if (lastName != null) {
				obj.put("lastName", lastName);
			}

			if (getEmail() != null) {
				obj.put("email", getEmail().getAddress());
			}

			if (getPhoneNumber() != null) {
				obj.put("phoneNumber", getPhoneNumber().getUnformatted());
			}
		} catch (Exception e) {
			// Any failure yields null rather than a partly filled object.
			obj = null;
		}

		return obj;
	}


	public String getTwitterScreenName() {
		return twitterScreenName;
	}

	public void setTwitterScreenName(String twitterScreenName) {
		this.twitterScreenName = twitterScreenName;
	}

}
