/*
 * Holds the list of bookmarked editions that Gson reads and writes.
 */
package com.renvorio.mupdf.custom;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Pojo class wrapping bookmarks.json: the editions with bookmarked pages.
 */
public class BookMarks {
    /**
     * Starts empty rather than null.
     */
    @Expose
    private List<Edition> editions = new ArrayList<Edition>();

    public List<Edition> getEditions() {
        return editions;
    }

    /**
     * Returns this so calls can chain.
     */
    public BookMarks withEditions(List<Edition> editions) {
        this.editions = editions;
        return this;
    }
}
