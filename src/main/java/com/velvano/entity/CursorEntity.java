/*
 * Paging cursor with three nullable Longs: current index, next index and estimated total results.
 * Each is parceled with writeValue so nulls survive, and the Parcel constructor reads them back in
 * the same order.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This is just an abstraction to make it easy to communicate with the API UI
 * in regards to the next result to get.
 */
public class CursorEntity implements Parcelable {
	protected Long currentIndex;
	protected Long nextIndex;
	protected Long estimatedNumberOfResults;
	
	public CursorEntity() {}
	public CursorEntity(Parcel source) {
		// Order must stay current, next, estimate; boxed Longs need no class loader.
		currentIndex = (Long)source.readValue(null);
		nextIndex = (Long)source.readValue(null);
		estimatedNumberOfResults = (Long)source.readValue(null);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeValue(currentIndex);
		dest.writeValue(nextIndex);
		dest.writeValue(estimatedNumberOfResults);
	}

	public Long getCurrentIndex() {
		return currentIndex;
	}

	public Long getEstimatedNumberOfResults() {
		return estimatedNumberOfResults;
	}

	public Long getNextIndex() {
		return nextIndex;
	}

	public void setCurrentIndex(Long currentIndex) {
		this.currentIndex = currentIndex;
	}

	public void setEstimatedNumberOfResults(Long estimatedNumberOfResults) {
		this.estimatedNumberOfResults = estimatedNumberOfResults;
	}

	public void setNextIndex(Long nextIndex) {
		this.nextIndex = nextIndex;
	}
	
	public static final Creator<CursorEntity> CREATOR = new Creator<CursorEntity>() {
		
		@Override
		public CursorEntity[] newArray(int size) {
			return new CursorEntity[size];
		}
		
		@Override
		public CursorEntity createFromParcel(Parcel source) {
			return new CursorEntity(source);
		}
	};
}
