/*
 * Holds the descriptive state of one PDF page as a serializable, mutable record: its identity,
 * display order, color, section membership, section-layout flags and a highlight flag. Callers
 * fill it through setters and read it back through getters; only the color pair and the parsed
 * display order involve any logic. The integer id also serves as the page number and page name.
 */
package com.artifex.mupdflib;

import android.graphics.Color;
import android.view.Gravity;

import java.io.Serializable;

public class PdfPage implements Serializable {
    /**
     * Four getters read this one value: getId, getIdStr, getPageNumber and getPageName. Changing
     * it renumbers and renames the page at once.
     */
    private int mId = 0;

    /**
     * Stored as text. getDisplayOrder parses it on every call, so a null or non-numeric value
     * throws NumberFormatException there, not when it is set.
     */
    private String mDisplayOrder;

    private int mIndex = 0;

    /**
     * The string and int forms of the color are kept in step by both color setters. Until one
     * runs, mColorStr is null while mColor is black.
     */
    private String mColorStr;
    private int mColor = Color.BLACK;

    private String mSectionName;

    private String mPages;
    private String mPage;

    private int mPageCount = 0;

    private boolean mCenterOfSection = false;
    private boolean mSectionTotalEven = false;
    private boolean mEndOfSection = false;

    private int mSectionNameAlignment = Gravity.CENTER;

    private String mDisplaySectionName = "";

    /**
     * Has no initializer, so it reads 0 until setSectionIndex is called.
     */
    private int sectionIndex;

    public int getId() {
        return mId;
    }

    public String getIdStr() {
        return String.valueOf(mId);
    }
    public int getPageNumber() {
        return mId;
    }

    public String getPageName() {
        return String.valueOf(mId);
    }
    public void setId(int id) {
        mId = id;
    }

    public String getDisplayOrderStr() {
        return mDisplayOrder;
    }

    public void setDisplayOrderStr(String displayOrder) {
        mDisplayOrder = displayOrder;
    }
    public int getDisplayOrder() {
        return Integer.parseInt(mDisplayOrder);
    }

    public String getColorStr() {
        return mColorStr;
    }

    public void setColorStr(String newColor) {
        // The text is stored before parsing. Color.parseColor accepts forms such as "#RRGGBB" and
        // throws IllegalArgumentException for text it cannot parse.
        mColorStr = newColor;
        mColor = Color.parseColor(newColor);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int newColor) {
        // The string form is derived from the int, so getColorStr reflects this color after the
        // call.
        mColorStr = PdfUtils.colorToHexStr(newColor);
        mColor = newColor;
    }
    public int getIndex() {
        return mIndex;
    }
    public String getIndexStr() {
        return String.valueOf(mIndex);
    }
    public void setIndex(int index) {
        this.mIndex = index;
    }
    public String getSectionName() {
        return mSectionName;
    }

    public void setSectionName(String sectionName) {
        mSectionName = sectionName;
    }

    public String getPages() {
        return mPages;
    }

    public void setPages(String pages) {
        mPages = pages;

    }

    public String getPage() {
        return mPage;
    }

    public void setPage(String page) {
        mPage = page;

    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    public boolean isCenterOfSection() {
        return mCenterOfSection;
    }

    public void setCenterOfSection(boolean centerOfSection) {
        mCenterOfSection = centerOfSection;
    }

    public boolean isSectionTotalEven() {
        return mSectionTotalEven;
    }

    public void setSectionTotalEven(boolean sectionTotalEven) {
        mSectionTotalEven = sectionTotalEven;
    }

    public boolean isEndOfSection() {
        return mEndOfSection;
    }

    public void setEndOfSection(boolean endOfSection) {
        mEndOfSection = endOfSection;
    }

    public String getDisplaySectionName() {
        return mDisplaySectionName;
    }

    public void setDisplaySectionName(String displaySectionName) {
        mDisplaySectionName = displaySectionName;
    }

    public int getSectionNameAlignment() {
        return mSectionNameAlignment;
    }

    public void setSectionNameAlignment(int sectionNameAlignment) {
        mSectionNameAlignment = sectionNameAlignment;
    }

    public void setSectionIndex(int index) {
         sectionIndex = index;
    }
    public int getSectionIndex() {
        return sectionIndex;
    }

    /**
     * Unlike the other state, this flag is a public field with no accessor, and callers change it
     * directly.
     */
    public boolean shouldHighlight = false;

}
