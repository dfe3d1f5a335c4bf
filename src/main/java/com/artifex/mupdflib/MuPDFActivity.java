package com.artifex.mupdflib;

import android.os.Bundle;

import com.renvorio.mupdf.custom.AgfaPDFActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The PDF viewer under the name that the kiosk starts and the mupdflib classes use: the
 * AgfaPDFActivity, with the members those classes read under their own names.
 */
public class MuPDFActivity extends AgfaPDFActivity {

	/** The colours the page picker reads from the pdf JSON spec, by setting name. */
	static final String[] EDC_COLOR_SETTINGS = { "pageBackground", "pageNumberBackground", "pageNumber", "thumbnailBackground" };

	/** The page viewer. */
	public MuPDFReaderView mDocView;
	public static Map<String, parsedColor> edcColors = new HashMap<String, parsedColor>();
	public static PdfEdition mPdfEdition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A document that could not be opened finishes the viewer.
		if (isFinishing())
			return;
		mDocView = (MuPDFReaderView) mAgfaPDFPageViewer;
		String stringJSON = getIntent().getStringExtra("pdf_json_spec");
		mPdfEdition = new PdfEdition(getIntent().getDataString(), stringJSON, isSmartphone());
		for (Map.Entry<String, Object> color : PdfUtils.getEdcColorSettings(EDC_COLOR_SETTINGS, stringJSON).entrySet())
			edcColors.put(color.getKey(), (parsedColor) color.getValue());
	}

	/** Shows the hits of text on the page at pdfIndex, highlighted, once the page is shown. */
	public void search(String text, int pdfIndex, int offset) {
		mAgfaPDFPageViewer.showSearchHighlightEffectOnAttachBitmap = true;
		mAgfaPDFPageViewer.highlight = true;
		mAgfaPDFPageViewer.setSearchResultsInfos(core, text, pdfIndex + offset);
	}
}
