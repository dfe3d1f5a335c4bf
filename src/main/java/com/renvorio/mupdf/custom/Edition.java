package com.renvorio.mupdf.custom;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Pojo class wrapping the bookmarked pages of one edition.
 */
public class Edition {
    /**
     * The edition key
     */
    @Expose
    private String id;

    /**
     * The bookmarked pages
     */
    @Expose
    private List<Page> pages = new ArrayList<Page>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }
}
