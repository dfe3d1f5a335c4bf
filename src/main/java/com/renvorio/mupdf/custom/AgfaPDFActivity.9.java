package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.artifex.mupdfdemo.R;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi is suppressed because the TOC cells call View.setBackground, which needs API level 16.
 */
@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity
{

	AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked  = null;

	public String editionKey = null;

	public static int NOTIFYINDEXCHANGED_PAGE_LINK     = 3;


	public static boolean bTocShowOnePage = false;
	public static boolean isCustomizedColor = false;
	public static boolean isSwissCustomizedColor = false;
	
	// These colors are static ints shared by every instance and default to 0, which is
	// transparent. Set them before any adapter draws a cell.
	public static int sectionListTextColor;
	public static int tocBackgroundActive;
	public static int primaryColor;
	
	boolean isLandscape = false;
	JSONArray pdfSections = null;

	public Drawable homeIcon;
	public ImageButton btn_home_back;
	public TextView homeBtnTextView;
	public String bmThumbnail;
	
	class ImprintAction {
		public String tab_name;
		public String content;
	}	

	Dialog webViewDialog;
	Dialog infoWebViewDialog;
	public WebView bmWebView;
	Menu hideMenu;
	int mParentWidth;
	int mPageNum;
	
	// Lists one row per entry of pdfSections. The count is 0 while pdfSections is null.
	public class TOCAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater;

		public TOCAdapter(Context context, int resource) {
			super(context, resource);
			inflater = LayoutInflater.from(context);
		}

		@Override public int getCount() {
			int nCount = 0;
			if(pdfSections != null) {
				nCount = pdfSections.length();
			}
			return nCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.tocadapter_listview_cell, null);
				viewHolder.textViewPageNum = (TextView) convertView.findViewById(R.id.tocadapter_listview_cell_page_num);
				AgfaStaticConvenience.setTextViewFont(viewHolder.textViewPageNum);
				viewHolder.textViewSection = (TextView) convertView.findViewById(R.id.tocadapter_listview_cell_section);
				AgfaStaticConvenience.setTextViewFont(viewHolder.textViewSection);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject pdfSection   = (JSONObject) pdfSections.get(position);
				String sectionNameStr   = pdfSection.getString("name");
				// Each section needs a non-empty "pages" array. Otherwise the JSONException is
				// caught and a recycled cell keeps its previous text.
				String pageNumStart     = pdfSection.getJSONArray("pages").getJSONObject(0).getString("id");
				String pageNumEnd       = null;
				String realPageNumStr   = pdfSection.getJSONArray("pages").getJSONObject(0).getString("displayOrder");
				String realPageNumPos   = pdfSection.getJSONArray("pages").getJSONObject(0).getString("displayOrder");
				int nsections = pdfSection.getJSONArray("pages").length();
				// A range is built only when the section spans more than one page, e.g. first id
				// "4" and last id "7" show as "4 — 7".
				if (nsections > 1) 
					pageNumEnd = pdfSection.getJSONArray("pages").getJSONObject(nsections - 1).getString("id");
				String pageNumStr;
				if((pageNumEnd != null) && !bTocShowOnePage) 
					pageNumStr = pageNumStart + " \u2014 " + pageNumEnd;
				else
					pageNumStr = pageNumStart;
				viewHolder.textViewPageNum.setText(pageNumStr);
				// The tag holds the first page's displayOrder rather than its id, so readers of
				// the tag get a position, not a label.
				viewHolder.textViewPageNum.setTag(realPageNumPos); // this is the pos.
				viewHolder.textViewPageNum.setTextColor(sectionListTextColor);
				viewHolder.textViewSection.setText(sectionNameStr);
				viewHolder.textViewSection.setTextColor(sectionListTextColor);

				// For example, 1080 / 2 + 120 = 660 px. getWidth() is 0 until the cell has been
				// laid out, so a new cell gets half the parent width.
				int remainingWidth = AgfaPDFActivity.this.mParentWidth/2 + viewHolder.textViewPageNum.getWidth();
				cutOffTextAsNeeded(viewHolder.textViewSection, remainingWidth);
				
				// Every branch sets the same selector. The Swiss setting additionally forces white
				// text over sectionListTextColor.
				if(isSwissCustomizedColor){
					viewHolder.textViewSection.setTextColor(Color.WHITE);
					viewHolder.textViewPageNum.setTextColor(Color.WHITE);
					convertView.setBackground(makeSelector(tocBackgroundActive));

				}
				else{
					convertView.setBackground(makeSelector(tocBackgroundActive));
				}
				if(isCustomizedColor){
					convertView.setBackground(makeSelector(tocBackgroundActive));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			public TextView textViewPageNum;
			public TextView textViewSection;
		}
	}
	
	private class MyWebViewClient extends WebViewClient{
		   @Override
		   public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		    // Once the bookmark page has loaded, the current bookmark state is passed into it as a
		    // percent-encoded argument. If encoding fails, the script receives an empty string.
		    String message = writeBookMarkConfirmationJson(isLandscape);
		    String encoded = "";
		    try {
		     encoded = stringByAddingPercentEscapesUsingEncoding(message, "UTF-8");
		     System.out.println("JSON Encoded String: " + encoded);
		    } catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		    }
		    view.loadUrl("javascript:window.edc.WebViewController.confirmBookmarks('" + encoded + "')");
		   }
		   
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if (url.contains("js2ios://")) {
		     // strip the "js2ios://" prefix, the rest is the JSON message
		     String jsArgs = url.substring(9);
		     
		     try {
		      JSONObject jsonObject = new JSONObject(jsArgs);
		      Log.v("AgfaPDFActivity", "jsonObject: " + jsonObject);
		      String functionName = jsonObject.getString("functionname");
		      AgfaPDFActivity thisInstance = AgfaPDFActivity.this;
		      if ("closeBookmarkDialog".contains(functionName)) {
		       // args must carry all four keys page, page2, delPage and delPage2. A missing one
		       // throws, which skips the remaining steps and the dialog cancel, and the method
		       // then returns false.
		       int arg = jsonObject.getJSONObject("args").getInt("page");
		       // A value of 0 or less means there is nothing to add or delete. The isBookMarked
		       // checks keep a page from being added twice or deleted when absent. The JSON is
		       // rewritten after each change.
		       if (arg > 0 && !isBookMarked(editionKey, arg)) {
			       addBookMark(editionKey, arg, bmThumbnail, mAgfaPDFPagePickerAdapterTweaked.editionName, mAgfaPDFPagePickerAdapterTweaked.kioskTitle);
			       writeBookMarkJson();
		       }
		       int arg2 = jsonObject.getJSONObject("args").getInt("page2");
		       if (arg2 > 0 && !isBookMarked(editionKey, arg2)) {
			       addBookMark(editionKey, arg2, bmThumbnail, mAgfaPDFPagePickerAdapterTweaked.editionName, mAgfaPDFPagePickerAdapterTweaked.kioskTitle);
			       writeBookMarkJson();
		       }
		       int delarg = jsonObject.getJSONObject("args").getInt("delPage");
		       if (delarg > 0 && isBookMarked(editionKey, delarg)) {
		    	   deleteBookMark(editionKey, delarg);
		    	   writeBookMarkJson();
		       }
		       int delarg2 = jsonObject.getJSONObject("args").getInt("delPage2");
		       if (delarg2 > 0 && isBookMarked(editionKey, delarg2)) {
		    	   deleteBookMark(editionKey, delarg2);
		    	   writeBookMarkJson();
		       }
		       webViewDialog.cancel();
		       return true;
		      }
		     } catch (JSONException e) {
		      e.printStackTrace();
		     }
		    }
		    return false;
		   }
		}
		
	private class BookMarkWebViewClient extends WebViewClient {
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if (url.contains("js2ios://")) {
		     String jsArgs = url.substring(9);
		     try {
		      JSONObject jsonObject = new JSONObject(jsArgs);
		      Log.v("AgfaPDFActivity", "jsonObject: " + jsonObject);
		      String functionName = jsonObject.getString("functionname");
		      AgfaPDFActivity thisInstance = AgfaPDFActivity.this;
		      if ("deleteAllBookmarks".contains(functionName)) {
		    	  String arg = jsonObject.getJSONObject("args").getString("edition");
		    	  // The current page's mark is toggled against editionKey before the edition named
		    	  // in args is cleared.
		    	  if (isBookMarked(editionKey, mPageNum)) {
		    		  toogleBookMark(editionKey, mPageNum);
		    	  }
		    	  deleteAllBookMark(arg); 
		    	  writeBookMarkJson();
		    	  return true;
		      }
		      else if ("deleteBookmark".contains(functionName)) {
		    	  int arg = jsonObject.getJSONObject("args").getInt("page");
		    	  String editionid = jsonObject.getJSONObject("args").getString("edition");
		    	  deleteBookMark(editionid, arg);
		    	  writeBookMarkJson();
		    	  return true;
		      } else if ("changePage".contains(functionName)) {
		    	  int arg = jsonObject.getJSONObject("args").getInt("page");
		    	  Log.v("AgfaPDFActivity", "nofityfIndexChanged to : " + arg);
		    	  // Leaving the bookmark view restores the home button label, tag and menu, and
		    	  // releases WebView memory. Bookmarks are re-read before navigating so the target
		    	  // page sees the current state.
		    	  bmWebView.setVisibility(View.GONE);
		    	  homeBtnTextView.setText("H");
		    	  btn_home_back.setTag(homeIcon);
		    	  hideMenuItems(hideMenu, true);
		    	  bmWebView.clearHistory();
		    	  bmWebView.clearCache(true);
		    	  bmWebView.freeMemory();
		    	  readBookMarkJson();
		    	  thisInstance.notifyIndexChanged(arg, NOTIFYINDEXCHANGED_PAGE_LINK);
		    	  return true;
		      } else if ("closeWindow".contains(functionName)) {
		    	  // "page" is optional here. onBackPressed runs in both cases.
		    	  if (jsonObject.has("args") && jsonObject.getJSONObject("args").has("page")) {
		    		  int arg = jsonObject.getJSONObject("args").getInt("page");
		    		  bmWebView.setVisibility(View.GONE);
			    	  homeBtnTextView.setText("H");
			    	  btn_home_back.setTag(homeIcon);
			    	  hideMenuItems(hideMenu, true);
		    		  readBookMarkJson();
		    		  thisInstance.notifyIndexChanged(arg, NOTIFYINDEXCHANGED_PAGE_LINK);
		    	  } 
		    	  thisInstance.onBackPressed(); 
		    	  return true;
		      }	      
		     } catch (JSONException e) {
		      e.printStackTrace();
		     }
		    }
		    return false;
		   }
		}
		
	private class InfoWebViewClient extends WebViewClient{
		   @Override
		   public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		   }
		   
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if (url.contains("js2ios://")) {
		     String jsArgs = url.substring(9);
		     try {
		      JSONObject jsonObject = new JSONObject(jsArgs);
		      Log.v("AgfaPDFActivity", "jsonObject: " + jsonObject);
		      String functionName = jsonObject.getString("functionname");
		      AgfaPDFActivity thisInstance = AgfaPDFActivity.this;
		      // A js2ios name other than closeInfoDialog falls through to the final return false.
		      if ("closeInfoDialog".contains(functionName)) {
		       infoWebViewDialog.cancel();
		       return true;
		      }
		      
		     } catch (JSONException e) {
		      e.printStackTrace();
		     }
		    }
		    else if (url.startsWith("http")) {
				Log.v("AgfaPDFActivity", "webViewClient shouldOverrideUrlLoading open in childBrowser: " + url);
				invokeInternalBrowser(url);
				infoWebViewDialog.cancel();
				return true;
			}
		    else if (MailTo.isMailTo(url)) {
		    	MailTo m = MailTo.parse(url);
				Log.i("Send email to", m.getTo());

				String[] TO = {""+m.getTo()};
				String[] CC = {""};
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_CC, CC);

				try {
				    // The activity finishes only if the chooser starts. With no mail app, a toast
				    // is shown and the reader stays open.
				    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				    finish();
				    Log.i("Finished sending email", "");
				}
				catch (ActivityNotFoundException ex) {
				    Toast.makeText(AgfaPDFActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		    else {
		    	Log.v("AgfaPDFActivity", "webViewClient shouldOverrideUrlLoading open in webView: " + url);
				view.loadUrl(url);
				return false;
		    }
		    return false;
		   }
		}
	
	// entries must be non-null, because getCount reads its size directly.
	public static class SearchDialogAdapter extends ArrayAdapter<String> {
		ArrayList<SearchAdapterWordEntry> entries;
		Context activity;
		LayoutInflater inflater;

		public SearchDialogAdapter(Context context, int resource, ArrayList<SearchAdapterWordEntry> sentries) {
			super(context, resource);
			inflater = LayoutInflater.from(context);
			entries  = sentries;
			activity = context;
		}

		@Override public int getCount() {
			return entries.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.agfapdfactivity_searchdialog_listview_cell, null);
				
				viewHolder = new ViewHolder();
				viewHolder.textViewCategory = (TextView) convertView.findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_category);
				viewHolder.textViewWriting  = (TextView) convertView.findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_writing);
				viewHolder.textViewNumber   = (TextView) convertView.findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_page_number);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SearchAdapterWordEntry searchAdapterWordEntry = entries.get(position);
			viewHolder.pageIndex = searchAdapterWordEntry.pageIndex;
			
	        String currentSection = null;
			String formattedSection = null;
            String pageNumStr = String.valueOf(searchAdapterWordEntry.pageDisplay);
            String resultsIn = activity.getResources().getString(R.string.Results_in);
            String html = "";
            String s = "";
            String col = null;
            s = " <b>" + currentSection + "</b>";
            html = resultsIn + s;
            Spanned rich = Html.fromHtml(html);
            formattedSection = "    " + rich + "    ";

			viewHolder.textViewCategory.setText(formattedSection);

			if (currentSection != null && col != null) {
				int clr = Color.parseColor(col);
				viewHolder.textViewCategory.setBackgroundColor(clr);
			} else {
				viewHolder.textViewCategory.setBackgroundColor(primaryColor);
			}

			// The searched word is highlighted inside its sentence, and the page number shown is
			// pageDisplay, not pageIndex.
			Spannable formattedSentence = AgfaPDFActivity.highlightSubstrings(searchAdapterWordEntry.sentence, searchAdapterWordEntry.word);
			viewHolder.textViewWriting.setText(formattedSentence);
			viewHolder.textViewNumber.setText(pageNumStr);

			return convertView;
		}

		public class ViewHolder {
			public int pageIndex;
			public TextView textViewCategory;
			public TextView textViewWriting;
			public TextView textViewNumber;
		}
	}

	// The parcel order is pageIndex, pageDisplay, word, sentence. Writer and reader must stay in
	// the same order.
	public static class SearchAdapterWordEntry implements Parcelable {
		public int pageDisplay;
		public int pageIndex;
		public String word;
		public String sentence;

		/**
		 * pi is the page index and n is the displayed page number.
		 */
		public SearchAdapterWordEntry(int pi, int n, String w, String s) {
			pageIndex = pi;
			pageDisplay = n;
			word = w;
			sentence = s;
		}

		public SearchAdapterWordEntry(Parcel in) {
			pageIndex = in.readInt();
			pageDisplay = in.readInt();
			word = in.readString();
			sentence = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(pageIndex);
			dest.writeInt(pageDisplay);
			dest.writeString(word);
			dest.writeString(sentence);
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public SearchAdapterWordEntry createFromParcel(Parcel in) {
				return new SearchAdapterWordEntry(in);
			}

			public SearchAdapterWordEntry[] newArray(int size) {
				return new SearchAdapterWordEntry[size];
			}
		};
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			toggleButtonAndPickerControlVisibility();
			return true;
		}
	}
	
}
