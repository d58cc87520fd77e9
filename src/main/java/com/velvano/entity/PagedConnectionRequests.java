/*
 * Holds a list of ConnectionRequest results together with a cursor, as plain fields with
 * accessors; it is not Parcelable, and both fields stay null until set.
 */
package com.velvano.entity;

import java.util.List;

public class PagedConnectionRequests {

    private List<ConnectionRequest> results;
    private CursorEntity cursor;

    /**
     * Getters and Setters
     */
    public CursorEntity getCursor() {
        return this.cursor;
    }

    public List<ConnectionRequest> getResults() {
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<ConnectionRequest> results) {
        this.results = results;
    }

}
