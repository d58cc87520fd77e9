/*
 * Carries a list of User results and a CursorEntity cursor through Android Parcels. The cursor
 * precedes the typed list in writeToParcel, and the Parcel constructor reads the two in the same
 * order; both constructors start with an empty list.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedUsers implements Parcelable {

    private List<User> results;
    private CursorEntity cursor;

    public PagedUsers() {
        this.results = new ArrayList<User>();
    }

    public PagedUsers(Parcel source) {
        this.results = new ArrayList<User>();
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

        // Entries are rebuilt by User.CREATOR, since writeTypedList stores no class name per
        // element.
        source.readTypedList(this.results, User.CREATOR);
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

    /**
     * Returns the live list rather than a copy, so callers' changes are what the next
     * writeToParcel sends.
     */
    public List<User> getResults(){
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<User> results) {
        this.results = results;
    }

    public static final Parcelable.Creator<PagedUsers> CREATOR = new Parcelable.Creator<PagedUsers>() {
        @Override
        public PagedUsers createFromParcel(Parcel source) {
            return new PagedUsers(source);
        }

        @Override
        public PagedUsers[] newArray(int size) {
            return new PagedUsers[size];
        }
    };


}
