package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Root of the server entities: the id the API assigns. Parcelable only (not Serializable), so
 * Intent.putExtra(String, entity) resolves to the Parcelable overload. Subclasses call
 * super.writeToParcel first and read the id first through super(in).
 */
public abstract class BaseEntity implements Parcelable {
	protected Long id;

	public BaseEntity() {}

	protected BaseEntity(Parcel in) {
		// writeValue/readValue, so a null id round-trips.
		id = (Long) in.readValue(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
