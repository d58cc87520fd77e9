/*
 * Carries a list of MessageLike results and a cursor through Android Parcels. The cursor is
 * written before the typed list and the Parcel constructor reads them in that order; both
 * constructors start with an empty list.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedLikes implements Parcelable {

    private List<MessageLike> results;
    private CursorEntity cursor;

    public PagedLikes() {
        this.results = new ArrayList<MessageLike>();
    }

    public PagedLikes(Parcel source) {
        this.results = new ArrayList<MessageLike>();
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

        // Each entry is rebuilt by MessageLike.CREATOR, which in turn reads a WorldMessage and a
        // User, so this list's parcel layout depends on MessageLike's field order.
        source.readTypedList(this.results, MessageLike.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.cursor, flags);
        dest.writeTypedList(this.results);
    }

    /**
     * Getters and Setters
     */
    public CursorEntity getCursor() {
        return this.cursor;
    }

    public List<MessageLike> getResults(){
        // Returns the live list, so changes made by callers show up in the next writeToParcel.
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<MessageLike> results) {
        this.results = results;
    }

    public static final Parcelable.Creator<PagedLikes> CREATOR = new Parcelable.Creator<PagedLikes>() {
        @Override
        public PagedLikes createFromParcel(Parcel source) {
            return new PagedLikes(source);
        }

        @Override
        public PagedLikes[] newArray(int size) {
            return new PagedLikes[size];
        }
    };


}
