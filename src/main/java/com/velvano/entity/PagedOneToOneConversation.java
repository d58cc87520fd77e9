/*
 * Holds a list of OneToOneMessage results and a cursor with plain accessors; neither is
 * initialized, so a fresh instance returns null from both getters.
 */
package com.velvano.entity;

import java.util.List;

public class PagedOneToOneConversation {

    private List<OneToOneMessage> results;
    private CursorEntity cursor;


    public CursorEntity getCursor() {
        return this.cursor;
    }

    public List<OneToOneMessage> getResults() {
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<OneToOneMessage> results) {
        this.results = results;
    }


}
