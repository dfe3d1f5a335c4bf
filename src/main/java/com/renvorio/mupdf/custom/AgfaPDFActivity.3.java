package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.renvorio.mupdf.custom.sqlite_search.SuggestPriorSearchesSQLHelper;
import com.artifex.mupdfdemo.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity
{
	static boolean						isPinchZomHighlight	= false;
	public String						bmJsonDirLocation;
	ActionBar							actionBar;

	public int							currentMuPDFIndex = 0;
	public Menu							menuContainer = null;
	int mPageNum;
	Menu								hideMenu;
	public TextView						homeBtnTextView, imageButtonListTextView, imageButtonThumbnailsTextView;
	public TextView						searchViewBtnTextView, bookMarksBtnTextView, actionBarMenuBtnTextView;
	SearchView							searchView;
	View								blankout;
	public String						thumbnailDir;
	Typeface							face			= null;
	SimpleCursorAdapter					mSimpleCursorAdapter	= null;
	SuggestPriorSearchesSQLHelper		mSuggestPriorSearchesSQLHelper	= null;
	public String						editionKey;
	public Drawable homeIcon, searchbaclIcon, backIcon;
	public ImageButton btn_home_back;
	FragmentTransaction					transaction;
	boolean								groupToogle		= false;
	boolean								hideButtons		= false;
	boolean								bookmarks		= false;
	public WebView						bmWebView;
	SearchDialogFragment				searchDialogFragment	= null;
	AgfaBitmapService					mAgfaBitmapService;
	boolean								isLandscape		= false;
	boolean								firstPage		= true;
	public int							pageNumAdded	= -1;
	public boolean						reloadSearch = false;
	Dialog								webViewDialog;

	

	
	//Use the customized actionbar, for devices HW SDK_INT > = 11
	void applyEDCPPBarBeforeSetContentView()
	{	
		if (Build.VERSION.SDK_INT >= 11)
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		    actionBar = getActionBar();
		    // We need these items in order to change what is shown on the action bar
		    actionBar.setDisplayShowHomeEnabled(false);
		    actionBar.setDisplayShowTitleEnabled(false);
		    actionBar.setHomeButtonEnabled(false);
		    View mActionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
		    actionBar.setCustomView(mActionBarView);
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    actionBar.hide();
		}
	}
	
	
	// Function removing bookmark icon form bookmark actionbar
	public void removeBookmaks( View v )
	{
		if (btn_home_back == null)
		{
			btn_home_back = (ImageButton) findViewById(R.id.btn_home_back);
		}
		if (btn_home_back.getTag() == backIcon)
		{
			if (isBookMarked(editionKey, mPageNum))
			{
					toogleBookMark(editionKey, mPageNum);
			}
			if ((bmWebView != null) && (bmWebView.getVisibility() == WebView.VISIBLE))
			{
				bmWebView.setVisibility(WebView.GONE);
			}
			homeBtnTextView.setText("H");
			btn_home_back.setTag(homeIcon);
			hideMenuItems(hideMenu, true);
			readBookMarkJson();
		}
		else if (btn_home_back.getTag() == searchbaclIcon)
		{
			closeSearchResults();
			if (isBookMarks())
			{
				hideMenuItems(hideMenu, true);
			}
		}
		else
		{
			returnKiosk(v);
		}
	}

	//------------------------------------------------
	// Function navigate back
	//------------------------------------------------
	@SuppressLint("NewApi")
	public void returnKiosk( View v )
	{
		super.onBackPressed();

	}
	
	private void hideMenuItems( Menu menu, boolean visibility )
	{
		if (hideButtons)
		{
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
		}
		else
		{
			menu.getItem(2).setVisible(true);
			menu.getItem(3).setVisible(true);
			if ((!menu.getItem(0).isVisible()) && (bookmarks == true))
				menu.getItem(0).setVisible(true);
		}
	}
	
	
	public void closeSearchResults()
	{
		
		
		FragmentTransaction transaction  = getFragmentManager().beginTransaction();
		SearchDialogFragment searchDialogFragment = (SearchDialogFragment) getFragmentManager().findFragmentByTag("SearchDialogFragment");
		transaction.remove(searchDialogFragment).commit();
		blankout.setVisibility(View.GONE);
		hideButtons = false;
		reloadSearch = false;
		btn_home_back.setTag(homeIcon);
		homeBtnTextView.setText("H");
		hideMenuItems(hideMenu, false);
		if (!hasMenuItems() && (isBookMarks() == false))
		{
			hideMenu.getItem(3).setVisible(false);
		}
		if (isBookMarks() == false)
		{
			hideMenu.getItem(2).setVisible(false);
		}

	}
	
	/**
     * Shows the search icon and hides the search view
     */
	public void updateSearchView()
    {
    	if (menuContainer != null)
    	{
			menuContainer.getItem(0).setVisible(true);
			menuContainer.getItem(1).setVisible(false);
    	}
    }
	
	public void createSerachbar()
	{
		btn_home_back = (ImageButton)findViewById(R.id.btn_home_back);
		btn_home_back.setTag(searchbaclIcon);
		homeBtnTextView.setText("+");
		hideMenuItems(hideMenu, false);
	
	}
	
	
	/**
	 * Builds the action bar items: search, bookmark and menu icons
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.agfapdfactivity_actionbar, menu);
			
        /**
         * Add search icon
         */
   	 	searchViewBtnTextView = new TextView (this);
		searchViewBtnTextView.setText("s");
		searchViewBtnTextView.setTypeface(face);
		searchViewBtnTextView.setPadding(20, 0, 20, 0);
		searchViewBtnTextView.setTextSize(28.0f);
			
	    menu.add(0, 0, 0, "test").setActionView(searchViewBtnTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    this.hideMenu = menu;
	    
	    /**
         * Add the standard SearchView, shown in place of the search icon
         */
	    
	    searchView = new SearchView(this);
		searchView.setIconified(false);
		searchView.setPadding(20, 0, 20, 0);

        menu.add(0, 1, 1, "search").setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(1).setVisible(false);
        searchViewBtnTextView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	searchView.setIconified(false);
		    	menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(true);
				searchView.setImeOptions( searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN );
		    }
		});
        
        searchView.clearFocus();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
		    @Override
		    public boolean onClose() {
		    	menu.getItem(0).setVisible(true);
				menu.getItem(1).setVisible(false);
		        return false;
		    }
		});	

		/**
		 * Trigger fading of buttons
		 */

		  searchView.setOnSearchClickListener(new View.OnClickListener() {

		   @Override
		   public void onClick(View v) 
		   {
					AgfaPDFActivity.this.buttonControlsFadeOutIfNeeded(true, true); 
		   }
		  }); 
        
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                boolean isAdapterAvailable = false;
                buttonControlsFadeOutIfNeeded(true, true); 
                
                if (AgfaPDFActivity.this.mSuggestPriorSearchesSQLHelper == null)
                    {AgfaPDFActivity.this.mSuggestPriorSearchesSQLHelper = new SuggestPriorSearchesSQLHelper(AgfaPDFActivity.this);}

                 Cursor c = AgfaPDFActivity.this.mSuggestPriorSearchesSQLHelper.query(newText);
                 if (c != null)
                 {
                	 String priorSearchText = SearchManager.SUGGEST_COLUMN_TEXT_1;
                	 String columnId = BaseColumns._ID;
                     if (AgfaPDFActivity.this.mSimpleCursorAdapter == null)
                     {
                         String[] from = {priorSearchText, columnId};
                         int[] to = new int[]{android.R.id.text1};
                         AgfaPDFActivity.this.mSimpleCursorAdapter = new SimpleCursorAdapter(AgfaPDFActivity.this ,android.R.layout.simple_list_item_1, c,from, to, 0 );
                     }
                     else
                     {
                    	 AgfaPDFActivity.this.mSimpleCursorAdapter.changeCursor(c);
                     }
                     isAdapterAvailable = true;
                 }
                  
                return isAdapterAvailable;
             }
             
            /**
             *  If Submit button is clicked on search screen.
             */
             @Override
             public boolean onQueryTextSubmit(String query)
             {
            	 isPinchZomHighlight = false;
				 hideButtons = true;
				 createSerachbar();
				 searchView.clearFocus();
               if (searchDialogFragment != null)
               { 
            	   	transaction = getFragmentManager().beginTransaction();   
            	   	transaction.remove(searchDialogFragment);
            	   	transaction.commit(); 
            	   	searchDialogFragment = null;
               }  
               //Store prior search to database 
               SuggestPriorSearchesSQLHelper helper = new SuggestPriorSearchesSQLHelper(AgfaPDFActivity.this);
               helper.addWord(query);
               pageNumAdded = -1;
               
               // Pass search string to search method
               edcPlusPlusBar_searchFunction(query);
            return true;

             }
        };
        
        searchView.setOnQueryTextListener(queryTextListener);        
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
									
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}
								
			@Override
			public boolean onSuggestionClick(int position) {
				boolean isClickHandled = false;
				if (AgfaPDFActivity.this.mSimpleCursorAdapter != null)
				{
					// Remove possible query text
					AgfaPDFActivity.this.searchView.setQuery("", false);
					searchView.clearFocus();  
					Cursor c = AgfaPDFActivity.this.mSimpleCursorAdapter.getCursor();
					c.moveToPosition(position);
					String suggestionStr = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
					// Invoke search action on selected text.
					AgfaPDFActivity.this.edcPlusPlusBar_searchFunction(suggestionStr);
					isClickHandled = true;
				}
				return isClickHandled;
			}
					
		});

		/**
		 * Add Bookmark icon
		 */
		bookMarksBtnTextView = new TextView (this);
		bookMarksBtnTextView.setText("b");
		bookMarksBtnTextView.setTypeface(face);
		bookMarksBtnTextView.setPadding(20, 0, 20, 0);
		bookMarksBtnTextView.setTextSize(28.0f);
        menu.add(0, 2, 2, "test").setActionView(bookMarksBtnTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Show the bookmark confirmation dialog on click
		bookMarksBtnTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWebviewInDialog();
			}
		});


		/**
		 * Add Actiontab/menu icon
		 */
		actionBarMenuBtnTextView = new TextView (this);
		actionBarMenuBtnTextView.setText("!");
		actionBarMenuBtnTextView.setPadding(20, 0, 20, 0);
		actionBarMenuBtnTextView.setTypeface(face);
		actionBarMenuBtnTextView.setTextSize(28.0f);
		
        menu.add(0, 3, 3, "test").setActionView(actionBarMenuBtnTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionBarMenuBtnTextView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showQuickAction(v);
		    }
		});
        
        
	    if(reloadSearch)
		{
			homeBtnTextView.setText("+");
		}
		else
		{
			homeBtnTextView.setText("H");
		}
		// Use same font as for other elements
        homeBtnTextView.setTypeface(face);
        homeBtnTextView.setTextSize(28.0f);
        homeBtnTextView.setPadding(30, 0, 0, 0);
        
        imageButtonListTextView.setTypeface(face);
        imageButtonListTextView.setText("L");
        imageButtonListTextView.setTextSize(30.0f);
        
        imageButtonThumbnailsTextView.setTypeface(face);
        imageButtonThumbnailsTextView.setText("t");
        imageButtonThumbnailsTextView.setTextSize(30.0f);
        
        if ( hasMenuItems() == false && (isBookMarks() == false) )
        {
        	menu.getItem(3).setVisible(false);
        }
        if ( isBookMarks() == false )
        {
        	menu.getItem(2).setVisible(false);
        }
       
        this.menuContainer = menu;      
		
		return super.onCreateOptionsMenu(menu);
		

	}
	
	@SuppressLint("SdCardPath") 
	public void sendMail(int pagenum)
	{
		Bitmap bitmap = mAgfaBitmapService.getBitmapFromThumbnailCache(pagenum);
		FileOutputStream fileoutputstream;
		File myPath;
		File sdCard = null;
		sdCard = Environment.getExternalStorageDirectory();
		System.out.println("PATH : " + sdCard);
		File direct = new File(sdCard.getAbsolutePath()+ "/tempstorage/Documents/Email");
		direct.mkdirs();
		String filename = "Page-"+mPageNum+".png";
		myPath = new File(direct, filename);
		try {
			fileoutputstream = new FileOutputStream(myPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100,fileoutputstream);
			fileoutputstream.flush();
			fileoutputstream.close();
			String subject="Document";
			String message = "Please, see the attcahed document";
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, "email@email.com");
			emailIntent.setType("image/png");
		
			Uri URI = Uri.fromFile(myPath);
			emailIntent.putExtra(Intent.EXTRA_STREAM, URI);
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(emailIntent, "Choose any Email:"));
		} catch (ActivityNotFoundException e) {
	        Toast.makeText(AgfaPDFActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	    }
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	 
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
		restoreActionbar(currentMuPDFIndex,menu);
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Notify the page picker of the current index
	 */	
	public void restoreActionbar(int indexTo , Menu menu) {

		notifyIndexChangedPicker(indexTo);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onBackPressed();
		return true;
	}
	
	public void toogleBookMarkLandScape(boolean leftPage)
	{
		groupToogle = false;
		if (leftPage == true)
		{
			toogleBookMark(editionKey, mPageNum);
		}
		else
		{
			toogleBookMark(editionKey, mPageNum+1);
		}
	}
	
	// If page is bookmarked set group selected
	public void toggleGroup( int pageNum )
	{
		if ( isBookMarked(this.editionKey, pageNum) == true || isBookMarked(this.editionKey, (mPageNum+1)) == true )
		{
			this.bookMarksBtnTextView.setText("a");
		}
	}
		
	/**
	 * Function to Toggle bookMark
	 * @param editionKey
	 * @param pageNum
	 */
	public void toogleBookMark(String editionKey, int pageNum)
	{
		// def. parameter is 1
		if (pageNum != 1)
		{			
			if ( (isLandscape) && (pageNum%2 != 0) )
			{
				firstPage = false;
			}
			else if (firstPage == false)
			{
				pageNum++;
				firstPage = true;
			}			
		}
		
		try 
		{
			if ( isBookMarked(editionKey, pageNum) == true )
			{
				bookMarksBtnTextView.setText("a");
			}
			else
			{
				bookMarksBtnTextView.setText("b");
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void showWebviewInDialog()
	{
		 /**
		  * Create webview within new dialog.
		  */
	 		int files = thumbnailDir.indexOf("editions");
	 		String filesLocation = thumbnailDir.substring(0, files);
		 
		 //Use two different layouts for smartphone and tablet
		 WebView webView;
		 if (isSmartphone())
		 {
			 // Use full screen on smartphones.
			 webViewDialog = new Dialog(AgfaPDFActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			 webViewDialog.setContentView(R.layout.webviewconfirmationdialog);
			 webView = (WebView) webViewDialog.findViewById(R.id.wb_conwebview);
		 }
		 else
		 {
			 webViewDialog = new Dialog(AgfaPDFActivity.this);
			 webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			 webViewDialog.setContentView(R.layout.webviewdialog);
			 webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);
		 }
 		
 		 webViewDialog.setCancelable(true);
 		 webView.setWebViewClient(new MyWebViewClient());
 		 webView.setScrollbarFadingEnabled(false);
 		 webView.setHorizontalScrollBarEnabled(false);
 		 webView.getSettings().setJavaScriptEnabled(true);
 		 webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
 		 webView.getSettings().setBuiltInZoomControls(false);
 		 webView.getSettings().setDomStorageEnabled(true);
 		 webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
 		 webView.getSettings().setAllowFileAccessFromFileURLs(true);
 		 String url = "edc.html"; 
 		 String bookMarkLocation = this.bmJsonDirLocation+"/bookmarks.json";

        getIntent().getStringExtra("filesLocation");
 	
 		webView.loadUrl("file:///android_asset/www/"+url+"?bookmarks="+bookMarkLocation+"&edition="+this.editionKey+"&path="+filesLocation+"&view=bookmark_confirm&page="+this.mPageNum);
 	
 		 if (isSmartphone() == false)
		 {
			 int dialogWidth;
			 int dialogHeight;
			 if(isLandscape)
			 {
				 //Adjust the size of the dialogs to suit different tab size (7inch vs 10inch)
				 if (getTabletDiagonalSize() >=10)
				 {
					 dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels*0.5);
					 dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels*0.7);
				 }
				 else 
				 {
					dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels*0.65);
					dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels*0.96);
				 }
			 }
			 else
			 {
				 dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels*0.95); 					 
				 dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels*0.6);
			 }
	 		 webViewDialog.getWindow().setLayout(dialogWidth, dialogHeight);
		 }

 		 webViewDialog.show();
	}
	//Figure out screensize of tablet
	public int getTabletDiagonalSize()
	{
		
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	 
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    float wi = (float) width / dm.xdpi;
	    float hi = (float) height / dm.ydpi;
	    double screenInches = Math.sqrt(wi * wi + hi * hi);
	    int tablet_diagonal_size = 0;
	    if (screenInches > 9)
	    {
	    	tablet_diagonal_size = 10;
	    }
	    else if (screenInches > 7)
	    {
	    	tablet_diagonal_size = 7;
	    }
	    else 
	    {
	    	tablet_diagonal_size = 0;
	    }
	    return tablet_diagonal_size;
	}
	public static String stringByAddingPercentEscapesUsingEncoding(String input, String st)
            throws UnsupportedEncodingException
    {
        byte[] numArray = input.getBytes(st);
        StringBuilder builder = new StringBuilder(numArray.length);
        for (int b = 0; b < numArray.length; b++)
        {
            // convert signed byte to unsigned
            int ch;
            if (numArray[b] < 0)
                ch = numArray[b] + 256;
            else
                ch = numArray[b];

            // Escape control characters, space, non-ASCII bytes and URL-unsafe characters
            if (ch <= 0x20 || ch >= 0x7f || ch == '"' || ch == '%' || ch == '<' || ch == '>' || ch == ' ' || ch == '[' || ch == '\\'
                    || ch == ']' || ch == '^' || ch == '`' || ch == '{' || ch == '|' || ch == '}' || ch == 195 || ch == 132)
            {
                builder.append(String.format("%%%02X", ch));
            }

            // Keep safe characters as they are
            else
            {
                builder.append((char)ch);
            }
        }
        return builder.toString();
    }
}
