/*
 * Stand-in for Smart AdServer's SDK ad description (com.smartadserver.android.library.model.SASAdElement),
 * which no registry here serves: see ui/SASAdView.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {
}
