/*
 * Opens a PDF in MuPDFActivity for the JavaScript "openPdf" action. It derives the base folder
 * from the PDF path, reads edition.json from that folder, collects the folder's .html files, binds
 * the bitmap service and starts the viewer for a result. The saved callback gets an OK result only
 * when the viewer returns with REQUEST_CODE, and the service is unbound at that point. A flag set
 * by the service connection tracks the bound state.
 */
package com.renvorio.eversify.reader.cordova;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.renvorio.eversify.reader.lib.R;
import com.renvorio.mupdf.custom.AgfaBitmapService;
import com.artifex.mupdflib.MuPDFActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ReplicaPlugin extends CordovaPlugin {
	
	final static String TAG = "ReplicaPlugin";
	/**
	 * Lets onActivityResult pick out results coming from the viewer this plugin started.
	 */
	final static int REQUEST_CODE = 6;
	
	AgfaBitmapService mAgfaBitmapService;
	boolean mAgfaBitmapServiceBound;
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if ("openPdf".equals(action)) {
			// Kept so onActivityResult can answer later. A second "openPdf" before the viewer
			// returns replaces the earlier callback.
			this.callbackContext = callbackContext;
			String uriStr = args.getString(0);
			String pdfJSONString = args.getString(1);
			int pageNumber = args.getInt(2);
			String pdfOptionJSONString = args.getString(3);
			int pageIndex;
			// The fifth argument is optional, and -1 is passed on when it is absent.
			if(args.length()>4)
				pageIndex = args.getInt(4);
			else
				pageIndex = -1;
			String editionJSONString, baseFolder = null;
			if (uriStr != null && uriStr.length() > 0) {
				int endIndex = uriStr.lastIndexOf("/");
				if (endIndex != -1) {
					// For "/data/ed/issue.pdf" the base folder becomes "/data/ed".
					baseFolder = uriStr.substring(0, endIndex);
				}
			}
			File folder = new File(baseFolder);
			
			String editionFileName = "/edition.json";
			// An unreadable or missing edition.json yields an empty string, because
			// getStringFromFilePath catches the exceptions itself.
			editionJSONString = getStringFromFilePath(baseFolder + editionFileName);

			String[] files = folder.list();
			ArrayList<String> htmlFiles = new ArrayList<String>();
			for (String file : files) {
				// Only the folder's direct .html entries are collected, each stored as a full path
				// under the base folder.
				if (file.endsWith(".html")) {
					String htmlFile = baseFolder + "/" + file;
					htmlFiles.add(htmlFile);
				}
			}

			openPdf(uriStr, pdfJSONString,pdfOptionJSONString, pageNumber, editionJSONString, htmlFiles, pageIndex);
		} else {
			result = false;
		}
		return result;
	}

	@SuppressLint("NewApi")
	void openPdf(String uriStr, String jsonSpec, String pdfOptionJSONString, int pageNumber, String editionJSONString, ArrayList<String> htmlArrayList, int pageIndex) {

		cordova.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		Intent intentBitmap = new Intent(cordova.getActivity(), AgfaBitmapService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running. The binding lasts
		// until onActivityResult unbinds it.
		cordova.getActivity().bindService(intentBitmap, mConnection,Context.BIND_AUTO_CREATE);

		Uri uri = Uri.parse(uriStr);
		Intent intent = new Intent(cordova.getActivity(), MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("page_number", pageNumber);
		intent.putExtra("page_index", pageIndex);
		intent.putExtra("pdf_json_spec", jsonSpec);
		intent.putExtra("options", pdfOptionJSONString);
		intent.putExtra("edition_json", editionJSONString);
		intent.putStringArrayListExtra("edc_html_files", htmlArrayList);
		intent.putExtra("password", "encrypted PDF password");
		intent.putExtra("idleenabled", false);
		intent.putExtra("horizontalscrolling", true);
		intent.putExtra("docname", "PDF document name");
		// Registering this plugin makes Cordova send the viewer's result to onActivityResult
		// below.
		cordova.setActivityResultCallback(this);
		
		// ActivityOptions.makeCustomAnimation exists from API 16. Older devices set the transition
		// through overridePendingTransition instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			Bundle bundle = ActivityOptions.makeCustomAnimation(cordova.getActivity().getApplicationContext(), R.anim.slide_up_in, R.anim.slide_up_out).toBundle();
			cordova.getActivity().startActivityForResult(intent, REQUEST_CODE, bundle);
		}else {
			cordova.getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			cordova.getActivity().startActivityForResult(intent, REQUEST_CODE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_CODE == requestCode){
			try{
				// unbindService throws IllegalArgumentException when the connection is not bound,
				// and that case is caught here.
				if(cordova != null && mConnection != null)
					cordova.getActivity().unbindService(mConnection);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			// Passing 0 for both animations runs the return transition with no animation.
			cordova.getActivity().overridePendingTransition(0, 0);
			
			if(this.callbackContext != null){
				PluginResult result = new PluginResult(PluginResult.Status.OK);
				this.callbackContext.sendPluginResult(result);
				// Clearing the callback means one open gets at most one result.
				this.callbackContext = null;
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mAgfaBitmapServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This lock is on the ServiceConnection object itself, not on the plugin.
			synchronized (this) {
				mAgfaBitmapServiceBound = false;
			}
		}
	};

	/**
	 * Lines are joined without separators, so a file holding "{", "\"a\":1", "}" returns
	 * "{\"a\":1}". On failure the method returns whatever was read before the error, or an empty
	 * string.
	 */
	final String getStringFromFilePath(String filePath) {
		File storeFile = new File(filePath);
		FileInputStream fis = null;
		BufferedReader inputReader = null;
		StringBuilder sB = new StringBuilder();
		String line = null;
		try {
			fis = new FileInputStream(storeFile);
			inputReader = new BufferedReader(new InputStreamReader(fis));
			while ((line = inputReader.readLine()) != null) {
				sB.append(line);
			}
			inputReader.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// These closes run when reading threw before the in-try close. Closing an already closed
		// reader or stream has no effect.
		if (inputReader != null) {
			try {
				inputReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sB.toString();
	}
}
