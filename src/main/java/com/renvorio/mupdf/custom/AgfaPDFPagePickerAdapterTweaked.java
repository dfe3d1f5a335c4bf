package com.renvorio.mupdf.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.artifex.mupdfdemo.R;
import com.artifex.mupdflib.AgfaStaticConvenience;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the thumbnail picker one cell per PDF page, labelled with its page id and section, from
 * the pdf JSON spec.
 */
public class AgfaPDFPagePickerAdapterTweaked extends BaseAdapter {

	AgfaPDFActivity agfaPDFActivity;
	int mPages;
	boolean isLandscape;

	public String pdfName = "";
	public String editionName = "";
	public String kioskTitle = "";
	/** Per section: the displayOrder of its first page. */
	public ArrayList<String> pdfSectionBeginningIndexes = new ArrayList<String>();
	/** Per section: the PDF index of its first page. */
	public ArrayList<String> pdfSectionBeginningPdfIndexes = new ArrayList<String>();
	/** Per PDF index: the page id and the section name shown under the thumbnail. */
	ArrayList<String> pageIds = new ArrayList<String>();
	ArrayList<String> pageSections = new ArrayList<String>();

	public AgfaPDFPagePickerAdapterTweaked(AgfaPDFActivity activity, int pages, boolean isLandscape) {
		this.agfaPDFActivity = activity;
		this.mPages = pages;
		this.isLandscape = isLandscape;
	}

	/**
	 * Reads the edition's names and its sections. The title names the PDF and the edition, and
	 * "editionName" is the kiosk title. PDF indexes run across all sections.
	 */
	public void parseJSONFromString(String stringJSON) throws JSONException {
		JSONObject jsonObject = new JSONObject(stringJSON);
		pdfName = jsonObject.getString("title");
		editionName = pdfName;
		kioskTitle = jsonObject.getString("editionName");

		JSONArray sections = jsonObject.getJSONArray("sections");
		int pdfIndex = 0;
		for (int i = 0; i < sections.length(); i++) {
			JSONObject section = sections.getJSONObject(i);
			JSONArray pages = section.getJSONArray("pages");
			for (int j = 0; j < pages.length(); j++) {
				JSONObject page = pages.getJSONObject(j);
				if (j == 0) {
					pdfSectionBeginningIndexes.add(page.getString("displayOrder"));
					pdfSectionBeginningPdfIndexes.add(String.valueOf(pdfIndex));
				}
				pageIds.add(page.getString("id"));
				pageSections.add(section.getString("name"));
				pdfIndex++;
			}
		}
	}

	@Override
	public int getCount() {
		return mPages;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView
				: LayoutInflater.from(agfaPDFActivity).inflate(R.layout.agfapdfpagepicker_thumbnail, parent, false);
		TextView pageText = (TextView) cell.findViewById(R.id.agfapdfpagepicker_thumbnail_page_text);
		TextView sectionText = (TextView) cell.findViewById(R.id.agfapdfpagepicker_thumbnail_section_text);
		AgfaStaticConvenience.setTextViewFont(pageText);
		AgfaStaticConvenience.setTextViewFont(sectionText);
		pageText.setText(position < pageIds.size() ? pageIds.get(position) : String.valueOf(position + 1));
		sectionText.setText(position < pageSections.size() ? pageSections.get(position) : "");
		cell.setTag(position);
		return cell;
	}
}
