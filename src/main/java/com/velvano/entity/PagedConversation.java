/*
 * Holds a raw-typed list of Message results and a cursor with plain accessors; nothing is
 * initialized, so both stay null until their setters run.
 */
package com.velvano.entity;

import java.util.List;

public class PagedConversation {

    private List<Message> results;
    private CursorEntity cursor;


    public CursorEntity getCursor() {
        return this.cursor;
    }

    public List<Message> getResults() {
        return this.results;
    }

    public void setCursor(CursorEntity cursor) {
        this.cursor = cursor;
    }

    public void setResults(List<Message> results) {
        this.results = results;
    }


}
