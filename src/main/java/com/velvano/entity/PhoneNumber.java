package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Entity for a phone number. toString() and equals() use phoneNumber, format() builds from the
 * digits-only unformatted value, and fullNumber can keep the text as entered.
 */
public class PhoneNumber extends BaseEntity implements Parcelable
{
	private String unformatted = null;
	private String formatted = null;
	private String phoneNumber = null;
	private String label = "";
	private String fullNumber = null;
	protected String verificationCode;
	protected boolean verified = false;
	protected boolean primary = false;

	public PhoneNumber() {}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	protected PhoneNumber(Parcel in)
	{
		super(in);
		phoneNumber = in.readString();
		label = in.readString();
		formatted = in.readString();
		unformatted = in.readString();
		verificationCode= in.readString();
		fullNumber= in.readString();
		// Two flags travel as one array, indexed as written: [0] verified, [1] primary.
		boolean[] bools = in.createBooleanArray();
		verified = bools[0];
		primary = bools[1];
	}

	/**
	 * fullNumber and phoneNumber keep the argument unchanged; only unformatted is stripped.
	 * Through create() all three end up as the stripped digits.
	 */
	protected PhoneNumber(String phoneNumber)
	{
		this.fullNumber = phoneNumber;
		this.phoneNumber = phoneNumber;
		this.unformatted = stripFormattedNumber(phoneNumber);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(phoneNumber);
		dest.writeString(label);
		dest.writeString(formatted);
		dest.writeString(unformatted);
		dest.writeString(verificationCode);
		dest.writeString(fullNumber);
		dest.writeBooleanArray(new boolean[] {verified, primary});
	}
    
	/**
	 * Same as create(): throws PhoneNumberFormatException on invalid input and never returns null.
	 */
	public static PhoneNumber valueOf(String s)
	{
		return PhoneNumber.create(s);
	}
	
	/**
	 * Removes separators and a leading plus, then requires at least 6 characters that parse as a
	 * long. For example, "(555) 123-4567" becomes "5551234567". Null or empty input, letters, or
	 * too many digits for a long throw PhoneNumberFormatException.
	 */
	protected static String stripFormattedNumber(String formattedNumber) 
	{
		String cleanedNumber = null;
		if(TextUtils.isEmpty(formattedNumber))
		{
			throw new PhoneNumberFormatException("Null or empty number supplied");
		}
		else
		{
			// Only these characters are removed; any other character makes the parse below fail.
			cleanedNumber = formattedNumber.trim().replace(".", "").replace("-", "")
					.replace("(", "").replace(")", "").replace(" ", "").replace("\"", "")
					.replace("/", "").replace("\\", "").replace("+", "");
			if(cleanedNumber.length() < 6)
				throw new PhoneNumberFormatException("invalid number");
			try
			{
				// Test to make sure that the numeric string does not cause an exception when parsed
				Long.parseLong(cleanedNumber);
			}
			catch(NumberFormatException fe)
			{
				throw new PhoneNumberFormatException("Non-numeric data is not allowed in the phone number");
			}
		}
		return cleanedNumber;
	}

	public static PhoneNumber create(String formattedNumber) throws PhoneNumberFormatException
	{
		String number = stripFormattedNumber(formattedNumber);
		// Throws exception if the number is invalid
		PhoneNumber phoneNumber = new PhoneNumber(number);
		return phoneNumber;
	}

	/**
	 * Formats this instance of PhoneNumber in standard (XXX) XXX-XXXX format
	 * @return formatted string
	 */
	public String format()
	{
		String formattedNumber = null;
		// Splits the stripped digits 3/3/rest: "5551234567" gives "(555) 123-4567".
		phoneNumber = unformatted;
		if(!TextUtils.isEmpty(phoneNumber))
			formattedNumber = String.format("(%s) %s-%s", phoneNumber.substring(0,3), phoneNumber.substring(3,6), phoneNumber.substring(6));
		return formattedNumber;
	}

	public String getFormatted()
	{
		return this.format();
	}
	
