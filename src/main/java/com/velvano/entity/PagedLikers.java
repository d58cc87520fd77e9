/*
 * Carries a list of User results and a StringCursorEntity cursor through Android Parcels, cursor
 * written first and list second; the Parcel constructor must read in that same order. Both
 * constructors create an empty list, so results is only null after setResults(null).
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedLikers implements Parcelable {

    private List<User> results;
    private StringCursorEntity cursor;

    public PagedLikers() {
        this.results = new ArrayList<User>();
    }

    public PagedLikers(Parcel source) {
        this.results = new ArrayList<User>();
        // The application's class loader lets readParcelable find the cursor's class; a cursor
        // written as null comes back as null.
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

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
    public StringCursorEntity getCursor() {
        return this.cursor;
    }

    public List<User> getResults(){
        return this.results;
    }

    public void setCursor(StringCursorEntity cursor) {
        this.cursor = cursor;
    }

    /**
     * Accepts only an ArrayList, while getResults hands it back as a List.
     */
    public void setResults(ArrayList<User> results){
        this.results = results;
    }

    public static final Parcelable.Creator<PagedLikers> CREATOR = new Parcelable.Creator<PagedLikers>() {
        @Override
        public PagedLikers createFromParcel(Parcel source) {
            return new PagedLikers(source);
        }

        @Override
        public PagedLikers[] newArray(int size) {
            return new PagedLikers[size];
        }
    };


}
