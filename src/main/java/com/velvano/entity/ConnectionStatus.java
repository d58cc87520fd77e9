package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public enum ConnectionStatus implements Parcelable {
    CONNECTED, NOT_CONNECTED, WAITING_FOR_APPROVAL, WAITING_FOR_YOUR_APPROVAL;
    
    public static final Parcelable.Creator<ConnectionStatus> CREATOR = new Parcelable.Creator<ConnectionStatus>() {
        
        @Override
        public ConnectionStatus createFromParcel(Parcel source) {
            // Decoded by ordinal; append new constants at the end.
            return ConnectionStatus.values()[source.readInt()];
        }
        
        @Override
        public ConnectionStatus[] newArray(int size) {
            return new ConnectionStatus[size];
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
