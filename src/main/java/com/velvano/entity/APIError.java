/*
 * Parcelable error record holding a details string, an APIErrorCode and a server-side code string.
 * writeToParcel writes details, code and server code in that order, and the Parcel constructor
 * reads them back in the same order, so the two must change together.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

public class APIError implements Parcelable {
	private String details;
	/**
	 * UNKNOWN is the default for the no-arg and string constructors; the Parcel constructor
	 * replaces it with whatever was written.
	 */
	private APIErrorCode code = APIErrorCode.UNKNOWN;
	private String serverCode;
	
	public APIError() {}
	
	public APIError(Parcel in) {
		details = in.readString();
		// readParcelable needs a class loader to locate APIErrorCode's CREATOR, so the
		// application's loader is used.
		code = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
		serverCode = in.readString();
	}
	
	public APIError(String details) {
		this.details = details;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(details);
		dest.writeParcelable(code, flags);
		dest.writeString(serverCode);
	}
	
	public static final Parcelable.Creator<APIError> CREATOR
    = new Parcelable.Creator<APIError>() {
        public APIError createFromParcel(Parcel in) {
            return new APIError(in);
        }

        public APIError[] newArray(int size) {
            return new APIError[size];
        }
    };

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public APIErrorCode getCode() {
		return code;
	}

	public void setCode(APIErrorCode code) {
		this.code = code;
	}

	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}

	public String getServerCode() {
		return serverCode;
	}
}
