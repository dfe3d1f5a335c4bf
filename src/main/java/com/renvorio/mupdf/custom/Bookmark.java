package com.renvorio.mupdf.custom;

import com.google.gson.annotations.Expose;

/**
 * Pojo class wrapping one page offered in the bookmark confirmation, and whether it is bookmarked.
 */
public class Bookmark {
    @Expose
    private int page;

    /**
     * 1 when the page is bookmarked, else 0
     */
    @Expose
    private int isBookmarked;

    @Expose
    private String thumbnail;

    @Expose
    private String editionName;

    @Expose
    private String kioskTitle;

    public void setPage(int page) {
        this.page = page;
    }

    public void setIsBookmarked(int isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setEditionName(String editionName) {
        this.editionName = editionName;
    }

    public void setKioskTitle(String kioskTitle) {
        this.kioskTitle = kioskTitle;
    }
}
