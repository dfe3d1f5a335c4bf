/*
 * Stand-in for MuPDF's MuPDFCore: MuPDF's native renderer is not available here, so this small
 * replacement hands the work to Apache PDFBox. It opens the file, counts pages, gives page sizes,
 * renders a page into a Bitmap, and gives the text (words per line) and link rectangles of a page,
 * all in page space with the origin at the top left.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {

	private final String fileName;
	private final PDDocument document;
	private final PDFRenderer renderer;

	public MuPDFCore(Context context, String filename) throws Exception {
		fileName = filename.startsWith("file://") ? filename.substring("file://".length()) : filename;
		document = Loader.loadPDF(new File(fileName));
		renderer = new PDFRenderer(document);
	}

	public String getFileName() {
		return fileName;
	}

	public synchronized int countPages() {
		return document.getNumberOfPages();
	}

	public synchronized PointF getSinglePageSize(int page) {
		PDRectangle box = document.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/** Renders the whole page scaled to fit width x height into the bitmap's top left. */
	public synchronized void drawSinglePage(int page, Bitmap bitmap, int width, int height) {
		PDRectangle box = document.getPage(page).getCropBox();
		float scale = Math.min(width / box.getWidth(), height / box.getHeight());
		try {
			BufferedImage image = renderer.renderImage(page, scale, ImageType.RGB);
			int w = Math.min(image.getWidth(), bitmap.getWidth());
			int h = Math.min(image.getHeight(), bitmap.getHeight());
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot render page " + page, e);
		}
	}

	/** The page's text: one array of words for each line, in reading order. */
	public synchronized TextWord[][] textLines(int page) throws IOException {
		final float pageHeight = document.getPage(page).getCropBox().getHeight();
		final List<TextWord[]> lines = new ArrayList<TextWord[]>();
		PDFTextStripper stripper = new PDFTextStripper() {
			@Override
			protected void writeString(String text, List<TextPosition> positions) {
				List<TextWord> words = new ArrayList<TextWord>();
				TextWord word = null;
				for (TextPosition position : positions) {
					String unicode = position.getUnicode();
					if (unicode.trim().isEmpty()) {
						word = null;
						continue;
					}
					float top = position.getYDirAdj() - position.getHeightDir();
					if (word == null) {
						word = new TextWord();
						word.set(position.getXDirAdj(), top, position.getXDirAdj(), position.getYDirAdj());
						words.add(word);
					}
					word.w += unicode;
					word.union(position.getXDirAdj() + position.getWidthDirAdj(), Math.min(top, pageHeight));
				}
				lines.add(words.toArray(new TextWord[0]));
			}
		};
		stripper.setSortByPosition(true);
		stripper.setStartPage(page + 1);
		stripper.setEndPage(page + 1);
		stripper.getText(document);
		return lines.toArray(new TextWord[0][]);
	}

	/** The page's links, to a page of this document or to a URI. */
	public synchronized LinkInfo[] getPageLinks(int page) throws IOException {
		PDPage pdPage = document.getPage(page);
		float pageHeight = pdPage.getCropBox().getHeight();
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		for (PDAnnotation annotation : pdPage.getAnnotations()) {
			if (!(annotation instanceof PDAnnotationLink))
				continue;
			PDAnnotationLink link = (PDAnnotationLink) annotation;
			PDRectangle r = link.getRectangle();
			RectF rect = new RectF(r.getLowerLeftX(), pageHeight - r.getUpperRightY(), r.getUpperRightX(), pageHeight - r.getLowerLeftY());
			PDAction action = link.getAction();
			PDDestination destination = link.getDestination();
			if (action instanceof PDActionURI) {
				links.add(new LinkInfo(rect, -1, ((PDActionURI) action).getURI()));
				continue;
			}
			if (action instanceof PDActionGoTo)
				destination = ((PDActionGoTo) action).getDestination();
			if (destination instanceof PDPageDestination) {
				PDPageDestination pageDestination = (PDPageDestination) destination;
				int target = pageDestination.getPage() != null ? document.getPages().indexOf(pageDestination.getPage())
						: pageDestination.getPageNumber();
				links.add(new LinkInfo(rect, target, null));
			}
		}
		return links.toArray(new LinkInfo[0]);
	}
}
