/*
 * Error codes that parcel themselves as their ordinal and come back by indexing values().
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public enum APIErrorCode implements Parcelable {
	UNKNOWN,
	USERNAME_TAKEN,
	EMAIL_TAKEN,
	PHONE_NUMBER_TAKEN,
	FACEBOOK_ID_TAKEN,
	INVALID_CREDENTIALS,
	ACCOUNT_DOES_NOT_EXIST,
	NO_PASSWORD_CREATED_WITH_FACEBOOK,
	NO_PASSWORD_CREATED_WITH_TWITTER,
	TWITTER_ID_TAKEN,
	TWITTER_SCREEN_NAME_TAKEN,
	INVALID_DATA,
	GROUP_CLOSED,
	INVALID_EMAIL_ADDRESS,
	NOT_CONNECTED_TO_USER;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is stored, e.g. USERNAME_TAKEN writes 1, so reordering or inserting
		// constants changes what existing parcels decode to.
		dest.writeInt(this.ordinal());
	}
	
	public static final Parcelable.Creator<APIErrorCode> CREATOR
    = new Parcelable.Creator<APIErrorCode>() {
        public APIErrorCode createFromParcel(Parcel in) {
            // An int outside 0 to 14 throws ArrayIndexOutOfBoundsException.
            return APIErrorCode.values()[in.readInt()];
        }

        public APIErrorCode[] newArray(int size) {
            return new APIErrorCode[size];
        }
    };
}
