package com.renvorio.mupdf.custom;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Pojo class wrapping the pages that the bookmark confirmation offers.
 */
public class BookMarksConfirmation {
    @Expose
    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    public BookMarksConfirmation withBookmarks(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        return this;
    }
}
