/*
 * Carries a list of WorldMessage results and a StringCursorEntity cursor through Android Parcels.
 * writeToParcel puts the cursor before the typed list and the Parcel constructor reads them in
 * that order; changing one side without the other misreads the parcel. Both constructors start
 * with an empty list.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedWorldReplies implements Parcelable {

    private List<WorldMessage> results;
    private StringCursorEntity cursor;

    public PagedWorldReplies() {
        this.results = new ArrayList<WorldMessage>();
    }

    public PagedWorldReplies(Parcel source) {
        this.results = new ArrayList<WorldMessage>();
        // The application's class loader lets readParcelable resolve the cursor class; a null
        // cursor comes back as null.
        this.cursor  = source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

        // WorldMessage.CREATOR rebuilds each entry because writeTypedList stores no class name per
        // element.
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
    public StringCursorEntity getCursor() {
        return this.cursor;
    }

    public List<WorldMessage> getResults(){
        return this.results;
    }

    public void setCursor(StringCursorEntity cursor) {
        this.cursor = cursor;
    }

    /**
     * Takes an ArrayList specifically, though the field and getResults use List.
     */
    public void setResults(ArrayList<WorldMessage> results){
        this.results = results;
    }

    public static final Parcelable.Creator<PagedWorldReplies> CREATOR = new Parcelable.Creator<PagedWorldReplies>() {
        @Override
        public PagedWorldReplies createFromParcel(Parcel source) {
            return new PagedWorldReplies(source);
        }

        @Override
        public PagedWorldReplies[] newArray(int size) {
            return new PagedWorldReplies[size];
        }
    };


}
