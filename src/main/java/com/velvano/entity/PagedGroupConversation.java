/*
 * Holds a list of GroupMessage results and a cursor through plain accessors; it is not Parcelable
 * and both fields start null.
 */
package com.velvano.entity;

import java.util.List;

public class PagedGroupConversation {

    private List<GroupMessage> results;
    private CursorEntity cursor;


    public CursorEntity getCursor() {
        return this.cursor;
    }

    public List<GroupMessage> getResults() {
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<GroupMessage> results) {
        this.results = results;
    }


}
