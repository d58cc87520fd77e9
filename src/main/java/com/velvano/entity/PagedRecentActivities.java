/*
 * Carries a list of RecentActivity results and a cursor through Android Parcels. writeToParcel
 * puts the cursor first and then the typed list, and the Parcel constructor reads in the same
 * order, so the two methods must change together. Both constructors start with an empty list.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedRecentActivities implements Parcelable {

    private List<RecentActivity> results;
    private CursorEntity cursor;

    public PagedRecentActivities() {
        this.results = new ArrayList<RecentActivity>();
    }

    public PagedRecentActivities(Parcel source) {
        this.results = new ArrayList<RecentActivity>();
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

        // Elements are rebuilt with RecentActivity.CREATOR because writeTypedList writes only each
        // element's own fields, with no class name.
        source.readTypedList(this.results, RecentActivity.CREATOR);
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

    public List<RecentActivity> getResults(){
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    /**
     * Replaces the list object, so a list obtained earlier from getResults is no longer the one
     * parcelled.
     */
    public void setResults(List<RecentActivity> results) {
        this.results = results;
    }

    public static final Parcelable.Creator<PagedRecentActivities> CREATOR = new Parcelable.Creator<PagedRecentActivities>() {
        @Override
        public PagedRecentActivities createFromParcel(Parcel source) {
            return new PagedRecentActivities(source);
        }

        @Override
        public PagedRecentActivities[] newArray(int size) {
            return new PagedRecentActivities[size];
        }
    };


}
