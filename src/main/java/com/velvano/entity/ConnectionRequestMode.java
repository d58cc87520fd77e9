package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public enum ConnectionRequestMode implements Parcelable {
    PUBLIC, PRIVATE;
    
    public static final Parcelable.Creator<ConnectionRequestMode> CREATOR = new Parcelable.Creator<ConnectionRequestMode>() {
        
        @Override
        public ConnectionRequestMode createFromParcel(Parcel source) {
            // Decoded by ordinal; append new constants at the end.
            return ConnectionRequestMode.values()[source.readInt()];
        }
        
        @Override
        public ConnectionRequestMode[] newArray(int size) {
            return new ConnectionRequestMode[size];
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
