/*
 * A message typed on User whose Parcel form is entirely the superclass's, adding an id-based
 * equals and the CREATOR.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class OneToOneMessage extends Message<User> {

  public OneToOneMessage() {
  }

  public OneToOneMessage(Parcel source) {
    super(source);
  }

  @Override
  public boolean equals(Object o) {
      if (this == o) {
          return true;
      }
      // Requires the exact runtime class, so a OneToOneAudioMessage with id 3 never equals a plain
      // OneToOneMessage with id 3; a null id on the compared object makes the result false.
      if (o == null || o.getClass() != this.getClass()) {
          return false;
      }

      final BaseEntity that = (BaseEntity) o;
      final Long id = that.getId();

      return id != null && id.equals(this.getId());
  }

  public static final Parcelable.Creator<OneToOneMessage> CREATOR = new Parcelable.Creator<OneToOneMessage>() {
    public OneToOneMessage createFromParcel(Parcel source) {
      return new OneToOneMessage(source);
    }

    public OneToOneMessage[] newArray(int size) {
      return new OneToOneMessage[size];
    }
  };
}
