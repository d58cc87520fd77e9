/*
 * Pairs a WorldMessage with a User and carries both through Android Parcels; writeToParcel and the
 * protected Parcel constructor must keep the same field order, message first and then user.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvano.android.TapVoxApplication;

public class MessageLike implements Parcelable {

  private WorldMessage message;
  private User user;

  public MessageLike() {
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Either field may be null; writeParcelable records that, and the reader then gets null back.
   */
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeParcelable(this.message, flags);
    dest.writeParcelable(this.user,    flags);
  }

  protected MessageLike(final Parcel in) {
    // Reads use the application's class loader so the concrete classes named in the parcel can be
    // found.
    this.message = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
    this.user    = in.readParcelable(TapVoxApplication.getInstance().getClassLoader());
  }

  public User getUser() {
    return this.user;
  }

  public WorldMessage getMessage() {
    return this.message;
  }

  public void setMessage(final WorldMessage message) {
    this.message = message;
  }

  public void setUser(final User user) {
    this.user = user;
  }

  public static final Parcelable.Creator<MessageLike> CREATOR = new Parcelable.Creator<MessageLike>() {
    @Override
    public MessageLike createFromParcel(final Parcel source) {
      return new MessageLike(source);
    }

    @Override
    public MessageLike[] newArray(final int size) {
      return new MessageLike[size];
    }
  };
}
