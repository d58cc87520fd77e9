/*
 * Lists the kinds of user notification and parcels each constant as its ordinal.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public enum UserNotificationType implements Parcelable {
    NEW_MESSAGE, CONNECTION_REQUESTS, NEW_SUBSCRIBERS, NEW_LIKES, REPLIES, MENTIONS, WORLD_MESSAGE_FROM_BLOKE;
    
    public static final Parcelable.Creator<UserNotificationType> CREATOR = new Parcelable.Creator<UserNotificationType>() {
        
        @Override
        public UserNotificationType createFromParcel(Parcel source) {
            // Indexes values() with the stored ordinal. Reordering or inserting constants changes
            // what data already in parcels decodes to, and an out-of-range number throws
            // ArrayIndexOutOfBoundsException.
            return UserNotificationType.values()[source.readInt()];
        }
        
        @Override
        public UserNotificationType[] newArray(int size) {
            return new UserNotificationType[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
    
}
