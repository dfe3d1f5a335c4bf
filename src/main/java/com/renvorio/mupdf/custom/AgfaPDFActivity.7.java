package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class AgfaPDFActivity extends Activity
	{

	public int	currentMuPDFIndex;

	public static boolean needAdjust = false;

	ProgressDialog	mProgressDialog			= null;
	public boolean reloadbmWebView			= false;
	public boolean reloadConformationWebView		= false;
	public boolean reloadCompanyInfonWebView	= false;
	public boolean reloadSearch			= false;

	Dialog			infoWebViewDialog;
	Dialog			webViewDialog;
	Dialog			deprecatedSearchDialog	= null;

	public WebView	bmWebView;
	public String	companyInfo;
	public String	dialogheader;
	public String	dialogcontent;

	boolean	hideButtons	= false;
	boolean	isLandscape	= false;

	public String	deprecatedSearchDialogText	= null;

	ImprintDialogLayout	imprintDialogLayout					= null;
	String				imprintDialogLayoutHeaderText		= null;
	String				imprintDialogLayoutHTMLContentText	= null;

	ChildBrowserLayout	mLazyChildBrowserLayout				= null;
	ChildBrowserLayout	mLazyChildBrowserLayoutEDCPlusPlus;

	JSONArray	pdfSections	= null;


	public static float maxPortraitZoom = 0.0f;
	public static float maxLandscapeZoom = 0.0f;
	public static int dropDownBGColor = 0;
	public static int dropDownTextColor = 0;
	
	public static boolean isCustomizedColor = false;
	public static boolean isZoomCustomized = false;
	public static boolean isDropDownCustomized = false;
	

	public static int defaultMenuBackgroundColor;
	public static int primaryColor;
	public static int secondaryColor;
	public static int tertiaryColor;
	public static int pageBackgroundColor;
	public static int iconColor;
	public static int searchIconColor;
	public static int sectionTopHeaderTextColor;
	public static int resultsHeader;
	public static int resultsHeaderBackgroundColor;
	public static int searchBoxColor;
	public static boolean hyperlinkOpacity = false;
	public static int highlightColor;
	public static int highlightAlpha;
	
	public static int	sectionTopHeaderColor;
	public static int	sectionNavTableHeaderTextColor;
	public static int	sectionNavTableHeaderColor;
	public static int sectionListTextColor;
	public static int  sectionListSeparatorColor;
	public static int  sectionListBackgroundColor;
	public static int  sectionBookmarkIconColor;
	public static int tocBackgroundActive;
	

	public static boolean	bTocShowOnePage	= false;

	public String		thumbnailDir;

	public int				savedPDFIndex;

	TreeMap<String, Integer>	mPdfPageIndex;

	// Parses the document JSON. A missing "sections" array throws before any static is changed.
	// Every colour key is optional: a missing key makes get() throw, the empty catch skips it, and
	// the field keeps its previous value. These fields are static, so that value may come from an
	// earlier activity instance.
	void parseJSONData(String stringJSON) throws JSONException
		{
		JSONObject	jObj		= new JSONObject(stringJSON);
		// PDF
		JSONArray	sections	= jObj.getJSONArray("sections");

		//set default color
		primaryColor = Color.argb(255, 0, 0, 0);
		secondaryColor = Color.argb(255, 224, 224, 224);
		tertiaryColor = Color.argb(255, 247, 247, 247);

		JSONObject jObjEntry;
		try 
			{
			jObjEntry = (JSONObject) jObj.get("primaryColor");
			primaryColor = decodeColor(jObjEntry);
			// This method only ever sets isCustomizedColor to true, never back to false, so one
			// customised key is enough.
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("secondaryColor");
			secondaryColor = decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("tertiaryColor");
			tertiaryColor = decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("defaultMenuBackgroundColor");
			defaultMenuBackgroundColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("sectionTopHeaderText");
			sectionTopHeaderTextColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("resultsHeader");
			resultsHeader =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("resultsHeaderBackground");
			resultsHeaderBackgroundColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("sectionListText");
			sectionListTextColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionNavTableHeader");
		sectionNavTableHeaderColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionTopHeader");
		sectionTopHeaderColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		
		
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionNavTableHeaderText");
		sectionNavTableHeaderTextColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionListSeparator");
		sectionListSeparatorColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionListBackground");
		sectionListBackgroundColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionBookmarkIcon");
		sectionBookmarkIconColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("ToCbackgroundActive");
		tocBackgroundActive =  decodeColor(jObjEntry);
		
		isCustomizedColor = true;
		}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("iconColor");
			iconColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("searchIconColor");
			searchIconColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("pageBackground");
			pageBackgroundColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}	
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("searchBoxColor");
			searchBoxColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}	
			catch (JSONException e)
			{
			} 
		//--------------- Use default settings for Highlights unless the following conditions are met
		try 
			{
			//Check for tag edcEnableHighlights, if yes, then continue otherwise, use default values
			if (jObj.getBoolean("edcEnableHighlights"))
			   {
			   // These defaults are set before the optional keys are read. If a later read throws,
			   // for example "green" is missing, the defaults stay and hyperlinkOpacity is still
			   // true.
			   hyperlinkOpacity = true;
			   highlightColor = 0xFF0000FF; // Blue --- default color
			   highlightAlpha = 90; // default alpha value
			   if (jObj.has("edcHighlightColor") && jObj.has("edcHighlightAlpha"))
				   {
				   // Both edcHighlightColor and edcHighlightAlpha exist 
				   jObjEntry = (JSONObject) jObj.get("edcHighlightColor");
				   int r = jObjEntry.getInt("red");
				   int g = jObjEntry.getInt("green");
				   int b = jObjEntry.getInt("blue");
				   // An alpha inside the colour object wins over edcHighlightAlpha. Both are
				   // fractions scaled to 0..255 and truncated, e.g. 0.35 * 255 = 89.25 -> 89.
				   if (jObjEntry.has("alpha")) 
					   {
					   // alpha given inside the color object
					   highlightAlpha =  (int) ((float) jObjEntry.getDouble("alpha")*255f);
					   }
				   else  
					   {
					   // alpha taken from edcHighlightAlpha
					   highlightAlpha =  (int) ((float) jObj.getDouble("edcHighlightAlpha")*255f); 
					   }

				   highlightColor = Color.argb(highlightAlpha, r, g, b);
				   }
				else if (jObj.has("edcHighlightColor"))
					{
					// no edcHighlightAlpha, but edcHighlightColor exists  
					jObjEntry = (JSONObject) jObj.get("edcHighlightColor");
					// On this path highlightAlpha keeps the default 90, and the colour's alpha
					// comes from decodeColor.
					highlightColor = decodeColor(jObjEntry);
					}
				//No edcHighlightColor --- use default values 
			  }
			  
			}	
			catch (JSONException e)
			{
			} 
		//--------------------------------------------------------------------------------
		
		dropDownBGColor = Color.argb(255, 255, 255, 255);
		dropDownTextColor = Color.argb(255, 0, 0, 0);
		isDropDownCustomized = true;
			
		try 
			{
			// dropDownBG is decoded first. If dropDownText is then missing, the background is kept
			// and the text stays black.
			if (jObj.has("dropDownBG")) {
				jObjEntry = (JSONObject) jObj.get("dropDownBG");
				dropDownBGColor =  decodeColor(jObjEntry);
				jObjEntry = (JSONObject) jObj.get("dropDownText");
				dropDownTextColor =  decodeColor(jObjEntry);
				
			} 
			}	
		catch (JSONException e)
			{
			} 
		


		try 
			{
			// isZoomCustomized needs both keys. If only maxPortraitZoom exists, it is still
			// assigned, but the flag is not set.
			maxPortraitZoom = (float) jObj.getDouble("maxPortraitZoom");
			maxLandscapeZoom = (float) jObj.getDouble("maxLandscapeZoom");
			isZoomCustomized = true;
			}
		catch (JSONException e) 
			{
			}



		try 
			{
			// Absent or non-boolean values both give false.
			bTocShowOnePage	= jObj.has("edcTocShowOnePage") ? jObj.getBoolean("edcTocShowOnePage") : false;
			}
		catch (JSONException e) 
			{
			bTocShowOnePage	= false;
			}

		pdfSections = sections;

		// Must run after pdfSections is assigned, and needs mPdfPageIndex to be non-null.
		setupPageMapToPdf(pdfSections);
		}


	/*************************************************************************************************
	 * setupPageMapToPdf
	 * <p>
	 * Translate from a page number to the corresponding MuPDF page index value.
	 *
	 *************************************************************************************************/
	void setupPageMapToPdf(JSONArray pdfSections)
		{
		Log.v("AgfaPDFActivity", "setupPageMap: Create Map Page Number to Pdf Index");

		int	sectionCount	= pdfSections.length();
		// The PDF index runs across all sections and advances only when a new page number is
		// added. Example: section A has pages "1","2" and section B has "2","3", giving 1->0,
		// 2->1, 3->2.
		int index = 0;
		for (int i = 0; i < sectionCount; i++)
			{
			// A bad entry drops the rest of that section only. Pages already mapped keep their
			// indexes, and the count goes on in the next section.
			try 
				{
				JSONObject		jObjEntry	= (JSONObject) pdfSections.get(i);
				String sectionName		= (String) jObjEntry.getString("name");

				// The map keys are strings, so the TreeMap orders them lexically ("10" before
				// "2"). Lookups must use the same string form as "displayOrder".
				JSONArray	pages		= jObjEntry.getJSONArray("pages");

				int	pagesCount	= pages.length();
				for (int p = 0; p < pagesCount; p++)
					{
					JSONObject	page		= (JSONObject) pages.getJSONObject(p);

					String		pageNumber	= page.getString("displayOrder");

					// Only the first occurrence of a page number gets a PDF index
					if(!mPdfPageIndex.containsKey(pageNumber))
					{
					Log.v("AgfaPDFActivity", "setupPageMap: Section" + sectionName + ", PageId: " + pageNumber + ", PdfIndex: " +index );

					mPdfPageIndex.put(pageNumber, index);
					index ++;
					}
					}
				} 
			catch (JSONException e) 
				{
				e.printStackTrace();
				}
			}
		}


	@Override
	protected void onStart()
		{
		super.onStart();
		// Set on every start, including restarts after onStop.
		needAdjust = true;
		}

	
	@Override
	protected void onStop()
		{
		super.onStop();

		// Dismissed here so no dialog window outlives the stopped activity. It is nulled so a
		// later stop does not dismiss it again.
		if (mProgressDialog != null)
			{
			mProgressDialog.dismiss();
			mProgressDialog = null;
			}
		}


	public void cleanThumbnail(String documentName)
		{
		// DIRECTORY_DCIM and documentName are joined with no separator, so documentName must
		// supply its own leading "/", e.g. "/doc" -> DCIM/doc.
		File dir = new File (Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM+documentName );
		if (dir.isDirectory())
			{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
				{
				new File(dir, children[i]).delete();
				}
			// Only plain files are deleted above, so if subdirectories remain, this delete fails
			// and the folder stays.
			dir.delete();
			}
		}


	// Create color selector for background
	public StateListDrawable makeSelector(int bg_color) {
	    StateListDrawable res = new StateListDrawable();
	    // A StateListDrawable uses the first state that matches, so the pressed state must come
	    // before the empty state set, which matches everything.
	    res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bg_color));
	    res.addState(new int[]{}, new ColorDrawable(sectionListBackgroundColor));
	    return res;
	}
	// Same as makeSelector, but the idle colour is sectionNavTableHeaderColor.
	public StateListDrawable makeFooterBookmarkSelector(int bg_color) {
	    StateListDrawable res = new StateListDrawable();
	    res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bg_color));
	    res.addState(new int[]{}, new ColorDrawable(sectionNavTableHeaderColor));
	    return res;
	}
	


	// Shortens the text one character at a time until its measured width is at most maxLength
	// pixels. The measurement uses a 1.3 horizontal scale, so it trims more than the plain text
	// width needs.
	public void cutOffTextAsNeeded(TextView viewBeingModified, int maxLength) 
		{
		String text = (String) viewBeingModified.getText();
		Paint	p	= new Paint();
		p.setTextScaleX(1.3f);
		p.setTextSize(viewBeingModified.getTextSize());
		boolean didRemoveText = false;
		float textLen = p.measureText(text);
		for (;textLen > maxLength;textLen = p.measureText(text))		
			{
			didRemoveText = true;
		    text = text.substring(0, text.length() - 1);
			}
		
		if (didRemoveText)
			{
			// Three more characters make room for the ellipsis. Example: text that fits at 10
			// characters ends up as 7 characters + "...".
			text = text.substring(0, Math.max(0, text.length() - 3));
	    	text += "...";
			}
		viewBeingModified.setText(text);
		}


	
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);
		// This changes the live field, not just the saved copy. In portrait on a non-smartphone,
		// an even index moves back by one, e.g. 4 -> 3. Index 0 goes to -1 and is clamped back to
		// 0.
		if (!isLandscape)
			{
			if (currentMuPDFIndex % 2 == 0 && !isSmartphone())
				{
				--currentMuPDFIndex;
				}
			if (currentMuPDFIndex < 0)
				currentMuPDFIndex = 0;
			}
		// BM
		if (bmWebView != null && bmWebView.getVisibility() == View.VISIBLE)
			{
			savedInstanceState.putBoolean("reloadbmWebview", true);
			
			}
		// Confirmation dialog
		if (webViewDialog!=null && webViewDialog.isShowing())
			{
			savedInstanceState.putBoolean("reloadConfirmationWv", true);
			savedInstanceState.putString("thumbnailDir", thumbnailDir);
			// Dismissed after being flagged, so the restore path can rebuild it from the saved
			// strings.
			webViewDialog.dismiss();
			}
		// Information
		if (infoWebViewDialog!=null && infoWebViewDialog.isShowing())
			{
			savedInstanceState.putBoolean("reloadInformationWv", true);
			savedInstanceState.putString("companyInfo", companyInfo);
			savedInstanceState.putString("dialogheader", dialogheader);
			savedInstanceState.putString("dialogcontent", dialogcontent);
			infoWebViewDialog.dismiss();
			}
		//Search textView 
		if (reloadSearch)
			{
			savedInstanceState.putBoolean("reloadSearch", true);
			//Save the valid search txt
			if (deprecatedSearchDialogText!=null)
				{
				savedInstanceState.putString("deprecatedSearchDialogText", deprecatedSearchDialogText);
				}
			}
		if (hideButtons) // Indicate if buttons are hidden 
			{
			savedInstanceState.putBoolean("hideButtons", true);
			}

		// Together with the else branch, this saves the larger of savedPDFIndex and
		// currentMuPDFIndex, e.g. saved 5, current 3 -> 5. savedPDFIndex is not changed here.
		if ((savedPDFIndex!=currentMuPDFIndex)&&(savedPDFIndex==0)){
			savedInstanceState.putInt("savedPDFIndex", currentMuPDFIndex);
		}
		else
		{
			if(currentMuPDFIndex > savedPDFIndex)
			{
				savedInstanceState.putInt("savedPDFIndex", currentMuPDFIndex);
			}
			else
			{
				savedInstanceState.putInt("savedPDFIndex", savedPDFIndex);
			}
		}
		// save the current page

		savedInstanceState.putInt("currentMuPDFIndex", currentMuPDFIndex);

		// Indicate that the start up progress dialog has been removed
		savedInstanceState.putBoolean("REMOVE_STARTUP_PROGRESS_DIALOG", true);

		// Child browser, EDC++ viewer, deprecated search and imprint dialogs are saved only below
		// API 11. The restore path reads them under the same check.
		if (android.os.Build.VERSION.SDK_INT < 11)
			{
			// Child Browser
			if (mLazyChildBrowserLayout != null && mLazyChildBrowserLayout.dialog.isShowing())
				{
				savedInstanceState.putBoolean("mLazyChildBrowserLayout", true);
				savedInstanceState.putString("mChildBrowserUrl", mLazyChildBrowserLayout.childWebView.getUrl());
				}
			else
				{
				//Not showing
				savedInstanceState.putBoolean("mLazyChildBrowserLayout",false);
				}
			//EDC++ Viewer	
			
			if (mLazyChildBrowserLayoutEDCPlusPlus != null && mLazyChildBrowserLayoutEDCPlusPlus.dialog.isShowing())
				{
				savedInstanceState.putBoolean("mLazyChildBrowserLayoutEDCPlusPlus", true);
				String childBrowserUrl = mLazyChildBrowserLayoutEDCPlusPlus.childWebView.getUrl();
				savedInstanceState.putString(AgfaStaticConvenience.edcPlusPlusURL, childBrowserUrl);
				}
			else
				{
				//Not showing
				savedInstanceState.putBoolean("mLazyChildBrowserLayoutEDCPlusPlus",false);
				}
			//Deprecated search text view
			if (deprecatedSearchDialog != null && deprecatedSearchDialog.isShowing()) 
				{
				savedInstanceState.putBoolean("DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION", true);
				savedInstanceState.putString("DEPRECATED_SEARCH_DIALOG_TEXT",deprecatedSearchDialogText);
				}
			else
				{
				savedInstanceState.putBoolean("DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION",false);
				// Dropped so a dialog that is not showing is not kept across the rotation.
				deprecatedSearchDialog = null;
				}
			//Imprint dialog
			if (imprintDialogLayout != null && imprintDialogLayout.dialog != null && imprintDialogLayout.dialog.isShowing()) 
				{
				savedInstanceState.putBoolean("IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION", true);
				savedInstanceState.putString("IMPRINT_DIALOG_LAYOUT_HEADERTEXT", imprintDialogLayoutHeaderText);
				savedInstanceState.putString("IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT", imprintDialogLayoutHTMLContentText);
				}
			else
				{
				savedInstanceState.putBoolean("IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION",false);
				}
			

			}



		}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
			{
			// getInt returns 0 when the key is absent.
			currentMuPDFIndex = savedInstanceState.getInt("currentMuPDFIndex");

	//------------------------------------------------------------------------

			reloadbmWebView = savedInstanceState.getBoolean("reloadbmWebview",false);
			reloadSearch = savedInstanceState.getBoolean("reloadSearch",false);
		
			
			hideButtons  = savedInstanceState.getBoolean("hideButtons",false);

			reloadConformationWebView = savedInstanceState.getBoolean("reloadConfirmationWv",false);
			thumbnailDir = savedInstanceState.getString("thumbnailDir");

			reloadCompanyInfonWebView = savedInstanceState.getBoolean("reloadInformationWv",false);
			companyInfo = savedInstanceState.getString("companyInfo");
			dialogheader = savedInstanceState.getString("dialogheader");
			dialogcontent = savedInstanceState.getString("dialogcontent");

			
			
			
			boolean anyDialogShown = false;
			
			if (android.os.Build.VERSION.SDK_INT < 11)
				{
				//Child Browser
				
				boolean bool = savedInstanceState.getBoolean("mLazyChildBrowserLayout");
				// getBoolean returns false for a missing key, so a bundle saved without these
				// entries restores no dialogs.
				if (bool) 
					{
					anyDialogShown = true;
					String str = savedInstanceState.getString("mChildBrowserUrl");

					if (mLazyChildBrowserLayout == null) 
						{
						LayoutInflater inflater = LayoutInflater.from(this);
						mLazyChildBrowserLayout = new ChildBrowserLayout(this, inflater);
						}
					// full() is called before the URL is shown. The EDC++ viewer below skips it.
					mLazyChildBrowserLayout.full();
					mLazyChildBrowserLayout.showWithUrl(str);	
					}
				//EDC++ Viewer
				bool = savedInstanceState.getBoolean("mLazyChildBrowserLayoutEDCPlusPlus");
				if (bool) 
					{
					anyDialogShown = true;
					String edcFile = savedInstanceState.getString(AgfaStaticConvenience.edcPlusPlusURL);//URL to be loaded in the EDC++ viewer
					
					if (mLazyChildBrowserLayoutEDCPlusPlus == null) 
						{
						LayoutInflater inflater = LayoutInflater.from(this);
						mLazyChildBrowserLayoutEDCPlusPlus = new ChildBrowserLayout(this, inflater, true);//EDC++ viewer mode
						}
					mLazyChildBrowserLayoutEDCPlusPlus.showWithEDCPluPlusURL(edcFile);	
					}

				//Deprecated search text
				
				bool = savedInstanceState.getBoolean("DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION");
				if (bool) 
					{
					anyDialogShown = true;
					deprecatedSearchDialogText = savedInstanceState.getString("DEPRECATED_SEARCH_DIALOG_TEXT");
					}
				else
					{
					// Null here tells onPostRestoreInstanceStateDeprecated not to rerun the
					// search.
					deprecatedSearchDialogText = null; //Indicate that it is not shown
					}

				//Imprint dialog
				bool = savedInstanceState.getBoolean("IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION");
				if (bool) 
					{
					anyDialogShown = true;
					String title = savedInstanceState.getString("IMPRINT_DIALOG_LAYOUT_HEADERTEXT");
					String body = savedInstanceState.getString("IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT");
					showImprintDialog(title, body);
					}
				// Toggled once, however many dialogs were reopened.
				if (anyDialogShown)
					{
					toggleButtonAndPickerControlVisibility();
					}

				}

			}
		}
		
		// Reruns the saved search text restored by onRestoreInstanceState, and does nothing when
		// that text is null.
		void onPostRestoreInstanceStateDeprecated()
			{
			if (deprecatedSearchDialogText != null)
				{
				edcPlusPlusBar_searchFunction(deprecatedSearchDialogText);
				}
			}
	}
