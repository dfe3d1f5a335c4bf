/*
 * A list fragment that shows search results over a dimmed host screen and jumps to the page of a
 * tapped result. Entries, search text and adapter come from the constructor or setResetContents.
 * When the system recreates it through the empty constructor, the adapter is null and gets rebuilt
 * from the text and entries that onSaveInstanceState wrote. A tap sets highlight state on the
 * host's page viewer, pops this fragment and then moves to the page.
 */
package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.R;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "ValidFragment" })
public class SearchDialogFragment extends ListFragment {
	
	public static final String TAG = "SearchDialogFragment";
	public static final String BACK_STACK_TRACE = "SearchDialogFragment";
	
	ArrayList<AgfaPDFActivity.SearchAdapterWordEntry> entries;
	ListAdapter listAdapter;
	String text;
	Activity activityRef;
	
	// The system cannot use this constructor when it recreates the fragment, so these fields are
	// restored from saved state instead.
	public SearchDialogFragment(ArrayList<AgfaPDFActivity.SearchAdapterWordEntry> entries, String text, ListAdapter listAdapter){
		this.entries = entries;
		this.text = text;
		this.listAdapter = listAdapter;
	}
	
	public SearchDialogFragment(){
	}
	
	public void setResetContents(ArrayList<AgfaPDFActivity.SearchAdapterWordEntry> entries, String text, ListAdapter listAdapter){
		this.entries = entries;
		this.text = text;
		this.listAdapter = listAdapter;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activityRef = activity;
	};
	
	View blankout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
		View searchDialog;
		if(agfaPDFActivity.is1200X800Tablet()){
			searchDialog = inflater.inflate(R.layout.agfapdfactivity_searchdialog_fragment_special, null);
		} else {
			searchDialog = inflater.inflate(R.layout.agfapdfactivity_searchdialog_fragment, null);
		}
		View header = inflater.inflate(R.layout.agfapdfactivity_searchdialog_listview_header, null);
		View footer = inflater.inflate(R.layout.search_fragment_footer, null);
		
		ListView listView = (ListView) searchDialog.findViewById(android.R.id.list);
		TextView textViewClear = (TextView) header.findViewById(R.id.agfapdfactivity_searchdialog_listview_header_clear_result);

		TextView textView = (TextView) header.findViewById(R.id.agfapdfactivity_searchdialog_listview_header_textview);
		
		// Shows the host's blankout view under the dialog; this fragment never hides it again.
		blankout = agfaPDFActivity.findViewById(R.id.blankout);
		blankout.setVisibility(View.VISIBLE);
		
		String resultsFor = getResources().getString(R.string.Results_for);
		// Builds the header text, such as "Results for 'heart'".
		String textViewStr = resultsFor + " '" + text +"'";
		textView.setText(textViewStr);
		
		textView.setBackgroundColor(AgfaPDFActivity.resultsHeaderBackgroundColor);
		textView.setTextColor(AgfaPDFActivity.resultsHeader);
		
		textViewClear.setBackgroundColor(AgfaPDFActivity.primaryColor);
		
		// Header and footer go in before setAdapter, which ListView needs on older platform
		// versions.
		listView.addHeaderView(header);
		listView.addFooterView(footer);
		
		// A null adapter means the fragment was recreated, so text and entries come from the
		// bundle. With no bundle the adapter stays null and the list is empty.
		if(listAdapter == null) 
			fakeOnRestoreInstanceState(savedInstanceState);
		
		
		
		listView.setAdapter(listAdapter);
		
		return searchDialog;
	}
	
	private void fakeOnRestoreInstanceState(Bundle inStateBundle){
		
		if(inStateBundle != null){
			this.text = inStateBundle.getString("text");

			this.entries = inStateBundle.getParcelableArrayList("parcelable");

			
			AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
			this.listAdapter = agfaPDFActivity.createSearchAdapter(entries);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				
				AgfaPDFActivity.SearchDialogAdapter.ViewHolder vh = (AgfaPDFActivity.SearchDialogAdapter.ViewHolder) view.getTag();
				
				AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
				
				// Only rows tagged with the adapter's ViewHolder are handled; a tap on any other
				// row does nothing.
				if (vh != null && vh instanceof AgfaPDFActivity.SearchDialogAdapter.ViewHolder) {
					String pageText = vh.textViewNumber.getText().toString();

					String searchWord = agfaPDFActivity.deprecatedSearchDialogText;
					// The page number is parsed from the row's text; text that is not a decimal
					// number throws NumberFormatException.
					int pageNum = Integer.valueOf(pageText);
					agfaPDFActivity.mAgfaPDFPageViewer.showSearchHighlightEffectOnAttachBitmap = true;
					agfaPDFActivity.mAgfaPDFPageViewer.highlight = true;
					
					agfaPDFActivity.hideButtons=false;
					
					
					// Search results are set on the viewer before the fragment is popped, so the
					// page opened next shows the highlight.
					agfaPDFActivity.mAgfaPDFPageViewer.setSearchResultsInfos(agfaPDFActivity.core, searchWord, vh.pageIndex);
					agfaPDFActivity.onBackPressed();
					agfaPDFActivity.notifyIndexChanged(pageNum, AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);
				}
				
			}
		});
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
		
		outState.putString("text", this.text);
	    try {
	    	outState.putParcelableArrayList("parcelable", this.entries);
			// reloadSearch is set only if the entries were stored without an exception.
			agfaPDFActivity.reloadSearch = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
