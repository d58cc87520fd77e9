/*
 * Holds a paging cursor of the current and next position strings plus an estimated result count,
 * and implements Parcelable so it can travel in an Android Parcel. writeToParcel writes the three
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.velvano.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used as a representation for the elements the index has returned to
 * the client.
 * 
 * <ul>
 * <li>currentIndex is the identifier of the current position</li>
 * <li>nextIndex is the identifier of the next position</li>
 * <li>estimatedNumberOfResults is the estimated total result count</li>
 * </ul>
 */
public class StringCursorEntity implements Parcelable
{
    protected String currentIndex;
    protected String nextIndex;
    protected Long estimatedNumberOfResults;

    public StringCursorEntity()
    {

    }

    /**
     * Reads must follow the order of writeToParcel exactly: current, next, then the estimate;
     * reordering either side swaps the fields.
     */
    public StringCursorEntity(Parcel source)
    {
        this.currentIndex = source.readString();
        this.nextIndex = source.readString();
        // writeValue records a type tag, so a null estimate survives the round trip as null; the
        // null class loader is enough because Long is a platform type.
        this.estimatedNumberOfResults = (Long) source.readValue(null);
    }

    @Override
    public int describeContents()
    {
        // Zero reports that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1)
    {
        dest.writeString(this.currentIndex);
        dest.writeString(this.nextIndex);
        dest.writeValue(this.estimatedNumberOfResults);
    }

    public String getCurrentIndex()
    {
        return currentIndex;
    }

    public Long getEstimatedNumberOfResults()
    {
        return estimatedNumberOfResults;
    }

    public String getNextIndex()
    {
        return nextIndex;
    }

    public void setCurrentIndex(String currentIndex)
    {
        this.currentIndex = currentIndex;
    }

    public void setEstimatedNumberOfResults(Long estimatedNumberOfResults)
    {
        this.estimatedNumberOfResults = estimatedNumberOfResults;
    }

    public void setNextIndex(String nextIndex)
    {
        this.nextIndex = nextIndex;
    }

    /**
     * Android finds this field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<StringCursorEntity> CREATOR = new Parcelable.Creator<StringCursorEntity>()
    {
        @Override
        public StringCursorEntity createFromParcel(Parcel source)
        {
            return new StringCursorEntity(source);
        }

        @Override
        public StringCursorEntity[] newArray(int size)
        {
            return new StringCursorEntity[size];
        }
    };
}
