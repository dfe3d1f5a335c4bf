/*
 * Turns an edition JSON (title, editionName, enableBookmarks and sections, each with a color, a
 * name and pages) into a flat list of PdfPage in reading order plus one PdfSection per section. It
 * also decides which pages carry pieces of each section name and how those pieces align. The
 * constructor does all the parsing. On JSONException the stack trace is printed, the page list
 * stays null, and the name and section fields keep whatever was read before the failure. Page
 * indices are positions in the flat list across all sections, and findFirstPageOf and PdfSection
 * both work in those positions.
 */
package com.artifex.mupdflib;

import android.view.Gravity;

import com.renvorio.eversify.reader.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfEdition {

	private static String TAG = "PDFEdition";
	private static Logger logger = new Logger(PdfEdition.TAG,Logger.Level.DEBUG);
	private String pdfName;
	private String kioskTitle;
	private String editionName;
	private ArrayList<PdfPage> mPagesList = null;
	private ArrayList<PdfSection> mSectionList = null;
	private String mEditionJson;
	private String mEditionId;
	/**
	 * Sets the name width per page: 9 characters on phones, 12 on tablets.
	 */
	private boolean mIsPhone;
	
	/**
	 * True only when enableBookmarks is the string "true" or "1".
	 */
	private boolean mUseBookmarks;

	public boolean isPhone(){
		return mIsPhone;
	}
	public PdfEdition(String editionId, String stringJSON, boolean isPhone) {
		try {
			mEditionId = editionId;
			mEditionJson = stringJSON;
			mIsPhone = isPhone;
			// Created before parsing because parseJSONFromString appends each section to it.
			mSectionList = new ArrayList<PdfSection>();
			mPagesList = parseJSONFromString(stringJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<PdfPage> getPagesList() {
		return mPagesList;
	}

	public ArrayList<PdfSection> getSectionList() {
		return mSectionList;
	}

	/**
	 * Returns the same list as getPagesList, typed as List.
	 */
	public List<PdfPage> getPagesArray() {
		return mPagesList;
	}

	public String getEditionJson() {
		return mEditionJson;
	}
	
	public boolean useBookmarks(){
		return mUseBookmarks;
	}

	public String getPdfName() {
		return pdfName;
	}

	/**
	 * Converts the HTML title to text, then passes it through cleanHtml; the getText variants
	 * below do the same for their fields.
	 */
	public String getTextPdfName() {
		return PdfUtils.cleanHtml(PdfUtils.fromHtml(pdfName).toString());
	}
	
	public String getKioskTitle() {
		return kioskTitle;
	}

	public String getTextKioskTitle() {
		return PdfUtils.cleanHtml(PdfUtils.fromHtml(kioskTitle).toString());
	}

	public String getEditionId() {
		return mEditionId;
	}

	public String getEditionName() {
		return editionName;
	}

	public String getTextEditionName() {
		return PdfUtils.cleanHtml(PdfUtils.fromHtml(editionName).toString());
	}

	/**
	 * Linear scan for the first list index whose page number matches; returns 0 when none does,
	 * which cannot be told apart from a match at index 0.
	 */
	public int findFirstPageOf(int pageNumber) {
		int len = mPagesList.size();
		int pageOfNumber = 0;
		for (int index = 0; index < len; index++) {

			PdfPage pdfPage = mPagesList.get(index);

			if (pdfPage.getPageNumber() == pageNumber) {
				pageOfNumber = index;
				break;
			}

		}

		return pageOfNumber;
	}

	private ArrayList<PdfPage> parseJSONFromString(String stringJSON)
			throws JSONException {

		ArrayList<PdfPage> myPagesList = new ArrayList<PdfPage>();

		JSONObject jsonObject = new JSONObject(stringJSON);

		// The JSON key editionName fills kioskTitle, while the editionName field copies title.
		pdfName = jsonObject.getString("title");

		kioskTitle = jsonObject.getString("editionName");
		editionName = pdfName;

		mUseBookmarks = false;
		if (jsonObject.has("enableBookmarks")){
			String enableBookmarks = jsonObject.getString("enableBookmarks");
			mUseBookmarks = enableBookmarks.equals("true") || enableBookmarks.equals("1");
		}
		
		JSONArray sections = jsonObject.getJSONArray("sections");

		// Runs across all sections, giving each page its global position in the flat list.
		int pdfIndex = 0;
		for (int i = 0; i < sections.length(); i++) {
			JSONObject section = sections.getJSONObject(i);
			JSONObject colorObject = section.getJSONObject("color");
			
			String colorStr = PdfUtils.parseColor(colorObject);
			int color = PdfUtils.decodeColor(colorObject);
			String sectionName = section.getString("name");

			JSONArray pages = section.getJSONArray("pages");
			PdfSection pdfSection = new PdfSection(sectionName,colorStr,color);
			
      int pagesLength = pages.length();
			//page creation loop
			for (int j = 0; j < pagesLength; j++) {
				JSONObject page = pages.getJSONObject(j);
				PdfPage pdfPage = new PdfPage();

				String pageStr = page.getString("displayOrder");
				// The id string must be an integer; Integer.parseInt otherwise throws
				// NumberFormatException, which the constructor does not catch.
				int pageDisplayName = Integer.parseInt(page.getString("id"));

				pdfPage.setId(pageDisplayName);
				pdfPage.setColorStr(colorStr);
				pdfPage.setDisplayOrderStr(pageStr);
				pdfPage.setIndex(pdfIndex);
				pdfPage.setSectionName(sectionName);
				pdfPage.setSectionIndex(i);
				pdfSection.addPage(pdfIndex,pageDisplayName);
				// The count stored is that of this section, not of the edition.
				pdfPage.setPageCount(pagesLength);
				pdfIndex++;
				myPagesList.add(pdfPage);
			}
			//Flag end of section
			myPagesList.get(pdfIndex-1).setEndOfSection(true);
			pdfSection.firstPage();
			pdfSection.lastPage();
			// Central page of the section, in global list positions; see showPageOn.
			int centerOfSection = pdfSection.showPageOn();

			mSectionList.add(pdfSection);
			boolean bSectionTotalEven = (pagesLength) % 2==0;
			int max_characters = 9;//for phones
			if(!mIsPhone){
				max_characters = 12;//for tablets
			}
			String displaySectionName = sectionName;
			// Name pieces needed are the name length divided by the width, rounded up with at
			// least one; an even section gets two so the name straddles its middle spread. The
			// count is capped by the page count and by 2.
			int SectionPagesToShowName = (sectionName.length())/max_characters;
			if(SectionPagesToShowName==0 || (SectionPagesToShowName*max_characters)<sectionName.length()){
				SectionPagesToShowName++;
			}
			if(SectionPagesToShowName==1 && bSectionTotalEven){
				SectionPagesToShowName=2;
			}
			SectionPagesToShowName = Math.min(pdfSection.pageCount(), SectionPagesToShowName);
			if(SectionPagesToShowName>2){
				SectionPagesToShowName=2;
			}
			
			// A name longer than the pieces can hold is cut to fit and ends in "...": on a phone,
			// 25 characters over 2 pieces becomes 15 characters plus "...".
			int total_characters = Math.min(SectionPagesToShowName * max_characters, sectionName.length());
			displaySectionName = displaySectionName.substring(0, total_characters);
			
			//finally, if we didn't show the whole length add ...
			if(total_characters<sectionName.length()){
				displaySectionName = displaySectionName.substring(0, total_characters-3);
				displaySectionName = displaySectionName + "...";
			}
			// Even sections with two pieces start one page before the center; every other case
			// starts on the center page.
			int offsetToFirstPageToShow = 0;

			int lengthSelected = displaySectionName.length()/2;
			if(bSectionTotalEven){
				//even
				int strategicDivide = 0;
				if(SectionPagesToShowName%2==0){
					strategicDivide = (SectionPagesToShowName/2);
				} 
				offsetToFirstPageToShow = strategicDivide;
			} else {
				//odd				
				int strategicDivide = 0;
				if(SectionPagesToShowName<=2){
					
				} else {
					strategicDivide = (SectionPagesToShowName)/2;
				}
				offsetToFirstPageToShow = strategicDivide;
			}

			int index = 0;
			index = centerOfSection-offsetToFirstPageToShow;
			//Code for refactoring section name into new logic

			boolean bUseOld = false;
			if(!bUseOld){
				PdfPage myPage = null;
				int iPageIndex = index;
				String fullString = displaySectionName;
				// Fills consecutive pages from index, taking each piece off the front of
				// fullString. Phone trace: "International News" over 4 pages starting at 10 has
				// center 12 and start 11, so page 11 gets "Internati" and page 12 gets "onal
				// News".
				for(int i1=0;i1<SectionPagesToShowName;i1++){
					//get up to max_characters chars per page
					int lengthToGet = max_characters;
					// In an even two-piece split the first piece is half the name, rounded down,
					// so the two pieces meet at the spread's gutter.
					if(bSectionTotalEven && (i1==0)&&(SectionPagesToShowName==2)){
						//adjust to the proper number
						lengthToGet = lengthSelected;
					}
					lengthToGet = Math.min(fullString.length(), lengthToGet);
					String partialString = fullString.substring(0, lengthToGet);
					//truncate first lengthToGet characters from fullString
					int deleteLength = lengthToGet;
					fullString = fullString.substring(deleteLength);
					myPage = myPagesList.get(iPageIndex);
					myPage.setDisplaySectionName(partialString);
					// A single piece is centered; of two, the first is right-aligned and the
					// second left-aligned so they read as one word across the gutter.
					int align = Gravity.CENTER;
					if(SectionPagesToShowName==1){
						align=Gravity.CENTER;
					} else {
						//more than one page in section, which doesn't preclude even pages
						if(i1==0){
							//first page
							align=Gravity.RIGHT;
						} else {
							//last page
							align=Gravity.LEFT;
						}
					}
					myPage.setSectionNameAlignment(align);
					logger.d("Display Section name at "+iPageIndex+" with partial text of "+partialString);
					iPageIndex++;
				}
			} else {
				
				if(centerOfSection>=0 && (centerOfSection<=myPagesList.size()) ){

					myPagesList.get(centerOfSection).setCenterOfSection(true);
					myPagesList.get(centerOfSection).setSectionTotalEven(bSectionTotalEven);
					if(bSectionTotalEven){
						int length = sectionName.length();
						int spaces = length / 2;
                        spaces = Math.min(spaces, max_characters);
						String startString = sectionName.substring(0, spaces);
						String nextString = sectionName.substring(spaces);
						myPagesList.get(centerOfSection-1).setDisplaySectionName(startString);
						myPagesList.get(centerOfSection-1).setSectionNameAlignment(Gravity.RIGHT);
						if(nextString.length()>max_characters){
							nextString = nextString.substring(0, max_characters-3);
							nextString = nextString+"...";
						}
						myPagesList.get(centerOfSection).setDisplaySectionName(nextString);
						myPagesList.get(centerOfSection).setSectionNameAlignment(Gravity.LEFT);
					} else {
						//section total odd number of pages
						if(pagesLength>1){
							if(sectionName.length()>max_characters){
								//non-centered shift right look
								int preDivision = sectionName.length() + 3 +3;
								int ideaLength = preDivision/2;
                                int topCeiling = max_characters;
								int shiftL = Math.min(ideaLength, topCeiling);
								String lString = sectionName.substring(0, shiftL);
								String rString = sectionName.substring(shiftL);
								myPagesList.get(centerOfSection-1).setDisplaySectionName(lString);
								myPagesList.get(centerOfSection-1).setSectionNameAlignment(Gravity.RIGHT);
								if(rString.length()>max_characters){
									rString = rString.substring(0,max_characters-3);
									rString+="...";
								}
								myPagesList.get(centerOfSection).setDisplaySectionName(rString);
								myPagesList.get(centerOfSection).setSectionNameAlignment(Gravity.LEFT);
							} else {
								//centered look
								//store full string in central location
								myPagesList.get(centerOfSection).setDisplaySectionName(sectionName);
								myPagesList.get(centerOfSection).setSectionNameAlignment(Gravity.CENTER);
							}
						} else {
							//store full string in central location
							String str = sectionName;
							if(sectionName.length()>max_characters){
								str = sectionName.substring(0, max_characters-3);
								str = str+"...";
							}
							myPagesList.get(centerOfSection).setDisplaySectionName(str);
							myPagesList.get(centerOfSection).setSectionNameAlignment(Gravity.CENTER);
						}
					}

				}
				
			}
		}
		
		return myPagesList;
	}
	
	/**
	 * Records the global index and id of each page in a section, for finding its first, last and
	 * central page.
	 */
	public class PdfSection {
		private String name;
		private String ColorString;
		private int color;
		private ArrayList<PdfSectionPage> pages = new ArrayList<PdfSectionPage>();

		public String getName() {
			return name;
		}

		public void setName(String mName) {
			this.name = mName;
		}

		public ArrayList<PdfSectionPage> getPages() {
			return pages;
		}


		public PdfSection(){
			
		}
		public PdfSection(String name, String colorStr, int color) {
			this.name = name;
			this.ColorString = colorStr;
			this.color = color;
		}
		public void addPage(int index, int displayNumber){
			PdfSectionPage p = new PdfSectionPage(index, displayNumber);
			this.pages.add(p);
		}
		
		/**
		 * Returns -1 for a section with no pages, like the other first and last lookups.
		 */
		public int firstPage(){
			return (pages.size()>0) ? pages.get(0).index : -1;
		}
		public int firstPageDisplayNumber(){
			return (pages.size()>0) ? pages.get(0).displayNumber : -1;
		}
		
		public int lastPage(){
			return (pages.size()>0) ? pages.get(pages.size()-1).index : -1;
		}

		public int lastPageDisplayNumber(){
			return (pages.size()>0) ? pages.get(pages.size()-1).displayNumber : -1;
		}

		
		public int pageCount(){
			return pages.size();
		}
		/**
		 * With an even count n this returns firstPage + n/2, the right page of the middle pair;
		 * with an odd count it returns the middle page. For example, 4 pages from 10 give 12, and
		 * 5 pages from 10 also give 12.
		 */
		public int showPageOn(){
			int even=(pageCount()+1)/2;
			int odd=pageCount()/2;
            int answer = firstPage() + (hasEvenPages() ? odd : even-1);
			logger.d("Center of section with "+pageCount()+" pages with center at "+answer);
			return answer;
		}
		
		public boolean hasEvenPages(){
			return pages.size()%2==0;
		}
		
	}
	/**
	 * index is the page's position in the flat page list; displayNumber is its JSON id.
	 */
	public class PdfSectionPage{
		public int displayNumber;
		public int index;
		public PdfSectionPage(int _index, int _displayNumber){
			index = _index;
			displayNumber = _displayNumber;
		}
	}
}
