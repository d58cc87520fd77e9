/*
 * Extends the one-to-one message with an audio duration and a listened flag, both parcelled after
 * the superclass's fields. The Parcel constructor reads in exactly the order writeToParcel writes,
 * so a new field has to be appended in both places.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One to One Audio message
 */
public class OneToOneAudioMessage extends OneToOneMessage implements AudioMessage {

    /* Message duration.
     */
    protected Integer duration;

    /* Indicates if user has played the audio message
     */
    protected Boolean hasBeenListenedTo;

    public OneToOneAudioMessage() {
    }

    public OneToOneAudioMessage(final Parcel in) {
        super(in);
        // readValue restores the boxed type that writeValue tagged, so a null duration or flag
        // survives the round trip; a null class loader is enough for Integer and Boolean.
        this.duration=(Integer) in.readValue(null);
        this.hasBeenListenedTo=(Boolean) in.readValue(null);
    }

    @Override
    public void writeToParcel(final Parcel dest,
                              final int flags) {
        super.writeToParcel(dest,flags);
        dest.writeValue(this.duration);
        dest.writeValue(this.hasBeenListenedTo);
    }

    public Integer getDuration() {
        return this.duration;
    }

    public void setDuration(final Integer duration) {
        this.duration=duration;
    }

    /**
     * Returns the boxed flag, which may be null, so unboxing it directly can throw
     * NullPointerException.
     */
    public Boolean hasBeenListenedTo() {
        return this.hasBeenListenedTo;
    }

    public void setHasBeenListenedTo(final Boolean hasBeenListenedTo) {
        this.hasBeenListenedTo=hasBeenListenedTo;
    }

    public static final Parcelable.Creator<OneToOneAudioMessage> CREATOR=new Parcelable.Creator<OneToOneAudioMessage>() {

        @Override
        public OneToOneAudioMessage createFromParcel(final Parcel source) {
            return new OneToOneAudioMessage(source);
        }

        @Override
        public OneToOneAudioMessage[] newArray(final int size) {
            return new OneToOneAudioMessage[size];
        }
    };
}
