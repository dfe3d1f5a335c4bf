package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.R;
import java.util.ArrayList;
import org.json.JSONException;

/**
 * Activity that shows a PDF through MuPDFCore with a page viewer, a thumbnail picker and a table
 * of contents. The colour fields are static, so every instance shares them.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class AgfaPDFActivity extends Activity
{
    public static int primaryColor;
    public static int secondaryColor;
    public static int tertiaryColor;
    public static int iconColor;
	public static int sectionTopHeaderColor;
	public static int sectionTopHeaderTextColor;
	public static int sectionNavTableHeaderColor;
	public static int sectionNavTableHeaderTextColor;
	public static int searchBoxColor;
	public static int searchIconColor;
	public static int sectionListSeparatorColor;
	public static int sectionListBackgroundColor;
	public static int sectionBookmarkIconColor;
	public static int tocBackgroundActive;
	// When true, the first colour block in onPostExecute also recolours the header, buttons,
	// search box and icon texts.
	public static boolean isCustomizedColor = false;

	MuPDFCore core;
    AgfaPDFPageViewerAdapterTweaked mAgfaPDFPageViewerAdapter;
    AgfaPDFPageViewerTweaked mAgfaPDFPageViewer;
    int mPages;
    public AgfaEdgeEffectOverlay mAgfaEdgeEffectOverlay;
    ImageButton imageButtonList;
    public TextView imageButtonListTextView, imageButtonThumbnailsTextView, bookMarksBtnTextView, homeBtnTextView, searchViewBtnTextView, actionBarMenuBtnTextView;
    public int currentMuPDFIndex;
    int mImageWidth, mImageHeight;
    ListView tableOfContents;
    boolean removeStartupProgressDialog = false;
    int mTOCPos = 0;
	AgfaBitmapService mAgfaBitmapService;
	ArrayList<String> edcPlusPlusHTMLFiles;
	public static int NOTIFYINDEXCHANGED_PICKER = 1;
	ImageButton imageButtonThumbnails;
	AgfaPDFPagePickerTweaked mAgfaPDFPagePickerTweaked = null;
	AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked = null;
	SearchView searchView;
	boolean isLandscape = false;
	int mParentWidth, mParentHeight;
	int mThumbnailHeight;
	public String thumbnailDir;
	ProgressDialog mProgressDialog = null;
	Typeface face = null;
	TextView footerBookmarkIconTextView;
	public String bmThumbnail;
	public String bmJsonDirLocation;
	public String editionKey;
	RelativeLayout root;
	RelativeLayout deprecatedEDCPlusPlusBar;
	ActionBar actionBar;

	// Builds the adapters, listeners and table of contents. onPreExecute and onPostExecute run on
	// the UI thread and doInBackground on a worker thread.
	void startAsyncInitialization()
    {
		new AsyncTask<Void, Void, Void>()
        {
			@Override
			protected void onPreExecute()
            {
				long onPreEx1 = SystemClock.uptimeMillis();
				// The core must be set before loading bitmaps, because loading reads pages from
				// it.
				mAgfaBitmapService.setMuPDFCore(core);
				mAgfaBitmapService.loadBitmapsOnCurrentIndex(currentMuPDFIndex,
                        mParentWidth, mParentHeight, 1.0f, isLandscape, 0, true);
				// The dialog is shown only when this flag is false. It is dismissed and cleared at
				// the end of onPostExecute.
				if (!removeStartupProgressDialog)
				{
					mProgressDialog = new ProgressDialog(AgfaPDFActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMessage(getString(R.string.LOADING));
					mProgressDialog.show();
				}
				long onPreEx2 = SystemClock.uptimeMillis();
				Log.v("AgfaPDFActivity", "execution, onPreExe: "+(onPreEx2 - onPreEx1)+" ms");
			}

			@Override
			protected Void doInBackground(Void... params)
            {
				long dIB1 = SystemClock.uptimeMillis();

				String stringJSON = getIntent().getStringExtra("pdf_json_spec");

				// A missing spec skips this parse, but the same string is still passed to the
				// picker adapter below.
				if( stringJSON != null ) {
					try
                    {
						parseJSONData(stringJSON);
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}

				edcPlusPlusHTMLFiles = getIntent().getStringArrayListExtra("edc_html_files");
				mAgfaBitmapService.setPickerImageContraints(mImageWidth, mImageHeight);

				int pageWidth = root.getWidth();
				int pageHeight = root.getHeight();
				
				mAgfaPDFPagePickerAdapterTweaked = new AgfaPDFPagePickerAdapterTweaked(AgfaPDFActivity.this,
						mPages, isLandscape);
				// parse json into the picker adapter
				try
				{
					mAgfaPDFPagePickerAdapterTweaked.parseJSONFromString(stringJSON);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				mAgfaBitmapService.setPageViewerUIListener(mAgfaPDFPageViewer);
				mAgfaPDFPageViewer.setAgfaBitmapService(mAgfaBitmapService);
				mAgfaBitmapService.setMiniBitmapUIListener(mAgfaPDFPagePickerTweaked);
				mAgfaPDFPagePickerTweaked.setAgfaBitmapService(mAgfaBitmapService);

				mAgfaPDFPageViewer.setLinkInfos(core);
				String pdfFileNameLocation = getIntent().getData().toString();
				int editionsIndex = pdfFileNameLocation.indexOf("editions");
				editionKey = pdfFileNameLocation.substring(editionsIndex, pdfFileNameLocation.length());
                pdfFileNameLocation.substring(0, editionsIndex);
				int lastIndexOf = pdfFileNameLocation.lastIndexOf("/");
				String pdfDirLocation = pdfFileNameLocation.substring(0, lastIndexOf);
				bmJsonDirLocation = pdfFileNameLocation.substring(0, editionsIndex + "editions".length()) + "/bookmark";
				String pdfDirLocationThumbnails = pdfDirLocation + "/" + "thumbnails";
				thumbnailDir = pdfDirLocationThumbnails;
				// editionsIndex is valid here because thumbnailDir starts with the same prefix as
				// the URI. The example gives "editions/e1/thumbnails/".
				bmThumbnail = thumbnailDir.substring(editionsIndex, thumbnailDir.length()) + "/";

				readBookMarkJson();

				// The cache location is set before the picker adapter is attached.
				mAgfaBitmapService.setThumbnailCacheLocation(pdfDirLocationThumbnails);

				mAgfaPDFPagePickerTweaked.setAdapter(mAgfaPDFPagePickerAdapterTweaked);
				mAgfaPDFPagePickerTweaked.getLayoutParams().height = mThumbnailHeight;

				mAgfaPDFPageViewerAdapter = new AgfaPDFPageViewerAdapterTweaked(AgfaPDFActivity.this,
						mPages, pageWidth, pageHeight, isLandscape);

				mAgfaPDFPageViewer.setAdapter(mAgfaPDFPageViewerAdapter);

                long dIB2 = SystemClock.uptimeMillis();

				Log.v("AgfaPDFActivity", "execution on doInBG: "+(dIB2 - dIB1)+" ms");
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
            {
				long onPostExe = SystemClock.uptimeMillis();
				mAgfaPDFPageViewer.requestLayout();
				mAgfaPDFPagePickerTweaked.requestLayout();
				// requestLayout only schedules a pass, so this reads the height the picker has
				// right now.
				mAgfaEdgeEffectOverlay.setThumbnailPickerHeight(mAgfaPDFPagePickerTweaked.getHeight());
				View footer = new View(AgfaPDFActivity.this);
				footer.setBackgroundColor(Color.WHITE);
				footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        imageButtonThumbnails.getHeight()));

                LayoutInflater inflateIt = LayoutInflater.from(AgfaPDFActivity.this);
                View header = inflateIt.inflate(R.layout.toc_edc_header, null);
                View bmfooter = inflateIt.inflate(R.layout.toc_edc_bookmark_footer, null);
				View tocFooterBlank = inflateIt.inflate(R.layout.toc_blankview, null);

				// apply customized colors
                if(isCustomizedColor){
                    View topFooter = header.findViewById(R.id.toc_edc_header_top_footer);
					topFooter.setBackgroundColor(sectionTopHeaderColor);
					imageButtonList.setBackgroundColor(primaryColor);
					imageButtonListTextView.setBackgroundColor(primaryColor);
					imageButtonListTextView.setTextColor(iconColor);
					imageButtonThumbnails.setBackgroundColor(primaryColor);
					imageButtonThumbnailsTextView.setBackgroundColor(primaryColor);
					imageButtonThumbnailsTextView.setTextColor(iconColor);
					searchViewBtnTextView.setTextColor(searchIconColor);
					// search_plate is looked up by name because it is a framework id and not part
					// of this app's R.
					int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
					searchView.findViewById(searchPlateId).setBackgroundColor(searchBoxColor);
					homeBtnTextView.setTextColor(iconColor);
					bookMarksBtnTextView.setTextColor(iconColor);
					actionBarMenuBtnTextView.setTextColor(iconColor);
                    if(Build.VERSION.SDK_INT < 11){
                        deprecatedEDCPlusPlusBar.setBackgroundColor(primaryColor);
                    }else{
                        actionBar.show();
                    }
				}

                if(Build.VERSION.SDK_INT > 11 && !isCustomizedColor){
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    actionBar.show();
                }

                //customize everything except top footer
                if (Build.VERSION.SDK_INT > 11){
						actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
						actionBar.show();
						View sl = header.findViewById(R.id.toc_edc_header_section_label);
						sl.setBackgroundColor(sectionNavTableHeaderColor);
						footer.setBackgroundColor(tertiaryColor);
						View bottomFooter = bmfooter.findViewById(R.id.toc_edc_footer_section_label);
						bottomFooter.setBackgroundColor(sectionNavTableHeaderColor);
						bottomFooter.setBackground(makeFooterBookmarkSelector(tocBackgroundActive));
						View bottomFooterBlank = tocFooterBlank.findViewById(R.id.toc_edc_footer_section_blank);
						bottomFooterBlank.setBackgroundColor(sectionListBackgroundColor);
				}

				TextView textView1 = (TextView) findViewById(R.id.toc_edc_header_text_1);
				textView1.setTextColor(sectionTopHeaderTextColor);

				TextView textView2L = (TextView) findViewById(R.id.toc_header_text_2_left);
				textView2L.setTextColor(sectionNavTableHeaderTextColor);

				footerBookmarkIconTextView = (TextView) bmfooter.findViewById(R.id.toc_footer_bookmark_icon_textview);
				footerBookmarkIconTextView.setTypeface(face);
				// These letters are drawn in the typeface "face". Which glyph appears depends on
				// whether bookmarks exist.
				if(isBookMarks()){
					footerBookmarkIconTextView.setText("a");
				}else{
					footerBookmarkIconTextView.setText("b");
				}
				footerBookmarkIconTextView.setTextSize(30);
				footerBookmarkIconTextView.setTextColor(sectionBookmarkIconColor);

				TextView textView2R = (TextView) findViewById(R.id.toc_header_text_2_right);
				textView2R.setTextColor(sectionNavTableHeaderTextColor);

				AgfaStaticConvenience.setTextViewFontBold(textView1);
				AgfaStaticConvenience.setTextViewFontBold(textView2L);
				AgfaStaticConvenience.setTextViewFontBold(textView2R);

				View topFooterOldVersions = findViewById(R.id.toc_edc_header_top_footer);
				topFooterOldVersions.setBackgroundColor(sectionTopHeaderColor);

				View sectionLabelOldVersion = findViewById(R.id.toc_edc_header_section_label);
				sectionLabelOldVersion.setBackgroundColor(sectionNavTableHeaderColor);

				LinearLayout.LayoutParams param;
				// In landscape, weight 1 lets sampleViewId take the free space. In portrait,
				// weight 0 with size 0 collapses it.
				if (isLandscape) {
					param = new LinearLayout.LayoutParams(0, 0, 1.0f);
				}
				else {
					param = new LinearLayout.LayoutParams(0, 0, 0.0f);
				}

				View sampleid = findViewById(R.id.sampleViewId);
				sampleid.setLayoutParams(param);

				mTOCPos = mapMuPDFIndexToSectionIndex(currentMuPDFIndex);
				// Footers are added before setAdapter because older ListView versions reject
				// addFooterView after an adapter is set. The order is: bookmark footer (only when
				// bookmarks exist), then a spacer as tall as the thumbnails button, then the blank
				// view.
				if(isBookMarks())
				{
					tableOfContents.addFooterView(bmfooter);
				}
				tableOfContents.addFooterView(footer);
				tableOfContents.addFooterView(tocFooterBlank);
				tableOfContents.setAdapter(new TOCAdapter(AgfaPDFActivity.this, 0));
				tableOfContents.setBackgroundColor(sectionListSeparatorColor);
				tableOfContents.requestLayout();

				// Caps the list at three quarters of the height. For example, with mParentHeight
				// 1200 the limit is 900, and the new height is root's height times 3/4.
				if(tableOfContents.getHeight() > mParentHeight*3/4){
					RelativeLayout.LayoutParams tOCLayoutParams = (RelativeLayout.LayoutParams) tableOfContents.getLayoutParams();
					tOCLayoutParams.height = root.getHeight()*3/4;
					tableOfContents.setLayoutParams(tOCLayoutParams);
				}

				buttonControlsFadeOutIfNeeded(false, false);

				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				mAgfaEdgeEffectOverlay.bringToFront();

				FrameLayout rootFrame = (FrameLayout) findViewById(R.id.agfapdfactivity_root_root);

				// Invalidates and relayouts every child so views built on the worker thread are
				// drawn with their final adapters and colours.
				for (int i=0;i<rootFrame.getChildCount(); i++)
				{
					View v = rootFrame.getChildAt(i);
					Log.v("AgfaPDFActivity", "v: "+v.getClass());
					v.invalidate();
					v.requestLayout();
				}

                // The current page is announced only after both adapters and the TOC exist.
                notifyIndexChanged(currentMuPDFIndex, NOTIFYINDEXCHANGED_PICKER);

				mAgfaPDFPageViewer.setBackgroundColor(secondaryColor);
				imageButtonList.setBackgroundColor(primaryColor);
				imageButtonListTextView.setBackgroundColor(primaryColor);
				imageButtonThumbnails.setBackgroundColor(primaryColor);
				imageButtonThumbnailsTextView.setBackgroundColor(primaryColor);

				// Both down and up set primaryColor, so touching never shows a different
				// highlight. Returning false leaves click handling to the views.
				View.OnTouchListener onTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(primaryColor);
						}
						else if (MotionEvent.ACTION_UP == event.getAction()) {
							v.setBackgroundColor(primaryColor);
						}
						return false;
					}
				};
				imageButtonList.setOnTouchListener(onTouchListener);
				imageButtonListTextView.setOnTouchListener(onTouchListener);
				imageButtonThumbnails.setOnTouchListener(onTouchListener);
				imageButtonThumbnailsTextView.setOnTouchListener(onTouchListener);

				long onPostExe2 = SystemClock.uptimeMillis();

				Log.d("AgfaPDFActivity", "Execution onPostExecute end: "+(onPostExe2 - onPostExe)+" ms");

                if(Build.VERSION.SDK_INT >= 11){
                    hideActionBarIfAnyFragmentVisible();
                }else{
                    onPostRestoreInstanceStateDeprecated();
                }
			}

		}.execute(new Void[]{ null, null, null });
	}
}
