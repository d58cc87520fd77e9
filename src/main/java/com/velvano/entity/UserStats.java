/*
 * Holds four nullable counters for a user and parcels them as boxed values, so a null count
 * survives a round trip.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserStats implements Parcelable {
    public static final Parcelable.Creator<UserStats> CREATOR = new Parcelable.Creator<UserStats>() {
        @Override
        public UserStats createFromParcel(Parcel source) {
            return new UserStats(source);
        }

        @Override
        public UserStats[] newArray(int size) {
            return new UserStats[size];
        }
    };

    /**
     * Any counter may be null when no value was set or received, so callers must check before
     * unboxing.
     */
    private Long numberOfLikes, numberOfSubscribers, numberOfSubscriptions, numberOfWorldMessages;

    public UserStats() {
        super();
    }

    /**
     * Reads subscribers, subscriptions, likes, then world messages, which is not the field
     * declaration order. This matches writeToParcel, and the two must change together.
     */
    protected UserStats(Parcel in) {
        // readValue with a null class loader is enough here because Long is a built-in parcel
        // type.
        numberOfSubscribers = (Long) in.readValue(null);
        numberOfSubscriptions = (Long) in.readValue(null);
        numberOfLikes = (Long) in.readValue(null);
        numberOfWorldMessages = (Long) in.readValue(null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(numberOfSubscribers);
        dest.writeValue(numberOfSubscriptions);
        dest.writeValue(numberOfLikes);
        dest.writeValue(numberOfWorldMessages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getNumberOfSubscribers() {
        return numberOfSubscribers;
    }

    public void setNumberOfSubscribers(Long numberOfSubscribers) {
        this.numberOfSubscribers = numberOfSubscribers;
    }

    public Long getNumberOfSubscriptions() {
        return numberOfSubscriptions;
    }

    public void setNumberOfSubscriptions(Long numberOfSubscriptions) {
        this.numberOfSubscriptions = numberOfSubscriptions;
    }

    public Long getNumberOfLikes() {
        return numberOfLikes;
    }

    public void setNumberOfLikes(Long numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
    }

    public Long getNumberOfWorldMessages() {
        return numberOfWorldMessages;
    }

    public void setNumberOfWorldMessages(Long numberOfWorldMessages) {
        this.numberOfWorldMessages = numberOfWorldMessages;
    }

}