	public String getUnformatted()
	{
		phoneNumber = unformatted;
		return phoneNumber;
	}
	
	public void setFormatted(String formatted)
	{
		this.unformatted = stripFormattedNumber(formatted);
		this.phoneNumber = this.unformatted;
	}
	
	public void setUnformatted(String unformatted)
	{
		this.unformatted = stripFormattedNumber(unformatted);
		this.phoneNumber = this.unformatted;
	}
	
	public String getFullNumber() 
	{
		return fullNumber;
	}

	public void setFullNumber(String number) 
	{
		this.fullNumber = number;
	}

	/**
	 * Returns the formatted representation of this phone number instance, or null if
	 * the number is null or cannot be converted into a phone number. This method exists to 
	 * avoid the null check every now and then in code that deals with phone numbers, when 
	 * formatted phone numbers are required
	 */
	public static String tryCreateAndFormat(String number)
	{
		String formattedNumber = null;
		try
		{
			PhoneNumber phoneNumber = PhoneNumber.create(number);
			formattedNumber = phoneNumber.format();
		}
		// If anything goes wrong, return null
		catch(PhoneNumberFormatException pe){}
		return formattedNumber;
	}
	
	/**
	 * Returns the unformatted String representation of this phone number instance, or null if
	 * the number is null or cannot be converted into a phone number. 
	 */
	public static String tryCreateUnformatted(String number)
	{
		String formattedNumber = null;
		try
		{
			PhoneNumber phoneNumber = PhoneNumber.create(number);
			formattedNumber = phoneNumber.toString();
		}
		// If anything goes wrong, return null
		catch(PhoneNumberFormatException pe){}
		return formattedNumber;
	}
	
	/**
	 * Returns a PhoneNumber for the given number with the full number set, or null if
	 * the number is null or cannot be converted into a phone number. 
	 */
	public static PhoneNumber tryCreate(String number)
	{
		PhoneNumber phoneNumber = null;
		String temp = number;
		try
		{
			phoneNumber = PhoneNumber.create(number);
			phoneNumber.setFullNumber(temp);
		}
		// If anything goes wrong, return null
		catch(PhoneNumberFormatException pe){}
		return phoneNumber;
	}
    
	/**
	 * Returns the unformatted number string of this PhoneNumber instance.
	 */
	@Override
	public String toString()
	{
		return phoneNumber;
	} 
	
	public String toString(boolean formatted)
	{
		String formattedPhone = null;
		if(formatted)
			formattedPhone = this.format();
		else 
			formattedPhone = this.toString();
		return formattedPhone;
	}
	
	/**
	 * Compares only phoneNumber; label, flags and verification code are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		if(this == o) 
			isEqual = true;
		else if(!(o instanceof PhoneNumber)) 
			isEqual = false;
		else
		{
			PhoneNumber otherPhoneNumber = (PhoneNumber)o;
			if(otherPhoneNumber != null)
				isEqual = this.phoneNumber != null && this.phoneNumber.equals(otherPhoneNumber.phoneNumber);
		}
		return isEqual;
	}
	
	/**
	 * Always prefixes +1: "5551234567" gives "tel:+15551234567".
	 */
	public String toTELUrl()
	{
		// The US country code is implied
		return String.format("tel:+1%s", this.phoneNumber);
	}

	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>()
	{
		@Override
		public PhoneNumber createFromParcel(Parcel source)
		{
			return new PhoneNumber(source);
		}

		@Override
		public PhoneNumber[] newArray(int size)
		{
			return new PhoneNumber[size];
		}
	};

	public String getLabel()
	{
		return this.label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getVerificationCode()
	{
		return verificationCode;
	}

	public void setVerificationCode(String verificationCode)
	{
		this.verificationCode = verificationCode;
	}

	public boolean isVerified()
	{
		return verified;
	}

	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	public boolean isPrimary()
	{
		return primary;
	}

	public void setPrimary(boolean primary)
	{
		this.primary = primary;
	}
}
