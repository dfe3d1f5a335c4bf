/*
 * Holds one color parse result: an ARGB int and whether parsing succeeded.
 */
package com.artifex.mupdflib;

public class parsedColor {
    public boolean valid;
    public int color;
    public void parsedColor(){
        valid = false;
        color = 0;
    }
}
