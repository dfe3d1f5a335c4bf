package com.renvorio.mupdf.custom;

import com.google.gson.annotations.Expose;

/**
 * Pojo class wrapping page attribute .
 */
public class Page {
    /**
     * The actual page number
     */
    @Expose
    private int page;

    /**
     * The page index, -1 when not set
     */
    @Expose
    private int pageIndex = -1 ;

    /**
     * Thumbnail string
     */
    @Expose
    private String thumbnail;

    @Expose
    private String editionName;

    /**
     * Getter method for page.
     *
     * @return page
     */
    public int getPage() {
        return page;
    }

    /**
     * Getter method for pageIndex.
     *
     * @return pageIndex
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Set both pageIndex and PageNumber
     * @param pageNumber
     * @param pageIndex
     */
    public void setPage(int pageNumber, int pageIndex){
        this.page = pageNumber;
        this.pageIndex = pageIndex;
    }

    /**
     * Setter method for page.
     *
     */
    public void setPage(int page) { setPage(page, -1); }

    /**
     * Setter method for pageIndex.
     *
     * @param pageIndex
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Page withPage(int page) {
        this.page = page;
        return this;
    }

    /**
     * Getter method for thumbnail.
     *
     * @return thumbnail
     */
    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Setter method for thumbnail.
     *
     * @param thumbnail
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Page withThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    /**
     * Getter method for edition Name.
     *
     * @return editionName
     */
    public String getEditionName(){
        return editionName;
    }

    /**
     * Getter method for kiosk Name.
     *
     * @return kioskTitle
     */
    public String getKioskTitle(){
        return kioskTitle;
    }

    /**
     * Setter method for editionName.
     *
     */

    public void setEditionName(String editionName){
        this.editionName = editionName;
    }

    /**
     * Setter method for kioskTitle.
     *
     */
    public void setKioskTitle(String kioskTitle){
        this.kioskTitle = kioskTitle;
    }



    public Page withEditionName(String editionName){
        this.editionName = editionName;
        return this;
    }

    @Expose
    private String kioskTitle;
}
