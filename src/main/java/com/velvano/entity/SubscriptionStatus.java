package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public enum SubscriptionStatus implements Parcelable {
    SUBSCRIBED, NOT_SUBSCRIBED;
    
    public static final Parcelable.Creator<SubscriptionStatus> CREATOR = new Parcelable.Creator<SubscriptionStatus>() {
        
        @Override
        public SubscriptionStatus createFromParcel(Parcel source) {
            // Decoded by ordinal; append new constants at the end.
            return SubscriptionStatus.values()[source.readInt()];
        }
        
        @Override
        public SubscriptionStatus[] newArray(int size) {
            return new SubscriptionStatus[size];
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
