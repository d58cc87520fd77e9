/*
 * Same parcel layout as PagedLikes: a cursor followed by a typed list of MessageLike entries, with
 * the Parcel constructor reading both back in the order writeToParcel emits them. Both
 * constructors begin with an empty list.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

import java.util.ArrayList;
import java.util.List;

public class PagedMessageLikes implements Parcelable {

  private List<MessageLike> results;
  private CursorEntity cursor;

  public PagedMessageLikes() {
    this.results=new ArrayList<MessageLike>();
  }

  public PagedMessageLikes(final Parcel source) {
    this.results=new ArrayList<MessageLike>();
    this.cursor=source.readParcelable(TapVoxApplication.getInstance().getClassLoader());

    // readTypedList fills the fresh list using MessageLike.CREATOR because writeTypedList does not
    // record element classes.
    source.readTypedList(this.results,MessageLike.CREATOR);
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

  public List<MessageLike> getResults() {
    return this.results;
  }

  public void setCursor(final CursorEntity cursor) {
    this.cursor=cursor;
  }

  public void setResults(final List<MessageLike> results) {
    this.results=results;
  }

  /**
   * Android locates this public static field by name to rebuild instances; createFromParcel
   * delegates to the Parcel constructor and newArray only sizes an array.
   */
  public static final Creator<PagedMessageLikes> CREATOR=new Creator<PagedMessageLikes>() {
    @Override
    public PagedMessageLikes createFromParcel(final Parcel source) {
      return new PagedMessageLikes(source);
    }

    @Override
    public PagedMessageLikes[] newArray(final int size) {
      return new PagedMessageLikes[size];
    }
  };

}
