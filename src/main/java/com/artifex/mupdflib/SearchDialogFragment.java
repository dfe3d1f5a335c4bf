/*
 * Shows search hits in a list with a header and a footer, laid over the host activity. The host
 * must be a MuPDFActivity, because onCreateView, onActivityCreated and onSaveInstanceState cast to
 * it. The owner supplies the entries, the search text and the adapter through the constructor or
 * setResetContents. After the system recreates the fragment with the empty constructor,
 * onCreateView rebuilds them from what onSaveInstanceState stored. Tapping a row runs the search
 * on that row's page, goes back, and then moves to the row's page number.
 */
package com.artifex.mupdflib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mupdf.custom.AgfaPDFActivity;
import com.renvorio.mupdf.custom.Settings;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "ValidFragment" })
public class SearchDialogFragment extends ListFragment {

	public static final String BACK_STACK_TRACE = "SearchDialogFragment";
	public static final String TAG = BACK_STACK_TRACE;
	Activity activityRef;
	// The result rows, written under the "parcelable" key on save.
	ArrayList<AgfaPDFActivity.SearchAdapterWordEntry> entries;
	String text;
	// Null after recreation by the empty constructor, which makes onCreateView rebuild it.
	ListAdapter listAdapter;
	MuPDFReaderView mDocView;

	View blankout;

	public SearchDialogFragment(ArrayList<AgfaPDFActivity.SearchAdapterWordEntry> entries, String text, ListAdapter listAdapter)
	{
		this.entries = entries;
		this.text = text;
		this.listAdapter = listAdapter;
	}

	// Used when the system recreates the fragment; the fields stay null until onCreateView reads
	// the saved state.
	public SearchDialogFragment()
	{
	}

	// Sets the same three fields as the constructor; the list picks them up when onCreateView
	// runs.
	public void setResetContents(ArrayList<AgfaPDFActivity.SearchAdapterWordEntry> entries, String text, ListAdapter listAdapter)
	{
		this.entries = entries;
		this.text = text;
		this.listAdapter = listAdapter;
	}

	// Reads the document view from the host activity, so it must run while the fragment is
	// attached; onActivityCreated calls it.
	public void init()
	{
		MuPDFActivity muPDFActivity = (MuPDFActivity) getActivity();
		mDocView = muPDFActivity.mDocView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activityRef = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		MuPDFActivity agfaPDFActivity = (MuPDFActivity) getActivity();
		View searchDialog;
		if (agfaPDFActivity.is1200X800Tablet()) {
			searchDialog = inflater.inflate(R.layout.agfapdfactivity_searchdialog_fragment_special, container, false);
		} else {
			searchDialog = inflater.inflate(R.layout.agfapdfactivity_searchdialog_fragment, container, false);

		}
		View header = inflater.inflate(R.layout.agfapdfactivity_searchdialog_listview_header, null);
		View footer = inflater.inflate(R.layout.search_fragment_footer, null);

		ListView listView = (ListView) searchDialog.findViewById(android.R.id.list);

		TextView textViewClear = (TextView) header.findViewById(R.id.agfapdfactivity_searchdialog_listview_header_clear_result);
		TextView searchResultsHeader = (TextView) header.findViewById(R.id.agfapdfactivity_searchdialog_listview_header_textview);
		TextView searchHeaderArticle = (TextView) header.findViewById(R.id.searchdialog_listview_header_article);
		TextView searchHeaderPage = (TextView) header.findViewById(R.id.searchdialog_listview_header_page);

		// Show the blankout layout of the activity.
		blankout = agfaPDFActivity.findViewById(R.id.blankout);
		blankout.setVisibility(View.VISIBLE);

		String resultsFor = getResources().getString(R.string.Results_for);
		String textViewStr = resultsFor + " '" + text + "'";

		searchResultsHeader.setText(textViewStr);
		searchResultsHeader.setTypeface(Settings.getPlainTypeface());

		// Make the column headers bold.
		AgfaStaticConvenience.setTextViewFontBold(searchHeaderArticle);
		AgfaStaticConvenience.setTextViewFontBold(searchHeaderPage);

		searchResultsHeader.setBackgroundColor(MuPDFActivity.resultsHeaderBackgroundColor);
		searchResultsHeader.setTextColor(MuPDFActivity.resultsHeader);

		textViewClear.setBackgroundColor(MuPDFActivity.primaryColor);

		// The header and footer are added before setAdapter, which older ListView releases
		// require.
		listView.addHeaderView(header);
		listView.addFooterView(footer);
		// Without an adapter, rebuild the search list from the saved state.
		if (listAdapter == null) {
			fakeOnRestoreInstanceState(savedInstanceState);
		}
		listView.setAdapter(listAdapter);

		return searchDialog;
	}

	/***
     Restores the search text and entries from the saved state and rebuilds the adapter.
     ***/

	private void fakeOnRestoreInstanceState(Bundle inStateBundle)
	{
		// A null bundle leaves listAdapter null, so the list gets no adapter. The keys match those
		// written in onSaveInstanceState.
		if (inStateBundle != null) {
			text = inStateBundle.getString("text");
			entries = inStateBundle.<AgfaPDFActivity.SearchAdapterWordEntry>getParcelableArrayList("parcelable");
			listAdapter = ((MuPDFActivity)getActivity()).createSearchAdapter(entries);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		init();

		// getListView works here only because onCreateView has already returned the view that
		// holds the list.
		getListView().setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MuPDFActivity.SearchDialogAdapter.ViewHolder vh = (MuPDFActivity.SearchDialogAdapter.ViewHolder) view.getTag();
						MuPDFActivity agfaPDFActivity = (MuPDFActivity) getActivity();

						// A row with a null tag is ignored.
						if (vh != null && vh instanceof MuPDFActivity.SearchDialogAdapter.ViewHolder) {
							String text = vh.textViewNumber.getText().toString();
							String searchWord = agfaPDFActivity.deprecatedSearchDialogText;
							// The row's number text must be a decimal integer, because
							// Integer.valueOf parses it.
							int index = Integer.valueOf(text);
							// The highlight takes the page index from the holder; the move takes
							// the page number shown in the row.
							int pdfIndex = vh.pageIndex;
							Log.d("SearchPdfIndex", "::::::::PDFINDEX " + pdfIndex);

							// hideButtons is cleared before the search, and the back press runs
							// before the page move.
							agfaPDFActivity.hideButtons = false;

							agfaPDFActivity.search(searchWord, pdfIndex, 0);
							agfaPDFActivity.onBackPressed();
							agfaPDFActivity.notifyIndexChanged(index, MuPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);
						}
					}
				}
		);



	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the search text and entries so they may be recalled.
		MuPDFActivity agfaPDFActivity = (MuPDFActivity) getActivity();
		// Writes the keys that fakeOnRestoreInstanceState reads back.
		outState.putString("text", text);

		try {
			outState.putParcelableArrayList("parcelable", entries);
			// reloadSearch is set only after the entries are put; if putting them throws, the flag
			// is left as it was and the error is only printed.
			agfaPDFActivity.reloadSearch = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}



	}
}
