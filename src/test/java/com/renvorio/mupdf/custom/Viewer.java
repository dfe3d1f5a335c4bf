/*
 * Builds a four-page edition on disk, launches the ReaderActivity shell, asks its ReplicaPlugin to
 * run openPdf, and builds the MuPDFActivity from the intent that call started. The PDF,
 * edition.json and article1.html are all written before the viewer activity is built. The returned
 * fields hand the tests the shell, its Cordova web view, the callback that collects openPdf's
 * answers, the viewer intent and activity, and the edition folder. settle() is the shared way to
 * wait until rendering and other background work has finished.
 */
package com.renvorio.mupdf.custom;

import android.content.Intent;
import android.os.Looper;

import com.artifex.mupdflib.MuPDFActivity;
import com.renvorio.eversify.reader.Reader;
import com.renvorio.eversify.reader.ReaderActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: an edition of four pages on disk, opened by ReplicaPlugin.openPdf from the running
 * ReaderActivity, and the viewer it starts.
 */
public class Viewer {

	public ReaderActivity reader;
	public CordovaWebView webView;
	/**
	 * Collects the results the plugin sends for openPdf, which stays empty until the viewer
	 * returns a result.
	 */
	public Reader.Callback openPdf;
	public Intent viewerIntent;
	public ActivityController<MuPDFActivity> controller;
	public MuPDFActivity activity;
	public File editionDir;

	/** The page spec: sections News (pages 1, 2) and Sport (pages 3, 4). */
	public static String spec() throws Exception {
		// Alpha is given as the decimal string "1.0", the fractional form that decodeColor also
		// accepts.
		JSONObject color = new JSONObject().put("red", 200).put("green", 0).put("blue", 0).put("alpha", "1.0");
		JSONArray sections = new JSONArray();
		String[][] names = { { "News", "1", "2" }, { "Sport", "3", "4" } };
		for (String[] section : names) {
			JSONArray pages = new JSONArray();
			// Index 0 of each row is the section name, so pages start at 1; each page's id and
			// displayOrder are the same number.
			for (int i = 1; i < section.length; i++)
				pages.put(new JSONObject().put("id", section[i]).put("displayOrder", section[i]));
			sections.put(new JSONObject().put("name", section[0]).put("color", color).put("pages", pages));
		}
		return new JSONObject().put("title", "Daily Post").put("editionName", "Daily Post 18.12.")
				.put("enableBookmarks", "true").put("sections", sections).toString();
	}

	/**
	 * Page 1 links to page 3 (72,342 to 272,442 from the top left), to a web page (72,642 to 272,742)
	 * and to the article page article1.html (350,342 to 500,442); page 3 holds the word "harbour".
	 */
	static void writePdf(File file) throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (int i = 1; i <= 4; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(font, 24);
					content.newLineAtOffset(72, 700);
					// Only page 3 contains "harbour", and every page contains "news", which the
					// search tests count on.
					content.showText("Page " + i + (i == 3 ? " harbour news" : " city news"));
					content.endText();
				}
			}
			PDAnnotationLink toPage = new PDAnnotationLink();
			// PDRectangle takes x, y, width and height from the bottom left, so y 400 with height
			// 100 on the 842-high A4 page is 342 to 442 from the top.
			toPage.setRectangle(new PDRectangle(72, 400, 200, 100));
			PDPageFitDestination destination = new PDPageFitDestination();
			// getPage(2) is zero-based, so the link leads to the third page.
			destination.setPage(document.getPage(2));
			toPage.setDestination(destination);
			PDAnnotationLink toWeb = new PDAnnotationLink();
			toWeb.setRectangle(new PDRectangle(72, 100, 200, 100));
			PDActionURI uri = new PDActionURI();
			uri.setURI("https://example.com/story");
			toWeb.setAction(uri);
			PDAnnotationLink toArticle = new PDAnnotationLink();
			toArticle.setRectangle(new PDRectangle(350, 400, 150, 100));
			PDActionURI article = new PDActionURI();
			// The article URI is relative, and the viewer turns it into an article parameter on
			// the edition's index.html.
			article.setURI("article1.html");
			toArticle.setAction(article);
			document.getPage(0).getAnnotations().add(toPage);
			document.getPage(0).getAnnotations().add(toWeb);
			document.getPage(0).getAnnotations().add(toArticle);
			document.save(file);
		}
	}

	/** Opens the edition at the kiosk's page number, as the web app does. */
	public static Viewer open(int pageNumber) throws Exception {
		Viewer viewer = new Viewer();
		viewer.reader = Reader.launch().get();
		viewer.webView = Reader.webView(viewer.reader);
		// The edition sits under the app's external files folder at editions/e1, which bookmark
		// ids and the bookmark file path depend on.
		viewer.editionDir = new File(viewer.reader.getExternalFilesDir(null), "editions/e1");
		viewer.editionDir.mkdirs();
		File pdf = new File(viewer.editionDir, "edition.pdf");
		writePdf(pdf);
		// The Imprint static tab feeds the imprint dialog, and articles ties page display order 3
		// to article3.html.
		String edition = new JSONObject().put("static_tabs", new JSONArray()
				.put(new JSONObject().put("tab_name", "Imprint").put("content", "<p>Daily Post Ltd.</p>")))
				.put("articles", new JSONArray().put(new JSONObject().put("pageDisplayOrder", 3).put("path", "article3.html"))).toString();
		Files.write(new File(viewer.editionDir, "article1.html").toPath(), "<p>Harbour opens</p>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(viewer.editionDir, "edition.json").toPath(), edition.getBytes(StandardCharsets.UTF_8));

		CordovaPlugin replica = viewer.webView.getPluginManager().getPlugin("ReplicaPlugin");
		viewer.openPdf = new Reader.Callback(viewer.webView);
		// openPdf receives, in order, the PDF path, the page spec, the kiosk page number and an
		// empty options object.
		replica.execute("openPdf", new JSONArray().put(pdf.getAbsolutePath()).put(spec()).put(pageNumber).put("{}").toString(), viewer.openPdf);
		// openPdf starts the viewer for a result; its intent is kept and the reader's queue is
		// cleared, so later checks see only new starts.
		viewer.viewerIntent = shadowOf(viewer.reader).getNextStartedActivityForResult().intent;
		shadowOf(viewer.reader).clearNextStartedActivities();
		// setup() runs create, start and resume before the activity is stored and settled.
		viewer.controller = Robolectric.buildActivity(MuPDFActivity.class, viewer.viewerIntent).setup();
		viewer.activity = viewer.controller.get();
		viewer.settle();
		return viewer;
	}

	/** Lets the viewer's threads and the main looper finish their work. */
	public void settle() throws Exception {
		// Twenty rounds give the main looper 2 s of idle time and other threads about 1 s of real
		// time, so rendering can finish and post its results.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
}
