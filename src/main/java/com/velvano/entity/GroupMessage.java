/*
 * A message typed on Group that adds no parcelled fields of its own, only its Parcel constructor,
 * its CREATOR and an id-based equals.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMessage extends Message<Group> {

  public GroupMessage() {
  }


  /**
   * Delegates entirely to the superclass, so the parcel holds only what Message writes.
   */
  public GroupMessage(final Parcel source) {
    super(source);
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == this) return true;
    // Rejects null, any GroupActivityMessage and any object of another runtime class; otherwise
    // equality rests on ids, so two instances with id 7 are equal, while a null id on the compared
    // object gives false.
    if(obj == null || obj instanceof GroupActivityMessage || obj.getClass() != this.getClass()) {
      return false;
    } else {
      BaseEntity that = (BaseEntity)obj;
      Long id = that.getId();
      return id != null?id.equals(this.getId()):false;
    }
  }

  public static final Parcelable.Creator<GroupMessage> CREATOR = new Parcelable.Creator<GroupMessage>() {
    public GroupMessage createFromParcel(final Parcel source) {
      return new GroupMessage(source);
    }

    public GroupMessage[] newArray(final int size) {
      return new GroupMessage[size];
    }
  };
}
