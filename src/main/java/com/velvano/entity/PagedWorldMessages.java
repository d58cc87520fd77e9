/*
 * Carries a list of WorldMessage results and a cursor through Android Parcels with the same layout
 * as PagedFeed: cursor first, then the typed list, read back in that order by the Parcel
 * constructor. Its fields are protected rather than private, so other classes in the package and
 * subclasses can reach them directly.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedWorldMessages implements Parcelable {

  protected List<WorldMessage> results;
  protected CursorEntity cursor;

  public PagedWorldMessages() {
    this.results=new ArrayList<WorldMessage>();
  }

  public PagedWorldMessages(final Parcel source) {
    this.results=new ArrayList<WorldMessage>();
    // A cursor written as null comes back null; the application's class loader lets readParcelable
    // resolve its class.
    this.cursor=source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

    source.readTypedList(this.results,WorldMessage.CREATOR);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest,
                            final int flags) {
    dest.writeParcelable(this.cursor,flags);
    dest.writeTypedList(this.results);
  }

  /**
   * Getters and Setters
   */
  public CursorEntity getCursor() {
    return this.cursor;
  }

  public List<WorldMessage> getResults() {
    return this.results;
  }

  public void setCursor(final CursorEntity cursor) {
    this.cursor=cursor;
  }

  /**
   * Stores the given list itself, so later changes by the caller are parcelled too.
   */
  public void setResults(final List<WorldMessage> results) {
    this.results=results;
  }

  public static final Creator<PagedWorldMessages> CREATOR=new Creator<PagedWorldMessages>() {
    @Override
    public PagedWorldMessages createFromParcel(final Parcel source) {
      return new PagedWorldMessages(source);
    }

    @Override
    public PagedWorldMessages[] newArray(final int size) {
      return new PagedWorldMessages[size];
    }
  };


}
