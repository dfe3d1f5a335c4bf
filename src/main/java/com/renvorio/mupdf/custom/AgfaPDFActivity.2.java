package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.renvorio.mupdf.custom.sqlite_search.SearchSQLiteWrapper;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.R;
import com.artifex.mupdfdemo.TextWord;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity 
{
	MuPDFCore  	                 core;
	int   				         mPages;           // number of pages return by MuPDFCore
	AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked = null;
	
	boolean    bookmarks = false; 
	public String thumbnailDir = null;
	public String bmJsonDirLocation;
	boolean    isSoftInputKeyboardOn = false;
	
	// LinkedHashMap keeps editions in insertion order when iterated.
	public Map<String, List<Page>> mEditionPageMap = new LinkedHashMap<String, List<Page>>();
	
	// SearchDialogFragment is used by AgfaPDFActivity when device SDK > 11  
	SearchDialogFragment searchDialogFragment = null; 
	
	/**
	 * Is activity in Landscape or Portrait orientation?
	 */
	boolean isLandscape = false;
	
	// -1 means no page has been added to the current result list yet.
	public int pageNumAdded = -1; 
	
	public ImageButton btn_home_back;
	public Drawable backIcon;
	public WebView bmWebView;
	
	public String editionKey;
	public TextView homeBtnTextView;
	Menu hideMenu;

	
	public static int NOTIFYINDEXCHANGED_PAGE_LINK = 3;

	/**
	 * EDC++ Bar stuff
	 */
	RelativeLayout deprecatedEDCPlusPlusBar;
	public String deprecatedSearchDialogText = null;
	Dialog    deprecatedSearchDialog = null;
	public static int resultsHeader;
	FragmentTransaction transaction;
	AsyncTask<Void, Integer, ArrayList<SearchAdapterWordEntry>> searchFunctionTask;

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			toggleButtonAndPickerControlVisibility();
			return true;
		}
	}

	public void launchBookMarklistWebView()
	{
		// The bookmark file is rewritten only when there are pages to write. Otherwise the
		// existing file is loaded as it is.
		if(!mEditionPageMap.isEmpty())
		{
			writeBookMarkJson();
		}
		homeBtnTextView.setText("+");
		btn_home_back.setTag(backIcon);
		bookmarks = true;

		// This assumes the options menu is already created and has at least four items.
		hideMenu.getItem(0).setVisible(false);
		if(hideMenu.getItem(1).isVisible())
			hideMenu.getItem(1).setVisible(false);
		hideMenu.getItem(2).setVisible(false);
		hideMenu.getItem(3).setVisible(false);
		bmWebView = (WebView)findViewById(R.id.bookmarkwebview);
		
		bmWebView.setWebViewClient(new BookMarkWebViewClient());
		WebSettings settings =  bmWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setAllowFileAccessFromFileURLs(true);
		
		// The web page gets the directory above "editions". For "/x/files/editions/e1" that is
		// "/x/files/".
		int files = thumbnailDir.indexOf("editions");
		String filesLocation = thumbnailDir.substring(0, files);
		
		// Keeping "/" unencoded leaves the paths readable to the page. editionKey is encoded in
		// full.
		bmWebView.loadUrl("file:///android_asset/www/edc.html?bookmarks="+Uri.encode(bmJsonDirLocation+"/bookmarks.json", "/")+"&edition="+Uri.encode(editionKey)+"&path="+Uri.encode(filesLocation, "/")+"&view=bookmarks");
        bmWebView.setVisibility(View.VISIBLE);
        
        final GestureDetector gd = new GestureDetector(this, new MyGestureDetector());
        View.OnTouchListener gl = new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    return gd.onTouchEvent(event);
            }
       };
       
       // Single confirmed taps on the bookmark view toggle the button and picker controls.
       bmWebView.setOnTouchListener(gl);
	}

	@SuppressLint("NewApi")
	void applyEDCPPBarAfterSetContentView()
	  {
		// On API 11 and above nothing is built here.
		if(Build.VERSION.SDK_INT < 11)
		{
			boolean isTablet = (getResources().getConfiguration().screenLayout >= 3);
			
			float heightOfBar;
			float editTextLength;
			if(isTablet)
			{
				// Sizes are in dp and converted to pixels for the current density. For example,
				// 56dp at density 2.0 is 112 px.
				heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
				editTextLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
			}
			else if(isLandscape)
			{
				heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
				editTextLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
			}
			else
			{
				heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
				editTextLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
			}
			
			deprecatedEDCPlusPlusBar = new RelativeLayout(this);
			
			ImageButton homeButton = new ImageButton(this);
			homeButton.setBackgroundColor(Color.TRANSPARENT);
			Drawable homeDrawable = getResources().getDrawable(R.drawable.icon_home_2x);
			homeButton.setImageDrawable(homeDrawable);
			RelativeLayout.LayoutParams relativeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, which turns the rule on.
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
			homeButton.setLayoutParams(relativeParams);
			homeButton.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v)
			{
				 // Calling super skips any onBackPressed override in this activity.
				 AgfaPDFActivity.super.onBackPressed();
			}});
			deprecatedEDCPlusPlusBar.addView(homeButton);
			
			final EditText editText = new EditText(this);
			// The search field starts hidden. Searching runs only when it is shown and submitted.
			editText.setVisibility(View.GONE);
			editText.setOnClickListener(new OnClickListener() { @Override public void onClick(View v)
			{
				Log.v("AgfaPDFActivity", "deprecatedSearch OnClickListener");
				isSoftInputKeyboardOn = true;
			}});
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
			editText.setOnEditorActionListener(new EditText.OnEditorActionListener() { @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean performedAction = false;
				// Only the Done action searches. Other actions return false so default IME
				// handling continues.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					isSoftInputKeyboardOn=false;
					String text = v.getText().toString();
					edcPlusPlusBar_searchFunction(text);
					performedAction = true;
				}
				
				return performedAction;
			}});
			RelativeLayout.LayoutParams relativeParams1 = new LayoutParams( (int)editTextLength, LayoutParams.WRAP_CONTENT);
			relativeParams1.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			editText.setLayoutParams(relativeParams1);
			deprecatedEDCPlusPlusBar.addView(editText);
			
			ImageButton settingsButton = new ImageButton(this);
			settingsButton.setBackgroundColor(Color.TRANSPARENT);
			Drawable settingsDrawable = getResources().getDrawable(R.drawable.icon_settings);
			settingsButton.setImageDrawable(settingsDrawable);
			// Highlights the button while pressed and opens the quick action on release
			View.OnTouchListener onTouchListener = new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event)
			{
				boolean returnedSomething = true;
				// DOWN must return true, or the button never receives the UP that opens the quick
				// action.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{ 
					v.setBackgroundResource(android.R.color.holo_blue_bright);
				}
				else if(MotionEvent.ACTION_UP == event.getAction())
				{
					v.setBackgroundColor(Color.TRANSPARENT);
					showQuickAction(v);	
				} 
				else
				{
					returnedSomething = false;
				}
				
				return returnedSomething;
			}
			};
			settingsButton.setOnTouchListener(onTouchListener);
			relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
			settingsButton.setLayoutParams(relativeParams);
			deprecatedEDCPlusPlusBar.addView(settingsButton);
			
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.agfapdfactivity_root_root);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)heightOfBar);
			
			// The bar is added last with top gravity, so it is laid over the top of the root
			// frame.
			params.gravity = Gravity.TOP;
			deprecatedEDCPlusPlusBar.setLayoutParams(params);
			deprecatedEDCPlusPlusBar.setBackgroundColor(Color.BLACK);
			frameLayout.addView(deprecatedEDCPlusPlusBar);
		}
	}
	
	@SuppressWarnings("deprecation")
	void edcPlusPlusBar_searchFunction(final String text)
	{
		deprecatedSearchDialogText = text;
		
		searchFunctionTask = new AsyncTask<Void,Integer,ArrayList<SearchAdapterWordEntry>>()
		{
			SearchSQLiteWrapper sQLiteWrapper = null;
			ProgressDialog progressDialogBar = null;
			// Page progress is always i+1, so it is at least 1. A negative value like -3 can
			// therefore only mean "finished, dismiss the dialog".
			final int switchProgressCode    = -3;
			
			AtomicBoolean    isDatabaseBeingPopulated   = new AtomicBoolean(false);
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialogBar = new ProgressDialog(AgfaPDFActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				progressDialogBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Progress is published as i+1, so the bar reaches mPages exactly on the last
				// page.
				progressDialogBar.setMax(mPages); // Max = number of pages in PDF
				progressDialogBar.setTitle(getResources().getString(R.string.LOADING_DATA));
				progressDialogBar.setMessage(getResources().getString(R.string.PLEASE_WAIT));
				progressDialogBar.setOnKeyListener(new DialogInterface.OnKeyListener() { @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					boolean keyCancelled = true;
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						// Only the populate branch leaves a partly written table. Removing it
						// keeps a later search from treating those few pages as the whole
						// document.
						if(isDatabaseBeingPopulated.get())
		    			{
		    				// Drop the partly populated table
		    				String pdfName = mAgfaPDFPagePickerAdapterTweaked.pdfName.replaceAll("\\p{Z}","")
		    						.replaceAll("[^a-zA-Z0-9\\s]", "").replaceAll("\\d", "");
		    				sQLiteWrapper.removeTable(pdfName);
		    			}
		    			progressDialogBar.cancel();
		    			// cancel(true) also interrupts the worker thread. The loops still stop
		    			// only at their isCancelled checks.
		    			searchFunctionTask.cancel(true);
					}
					else
					{
						// Returning false lets the dialog handle every key except back.
						keyCancelled = false;
					}
					
					return keyCancelled;
				}});
				progressDialogBar.show();
			}

			@Override
			protected ArrayList<SearchAdapterWordEntry> doInBackground(Void... params)
			{
				ArrayList<SearchAdapterWordEntry> entries = new ArrayList<SearchAdapterWordEntry>();
				int pageDisplay;
				
				sQLiteWrapper = new SearchSQLiteWrapper(AgfaPDFActivity.this);
				
				// Without a unique table name I cannot use this database:
				String pdfName = mAgfaPDFPagePickerAdapterTweaked.pdfName.replaceAll("\\p{Z}","");
				pdfName = pdfName.replaceAll("[^a-zA-Z0-9\\s]", "").replaceAll("\\d", ""); // No digits or special characters in the table name
				
				boolean tableAlreadyCreated = sQLiteWrapper.setTableName(pdfName);
				
				// The DB gets populated when the table did not exist yet
				isDatabaseBeingPopulated.set(! tableAlreadyCreated);
				
				if(tableAlreadyCreated)
				{
					// Do a DB Query with the text received (and loop through all Cursors added):
					
					for (int i = 0; i < mPages; i++)
					{
						// Cancellation is checked before and after each page. A cancelled task
						// returns null, and AsyncTask then calls onCancelled instead of
						// onPostExecute.
						if(isCancelled())
							return null;
						
						pageDisplay = i;
						
						Cursor c = sQLiteWrapper.getTextContaining(text, i);
						
						if(c!=null)
						{
							while(c.moveToNext())
							{
								// pageNumAdded limits results to one entry per page. A page's
								// later matching rows are skipped once its first row is added.
								if(pageNumAdded != i)
								{
									String string1= c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
									SearchAdapterWordEntry searhAdapterWordEntry = new SearchAdapterWordEntry(i, pageDisplay, text, string1);
									
									entries.add(searhAdapterWordEntry);
									pageNumAdded = i;
								}
							}
						  // At the end of each page...just close the Cursor
						  c.close();
						}
						
						if(isCancelled())
							return null;
						
						// Publish Progress 
						publishProgress(i+1);
					}
					
				}
				else
				{
					for (int i = 0; i < mPages; i++)
					{
						if(isCancelled())
							return null;
						
						pageDisplay = i;
						
						TextWord textLines[][] = null;
						
						try
						{
							// Calls into core are serialized on the core object itself. If
							// textLines throws, textLines stays null and the helper returns an
							// empty list for that page.
							synchronized (core)
							{
								textLines = core.textLines(i);
							}
						}
						catch (Exception e) 
						{	
							e.printStackTrace();
						}
						
						// Update SearchAdapter with text found
						ArrayList<SearchAdapterWordEntry> entries0 = updateSearchAdapterAndUpdateSQLiteFromMuPDF(textLines, i, pageDisplay);
						entries.addAll(entries0);
						
						if(isCancelled())
							return null;
						
						publishProgress(i+1);
					}
				}
				
				// We are finished
				publishProgress(switchProgressCode); // Publish this to cancel dialog
				
				// pageNumAdded is an activity field shared across searches. It is reset so the
				// next search can add page 0 again.
				pageNumAdded=-1;
				return entries;
			}
			
			private ArrayList<SearchAdapterWordEntry> updateSearchAdapterAndUpdateSQLiteFromMuPDF(TextWord textWords[][], 
					                                int pageIndex, int pageDisplay)
			{
				String string = "";
				SearchAdapterWordEntry searchAdapterWordEntry;
				
				ArrayList<SearchAdapterWordEntry> entries = new ArrayList<SearchAdapterWordEntry>();
				
				if(textWords!= null)
				{
					for (int i = 0; i < textWords.length; i++) 
					{
	                   TextWord[] array = textWords[i];
	                   
	                   string = appendToString(string, array);
	                   
	                   for (int j = 0; j < array.length; j++) 
	                   {
	                       // Words build up line by line. Once the text passes 375 characters,
	                       // that chunk is stored and matched, and then restarted. After the reset
	                       // the remaining j iterations find an empty string and do nothing.
	                       if (string.length() > 375)
	                       {
	                    	   if(pageNumAdded != pageIndex)
	                    	   {
	                    		   // First we add text to the SQLiteDatabase
	                        	   sQLiteWrapper.addText(string, pageIndex, pageDisplay);
	                        	   
	                        	   // Now we read and see if text is to be added to the actual list
	                        	   if(string.toLowerCase().contains(text.toLowerCase())) 
	                        	   {
	                        		    searchAdapterWordEntry = new SearchAdapterWordEntry(pageIndex, pageDisplay, text, string);
	                    			    entries.add(searchAdapterWordEntry);
	                    			    pageNumAdded = pageIndex;
	                        	   }
	                    		    
	                    	   }
	                    		
	                           string = "";
	                       }
	                   }
	                }
					
					// The text left over after the last full chunk is still matched, so a hit near
					// the end of a page is not lost.
					if(string.toLowerCase().contains(text.toLowerCase()))
					{
						if(pageNumAdded != pageIndex)
						{
							searchAdapterWordEntry = new SearchAdapterWordEntry(pageIndex, pageDisplay, text, string);
		        			entries.add(searchAdapterWordEntry);
		        			pageNumAdded = pageIndex;
						}
					}
					
					// Resetting after each page means the one-entry-per-page rule applies only
					// within a page in the populate branch.
					pageNumAdded = -1; 
				}
            
				return entries;
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress)
			{
				if(progress[0] == switchProgressCode)
				{
					progressDialogBar.dismiss();
					// Nulling the dialog here makes onPostExecute skip its own dismiss.
					progressDialogBar = null;
				}
				else
				{
					String message = getResources().getString(R.string.Page) + " " + progress[0] + "..";
					progressDialogBar.setMessage(message);
					progressDialogBar.setProgress(progress[0]);
				}
			}

			@Override
			protected void onPostExecute(ArrayList<SearchAdapterWordEntry> entries) 
			{
				
				if(entries != null)
				{
					SearchDialogAdapter adapter = new SearchDialogAdapter(AgfaPDFActivity.this, 0, entries);
					
					// API 11 itself falls into the Dialog branch, matching
					// applyEDCPPBarAfterSetContentView, which builds the bar only below 11.
					if(Build.VERSION.SDK_INT > 11)
					{
					    transaction = getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.fragment_slide_up_in, R.anim.slide_up_out);
						
						// Check to see if we have retained the fragment which holds the search Dialog
						searchDialogFragment = (SearchDialogFragment) getFragmentManager().findFragmentByTag("SearchDialogFragment");
						if (searchDialogFragment == null)
						{
						  searchDialogFragment = new SearchDialogFragment(entries, text, adapter);
						  // add it to fragment manager
						  searchDialogFragment.setRetainInstance(true);
						  transaction.add(R.id.fragment_layout, searchDialogFragment, "SearchDialogFragment");
						  transaction.commit();
						}
						else
						{
							if(searchDialogFragment.isHidden())
							{
							    // We just reset the contents of the SearchDialogFragment and then show the fragment 
								searchDialogFragment.setResetContents(entries, text, adapter);
							    transaction.show(searchDialogFragment); 
							    transaction.commit();
							}
						}
					}
					else
					{
						deprecatedSearchDialog = new Dialog(AgfaPDFActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						LayoutInflater inflater = getLayoutInflater();
						View finePrintDialogLayout = inflater.inflate(R.layout.agfapdfactivity_searchdialog, null);
						deprecatedSearchDialog.setContentView(finePrintDialogLayout);
						
						ListView listView = (ListView)finePrintDialogLayout.findViewById(R.id.agfapdfactivity_searchdialog_listview);
						
						// Create The Header view for ListView
						
						View header = inflater.inflate(R.layout.agfapdfactivity_searchdialog_listview_header, null);
						
						TextView textView = (TextView)header.findViewById(R.id.agfapdfactivity_searchdialog_listview_header_textview);
						String resultsFor = getResources().getString(R.string.Results_for);
						String textViewStr = resultsFor + "'" + text+ "'";
						textView.setTextColor(resultsHeader);
						textView.setText(textViewStr);
						
						listView.addHeaderView(header);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								// Rows are identified through the ViewHolder kept in the view tag.
								// A click on a view without one does nothing.
								SearchDialogAdapter.ViewHolder vh = (SearchDialogAdapter.ViewHolder)view.getTag();
								
								if(vh != null && vh instanceof SearchDialogAdapter.ViewHolder)
								{
									String text = vh.textViewNumber.getText().toString();
								    
									Integer.valueOf(text);
									
									int pageIndex = vh.pageIndex;
								    // Dismiss Dialog
									deprecatedSearchDialog.dismiss();
									deprecatedSearchDialog = null;
									
									notifyIndexChanged(pageIndex, NOTIFYINDEXCHANGED_PAGE_LINK);
								}
							}});
						deprecatedSearchDialog.show();
					}
					// After the finish signal the dialog is already null, so this only dismisses
					// one that was never closed.
					if(progressDialogBar != null)
					{
						progressDialogBar.dismiss();
					}
				}

			}
		};

		// The three nulls fill the unused Void varargs.
		searchFunctionTask.execute(null, null, null);
	}
	
	static Spannable highlightSubstrings(String text, String substring) 
	{
	    int index = 0;
	    ArrayList<Integer> arrList = new ArrayList<Integer>();
	    String lowerCaseText=text.toLowerCase();
	    String lowerCaseSubeString=substring.toLowerCase();
	    while (index != -1) 
	    {
	        // Matching ignores case. Offsets found in the lower-cased copy are applied to the
	        // original text. The search resumes one past each hit, so overlapping matches count:
	        // "aa" in "aaa" gives 0 and 1.
	        index = lowerCaseText.indexOf(lowerCaseSubeString, index);
	        if (index != -1) 
	        {
	            arrList.add(index);
	            index++;
	        }
	    }
	    int length = substring.length();

	    Spannable stext = new SpannableString(text);
	    BackgroundColorSpan span = new BackgroundColorSpan(Color.YELLOW);
	    for (int anIndex : arrList) 
	    {
	        stext.setSpan(span, anIndex, anIndex + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    
	    return stext;
	}
	
	/**
	 * Appends the words to string, separated by spaces, and returns the built string
	 * @param string
	 * @param textWords
	 * @return : The string with the words appended
	 */
	String appendToString(String string, TextWord textWords[]) 
	{
	    // Words are joined by single spaces, and a space is added only when the string is already
	    // non-empty. So "" plus [a, b] gives "a b", and then plus [c] gives "a b c". Lines are
	    // therefore joined with a space as well.
	    for (int i = 0; i < textWords.length; i++) 
	    {
	        TextWord textWord = textWords[i];
	        if (string.length() > 0) 
	        {
	            string = string + " " + textWord.w;
	        } 
	        else 
	        {
	            string = string + textWord.w;
	        }
	    }
	    return string;
	}
	
	public ListAdapter createSearchAdapter(ArrayList<SearchAdapterWordEntry> entries0)
	{
		return new SearchDialogAdapter(this, 0, entries0);
	}
}
