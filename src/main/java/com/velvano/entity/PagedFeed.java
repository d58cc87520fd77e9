/*
 * Carries a list of WorldMessage results and a cursor through Android Parcels. writeToParcel
 * writes the cursor first and the typed list second, and the Parcel constructor reads them in that
 * order, so the two must change together. Both constructors start with an empty list, which only
 * setResults can replace.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedFeed implements Parcelable {

    private List<WorldMessage> results;
    private CursorEntity cursor;

    public PagedFeed() {
        this.results = new ArrayList<WorldMessage>();
    }

    public PagedFeed(Parcel source) {
        this.results = new ArrayList<WorldMessage>();
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

        // writeTypedList stores no class name per element, so every entry is rebuilt with
        // WorldMessage.CREATOR into the list created above.
        source.readTypedList(this.results, WorldMessage.CREATOR);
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

    public List<WorldMessage> getResults(){
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<WorldMessage> results) {
        this.results = results;
    }

    public static final Parcelable.Creator<PagedFeed> CREATOR = new Parcelable.Creator<PagedFeed>() {
        @Override
        public PagedFeed createFromParcel(Parcel source) {
            return new PagedFeed(source);
        }

        @Override
        public PagedFeed[] newArray(int size) {
            return new PagedFeed[size];
        }
    };


}
