/*
 * Carries a list of Subscription results and a cursor through Android Parcels, cursor first and
 * list second in both writeToParcel and the Parcel constructor. Both constructors begin with an
 * empty list, so results is only null after setResults(null).
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedSubscriptions implements Parcelable {

    private List<Subscription> results;
    private CursorEntity cursor;

    public PagedSubscriptions() {
        this.results = new ArrayList<Subscription>();
    }

    public PagedSubscriptions(Parcel source) {
        this.results = new ArrayList<Subscription>();
        // Uses the application's class loader so readParcelable can resolve the cursor's class; a
        // cursor that was null when written is read back as null.
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

        // Subscription.CREATOR rebuilds every element, since writeTypedList records no class per
        // entry.
        source.readTypedList(this.results, Subscription.CREATOR);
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

    public List<Subscription> getResults(){
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<Subscription> results) {
        this.results = results;
    }

    public static final Parcelable.Creator<PagedSubscriptions> CREATOR = new Parcelable.Creator<PagedSubscriptions>() {
        @Override
        public PagedSubscriptions createFromParcel(Parcel source) {
            return new PagedSubscriptions(source);
        }

        @Override
        public PagedSubscriptions[] newArray(int size) {
            return new PagedSubscriptions[size];
        }
    };


}
