package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import com.artifex.mupdfdemo.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity {

  public String editionKey ;
  int mPageNum ;
  int mPages;
  public int currentMuPDFIndex;
  
  public String dialogheader ;
  public String dialogcontent ;
  
  AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked = null;
  
  public BookMarks mbookMarks;
  boolean bookmarks = false;
  public Map<String,List<Page>> mEditionPageMap =  new LinkedHashMap<String, List<Page>>();  
  public Map<String,Page> mPagesMap =  new LinkedHashMap<String,Page>();  
  boolean isLandscape = false;
  
  public String bmJsonDirLocation;
  public String bmThumbnail;
  
  Dialog infoWebViewDialog;
  
  ArrayList<ImprintAction> imprintActionsArr=null;
  QuickAction mQuickAction=null;
  
  class ImprintAction {
	  public String tab_name;
	  public String content;
  }
  
  // Builds the bookmark confirmation JSON for the current page (or page pair in landscape)
  public String writeBookMarkConfirmationJson(boolean isLandscape)
  {
	  int index[] = { mPageNum };
	  if(isLandscape && (currentMuPDFIndex!=0 && mPages-1!=currentMuPDFIndex)) {
		 index  = new int[]{ mPageNum, mPageNum + 1};
	  }
	  Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	  List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
	  String jsonBookmarkList;
	  BookMarksConfirmation updatedBookMarks = new BookMarksConfirmation();
	 
	  for (int i = 0; i < index.length; i++) {
		  Bookmark bookmarks = new Bookmark(); 
		  String thumbNailFileLoc = bmThumbnail + String.valueOf( index[i]-1 ) + ".png";
		  bookmarks.setPage(index[i]);
		  if(isBookMarked(editionKey, index[i]))
		  {
			  bookmarks.setIsBookmarked(1);
		  }else{
			  bookmarks.setIsBookmarked(0);
		  }
		  String kioskHtmlTitle = Html.fromHtml(mAgfaPDFPagePickerAdapterTweaked.kioskTitle).toString();
		  kioskHtmlTitle= (kioskHtmlTitle.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n")).replace("\"", "\\\"");
		  bookmarks.setThumbnail(thumbNailFileLoc);
		  bookmarks.setEditionName(mAgfaPDFPagePickerAdapterTweaked.editionName);
		  bookmarks.setKioskTitle(kioskHtmlTitle);
		  bookmarkList.add(bookmarks);
	  }
	  jsonBookmarkList = gson.toJson( updatedBookMarks.withBookmarks(bookmarkList));
	  return jsonBookmarkList;
  }
  
  void showQuickAction(View v) {
	  
	  if( imprintActionsArr == null ) {
		  imprintActionsArr = new ArrayList<AgfaPDFActivity.ImprintAction>();
		  
		  String editionJSON = this.getIntent().getStringExtra("edition_json");
		  
		  try {
			  JSONObject jsonObj  = new JSONObject(editionJSON);
			  /**
			   *  Note if static_tabs is not available the following call throws an exception
			   */
			  JSONArray jsonArrStaticTabs = jsonObj.getJSONArray("static_tabs");
			  
			  for (int i = 0; i < jsonArrStaticTabs.length(); i++) {
				  JSONObject imprintActionJSONObject = jsonArrStaticTabs.getJSONObject(i);
				  ImprintAction imprintAction = new ImprintAction();
				  imprintAction.tab_name = imprintActionJSONObject.getString("tab_name");
				  imprintAction.content = imprintActionJSONObject.getString("content");
				  imprintActionsArr.add(imprintAction);
			  }
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  if(isBookMarks()) {
			  Log.v("AgfaPDFActivity", "Show bookmarks menu item: ");
			  ImprintAction imprintAction = new ImprintAction();
			  imprintAction.tab_name = getString(R.string.Bookmarks);
			  imprintAction.content = "";
			  imprintActionsArr.add(imprintAction);
		  }
	  }
	  
	  mQuickAction = new QuickAction(this, QuickAction.VERTICAL);
	  
	  for( int i=0; i<imprintActionsArr.size(); i++)
	  {	
		  ImprintAction imprintAction = imprintActionsArr.get(i); 
		  ActionItem actionItem = new ActionItem(i, imprintAction.tab_name, null);
		  mQuickAction.addActionItem(actionItem);	  
	  }

	  mQuickAction.show(v);
	  /**
	   * Click listener for the menu items: opens the bookmarks list or
	   * shows the imprint page in a dialog
	   */
	  mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
		  
		  @Override
		  public void onItemClick(QuickAction source, int pos, int actionId) {
			  ImprintAction imprintAction = imprintActionsArr.get(pos);
			  
			  if( imprintAction.tab_name.equals(getString(R.string.Bookmarks) )) {
				  launchBookMarklistWebView();
			  } else {
				  showImprintDialog(imprintAction.tab_name, imprintAction.content);
			  }
			  
		  }});
	
	}
  
  void showImprintDialog(String headerText, String htmlContent) {
		
	  	if( Build.VERSION.SDK_INT>=11) {
			WebView webview;
	  		if( isSmartphone() ) {
				 infoWebViewDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				 infoWebViewDialog.setContentView(R.layout.webviewconfirmationdialog);
				 webview = (WebView) infoWebViewDialog.findViewById(R.id.wb_conwebview);
	        } else {
	        	infoWebViewDialog = new Dialog(this);
	        	infoWebViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	infoWebViewDialog.setContentView(R.layout.custom_impressum_dialog);
	        	webview = (WebView) infoWebViewDialog.findViewById(R.id.custom_webview);
	        }
	        
	        infoWebViewDialog.setCancelable(true);
	        webview.setWebViewClient(new InfoWebViewClient());
	        
	        webview.setScrollbarFadingEnabled(false);
	        webview.setHorizontalScrollBarEnabled(false); 
	        
	        webview.getSettings().setJavaScriptEnabled(true);
	        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);        
	        webview.getSettings().setBuiltInZoomControls(false);
	        webview.getSettings().setDomStorageEnabled(true);
	        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
	        webview.getSettings().setAllowFileAccessFromFileURLs(true);
	       
	        dialogheader = headerText;
	        dialogcontent = htmlContent;
	    	JSONObject json = new JSONObject();
	    	try {
				json.put("titleKey", headerText);
				json.put("contentKey", htmlContent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String content = Uri.encode(json.toString());
			webview.loadUrl("file:///android_asset/www/edc.html?view=dialog&content="+content);
	    
	        if( !isSmartphone() ) {
		        int width, height;
		        if( isLandscape ) {
					// if it is tab landscape
					width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.5);
					height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
				} else {
					// if it is tab portrait
					width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
					height = (int) (getResources().getDisplayMetrics().heightPixels * 0.60);
				}
				
				infoWebViewDialog.getWindow().setLayout(width, height);
	        }
	        
	        infoWebViewDialog.show();
	  	}
  }
  /**
   * Starts the internal browser activity for the given url
   * @param url
   */
  public void invokeInternalBrowser(String url) {
	  		Intent intent = new Intent(getBaseContext(), InternalBrowserActivity.class);
	  	 	intent.putExtra("URL", url);
	  	 	String opts = this.getIntent().getStringExtra("options");
	  	 	if(opts != null && opts.length()>0)
	  	 		intent.putExtra("options", opts);
	  	 	startActivity(intent);
  }
    boolean isBookMarked(String editionId, int pageNumber)
    {
    	boolean flag = false;
    	if(mPagesMap.containsKey( editionId + String.valueOf(pageNumber))){
    		flag = true;
    	}else{
    		flag = false;
    	}
    	return flag;
    }
    
   
    void addBookMark(String editionId, int pageNumber,String thumbNailLoc, String editionName, String kioskHtmlTitle)
    { 
    	Page newPage = new Page();
    	String thumbNailFileLoc = thumbNailLoc + String.valueOf(pageNumber -1 ) + ".png";
    	String pageNum = String.valueOf(pageNumber);
    	String pageId = editionId + pageNum;
    	
    	if( mEditionPageMap.containsKey(editionId)) {
    		List<Page> updatePages  = mEditionPageMap.get(editionId);
    		
    		newPage.setPage(pageNumber);
    		newPage.setThumbnail(thumbNailFileLoc);
    		newPage.setEditionName(editionName);
    		newPage.setKioskTitle(kioskHtmlTitle);
    		updatePages.add(newPage);
    		mPagesMap.put(pageId, newPage);
    		mEditionPageMap.put(editionId, updatePages);
    	}else{
    		Edition newEdition = new Edition();
    		newEdition.setId(editionId);
    		
			newPage.setPage(pageNumber);
			newPage.setThumbnail(thumbNailFileLoc);
			newPage.setEditionName(editionName);
			newPage.setKioskTitle(kioskHtmlTitle);
    		List<Page> updatePages  = new ArrayList<Page>();
    		updatePages.add(newPage);
    		newEdition.setPages(updatePages);
    		mPagesMap.put(pageId, newPage);
    		mEditionPageMap.put(editionId, updatePages);
    	}
    	toogleBookMark(editionId, pageNumber);
    }
    	
    void deleteAllBookMark(String editionId)
    { 
    	if( mEditionPageMap.containsKey(editionId)) {
    		List<Page> updatePages  = mEditionPageMap.get(editionId);
    		for(Page page: updatePages) {
    			String pageId = editionId + String.valueOf(page.getPage());
        		mPagesMap.remove(pageId);
        		toogleBookMark(editionId, page.getPage());
        	}
    	}
		mEditionPageMap.remove(editionId);
    }
    
    void deleteBookMark(String editionId,int pageNumber)
    { 
    	String pageId = editionId +  String. valueOf(pageNumber);
    	if( mEditionPageMap.containsKey(editionId)) {
    		List<Page> updatePages  = mEditionPageMap.get(editionId);
    		for(Page page: updatePages) {
    			if( page.getPage()==(pageNumber)) { 
    				updatePages.remove(page);
    				if(updatePages.isEmpty()) {
    					mEditionPageMap.remove(editionId);
    				}
    				break;
    			} 
    		}
    		mPagesMap.remove(pageId);
        	mEditionPageMap.put(editionId, updatePages);
        	toogleBookMark(editionId, pageNumber);
    	}		
    }
    
    void readBookMarkJson()
    {	
    	File mediaStorageDir = new File(bmJsonDirLocation);
    	Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    	
    	try {
			FileInputStream fos = new FileInputStream( new File(mediaStorageDir,"bookmarks.json") );
			BufferedReader br  = new BufferedReader(new InputStreamReader(fos));
			 //converting json to java object
			mbookMarks = gson.fromJson(br, BookMarks.class);
			if( mbookMarks != null ) {
				 System.out.println("Edition: "+mbookMarks.getEditions());
				 List<Edition> listOfEditions = mbookMarks.getEditions();
				 for (Edition edition : listOfEditions) {
	   				mEditionPageMap.put(edition.getId(), edition.getPages());
	   				for (Page page: edition.getPages()) {
	   					String pageId = edition.getId() + String.valueOf(page.getPage());
	   					mPagesMap.put(pageId, page);
	   					System.out.println(pageId);
	   				}
	   			}  	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    
    
    void writeBookMarkJson()
    {   
    	Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    	List<Edition> updateEditions = new ArrayList<Edition>();
    	BookMarks updatedBookMarks = new BookMarks();
    	
    	for( Map.Entry<String,List<Page>> entry: mEditionPageMap.entrySet()){
    		Edition updatedEdition = new Edition();
    		updatedEdition.setId(entry.getKey());
    		updatedEdition.setPages(entry.getValue());
    		updateEditions.add(updatedEdition );
    	}
    	String bookMarkJSON = gson.toJson( updatedBookMarks.withEditions(updateEditions));

    	File mediaStorageDir = new File(bmJsonDirLocation);
    	if(mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
     			File file;
    		 		
     			try	{
					file = new File(mediaStorageDir,"bookmarks.json");
					FileOutputStream fos = new FileOutputStream(file);			
					fos.write( bookMarkJSON.getBytes() );
					fos.close();
				} catch (IOException e) { 
					Log.e("Exception", "File write failed: " + e.toString());
				} 
     	}
    	return;
    }
    
    boolean isBookMarks() {
      	
    	boolean enableBookMarks = false;
    	String pdfJSON = this.getIntent().getStringExtra("pdf_json_spec");
		try {
			JSONObject jsonObject = new JSONObject(pdfJSON);
			String bookmarks = jsonObject.getString("enableBookmarks");
			Log.v("AgfaPDFActivity", "enableBookmarks flag: " +bookmarks);
			if( bookmarks.equals("true") || bookmarks.equals("1") ) {
				enableBookMarks = true ;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		Log.v("AgfaPDFActivity", "enableBookmarks flag: " +enableBookMarks);
		return enableBookMarks;
    }
    
    /**
     * Returns false when the edition JSON cannot be parsed or has no
     * static_tabs array, true otherwise
     * @return
     */
    boolean hasMenuItems() {
    	boolean hasItems = true; 
    	
    	String editionJSON = this.getIntent().getStringExtra("edition_json");
    	
    	try {
			new JSONObject(editionJSON).getJSONArray("static_tabs").isNull(0);
		} catch (JSONException e) {
			hasItems = false;
		}
    	
    	return hasItems;
    }
}
