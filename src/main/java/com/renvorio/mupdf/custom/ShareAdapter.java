/*
 * Shows a dialog that lists the installed activities able to take a plain-text ACTION_SEND, and
 * shares text through the one the user taps. The adapter draws each row with the app's label and
 * icon. shareArticle and shareNative each query the package manager and can keep only mail apps.
 * On a tap they build an intent aimed at that exact activity. Encoded payload strings are Base64
 * of URL-encoded UTF-8, and the static getters read and decode them from JSON objects.
 */
package com.renvorio.mupdf.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row is one ResolveInfo. The base class builds the row, and getView then replaces its text
 * with the app label and adds the icon.
 */
public class ShareAdapter extends ArrayAdapter<ResolveInfo> {
	public static final String TAG = "ShareAdapter";

	/**
	 * Used in getView to check the package and to load the label and icon.
	 */
	PackageManager mPm;
	int mTextViewResourceId;
	/**
	 * The same list handed to the base class, so a row position indexes both alike.
	 */
	List<ResolveInfo> mPackages;
	Context context;

	public ShareAdapter(Context ctx, int layoutResourceId, int textViewResourceId, List<ResolveInfo> objects) {
		super(ctx, layoutResourceId, textViewResourceId, objects);
		mPm = ctx.getPackageManager();
		mTextViewResourceId = textViewResourceId;
		mPackages = objects;
		context = ctx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The owning application's package, used for the icon lookup below.
		String pkg = mPackages.get(position).activityInfo.applicationInfo.packageName;

		// The base class inflates a new row or reuses convertView and sets default text, which is
		// replaced below when the package is found.
		View view = super.getView(position, convertView, parent);

		try {
			// Throws NameNotFoundException if the package is not installed, which skips the label
			// and icon so the row keeps its default text.
			mPm.getApplicationInfo(pkg, 0);
			CharSequence appName = mPackages.get(position).loadLabel(mPm);
			Drawable appIcon = mPm.getApplicationIcon(pkg);
			TextView textView = (TextView) view.findViewById(mTextViewResourceId);
			textView.setText(appName);
			textView.setCompoundDrawablesWithIntrinsicBounds(appIcon, null, null, null);
			// Converts 12 dp to pixels for the current screen, e.g. 24 px at a density of 2.0.
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Mail apps receive the decoded content as HTML-rendered text, and every other app receives
	 * only article_url. The subject goes to all of them.
	 */
	public static void shareArticle(final Activity activity, final String article_url, String subject, String content64, String appSelectMsg, boolean mail_only, String subjectEncoded) {
		String content = content64;
		try {
			// Two decoding steps: the Base64 bytes become a UTF-8 string such as "Hello%20World",
			// and URLDecoder turns it into "Hello World". A '+' in the string also becomes a
			// space.
			byte[] d = Base64.decode(content64, Base64.DEFAULT);
			content = new String(d, "UTF-8");
			content = URLDecoder.decode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A non-null subjectEncoded overrides the plain subject.
		final String finalSubject = getSubject(subject,subjectEncoded);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Can be empty, and the dialog then shows no choices.
		List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(sendIntent, 0);

		List<ResolveInfo> visible_activities = new ArrayList<ResolveInfo>();

		// Keeps only packages whose name contains "android.email" or "android.gm".
		if (mail_only) {
			for (int k=0; k<activities.size(); k++) {
				String pname = activities.get(k).activityInfo.packageName;
				if (pname.contains("android.email") || pname.contains("android.gm")) {
					visible_activities.add(activities.get(k));
				}
			}
			activities = visible_activities;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(appSelectMsg == null ? "Share this article with..." : appSelectMsg);
		// The platform dialog item layout, with text1 as the view that shows the label.
		final ShareAdapter adapter = new ShareAdapter(activity, android.R.layout.select_dialog_item, android.R.id.text1, activities);
		final String finalContent = content;
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = adapter.getItem(which);
				String package_name = info.activityInfo.packageName;
				Intent send = new Intent(Intent.ACTION_SEND);
				// An explicit component, so the tapped app receives the intent directly and no
				// second chooser appears.
				send.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, finalSubject);
				Log.v(TAG, "Sharing article with: " + info.activityInfo.packageName);
				// This test matches any package containing "email", which is broader than the
				// mail-only filter above.
				if (info.activityInfo.packageName.contains("email") || info.activityInfo.packageName.contains("android.gm")) {
					// Html.fromHtml turns the HTML markup in the content into styled text for the
					// mail body.
					send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(finalContent + ""));
				} else {
					send.putExtra(Intent.EXTRA_TEXT, article_url);
				}
				activity.startActivity(send);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns subject unchanged when subjectencoded is null; otherwise the decoded value replaces
	 * it.
	 */
	public static String getSubject(String subject, String subjectencoded) {
		try {
			if (subjectencoded != null) {
				byte[] d1 = Base64.decode(subjectencoded, Base64.DEFAULT);
				subject = new String(d1, "UTF-8");
				subject = URLDecoder.decode(subject, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return subject;
	}



	/**
	 * getString throws if a key is missing. A missing "subject" jumps to the catch before
	 * "subjectencoded" is read, so null is returned. A missing "subjectencoded" keeps the plain
	 * subject.
	 */
	public static String getSubject(JSONObject jobj) {
		String subject = null;
		try {
			if (jobj != null) {
				subject = jobj.getString("subject");
			}
			String subjectencoded = null;
			if (jobj != null) {
				subjectencoded = jobj.getString("subjectencoded");
			}
			if (subjectencoded != null) {
				byte[] d1 = Base64.decode(subjectencoded, Base64.DEFAULT);
				subject = new String(d1, "UTF-8");
				subject = URLDecoder.decode(subject, "UTF-8");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return subject;
	}

	/**
	 * Same two-step decoding as the subject. Returns null when jobj is null or has no "body" key.
	 */
	public static String getBody(JSONObject jobj) {
		String body = null;
		try {
			if (jobj != null) {
				body = jobj.getString("body");
			}
			if (body != null) {
				byte[] d1 = Base64.decode(body, Base64.DEFAULT);
				body = new String(d1, "UTF-8");
				body = URLDecoder.decode(body, "UTF-8");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Returned raw, without decoding. Null when jobj is null or the key is absent.
	 */
	public static String getTwitterViaAttrs(JSONObject jobj) {
		String body = null;
		try {
			if (jobj != null) {
				body = jobj.getString("viaAttr");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	public static String getTwitterHashTags(JSONObject jobj) {
		String body = null;
		try {
			if (jobj != null) {
				body = jobj.getString("hashTags");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Returned raw, without decoding. Null when jobj is null or has no "url" key.
	 */
	public static String getUrl(JSONObject jobj) {
		String url = null;
		try {
			if (jobj != null) {
				url = jobj.getString("url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Takes one JSON payload per target family, and the tapped package decides which payload is
	 * read. The list and mail-only filter work as in shareArticle, but the dialog has no title.
	 */
	public static void shareNative(final Activity activity,
								   boolean mail_only,
								   final JSONObject email_data,
								   final JSONObject twitter_data,
								   final JSONObject facebook_data,
								   final JSONObject whatsapp_data,
								   final JSONObject fbmessenger_data,
								   final JSONObject gplus_data,
								   final JSONObject xing_data,
								   final JSONObject default_data
								   ) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(sendIntent, 0);

		List<ResolveInfo> visible_activities = new ArrayList<ResolveInfo>();

		if (mail_only) {
			for (int k=0; k<activities.size(); k++) {
				String pname = activities.get(k).activityInfo.packageName;
				if (pname.contains("android.email") || pname.contains("android.gm")) {
					visible_activities.add(activities.get(k));
				}
			}
			activities = visible_activities;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final ShareAdapter adapter = new ShareAdapter(activity, android.R.layout.select_dialog_item, android.R.id.text1, activities);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = adapter.getItem(which);
				String package_name = info.activityInfo.packageName;
				Log.v(TAG, "Sharing article with: " + info.activityInfo.packageName);
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				send.setType("text/plain");
				String content = "";
				// The branches are tested in order and the first substring match wins. Any package
				// not matched falls to default_data.
				if (package_name.contains("android.email") || package_name.contains("android.gm")) {
					String subject = ShareAdapter.getSubject(email_data);
					content = ShareAdapter.getBody(email_data);
					ShareAdapter.getUrl(email_data);
					if (subject != null) {
						send.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					if (content != null) {
						send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content + ""));
					}
				} else if (package_name.contains("twitter")) {
					content = ShareAdapter.getBody(twitter_data);
					String url = ShareAdapter.getUrl(twitter_data);
					String viaAttrs = ShareAdapter.getTwitterViaAttrs(twitter_data);
					String hashTags = ShareAdapter.getTwitterHashTags(twitter_data);
					// The comma-separated tags each get a leading '#', e.g. "news,tech" becomes
					// "#news,#tech".
					String[] arr = hashTags.split(",");
					String addtlHashTags = "";
					int cnt = arr.length;
					for(int x=0;x<cnt;x++) {
						if(x+1 < cnt) {
							addtlHashTags += "#"+arr[x]+",";
						} else {
							addtlHashTags += "#"+arr[x];
						}
					}
					// The URL, tags and "via" part are added only when viaAttrs is non-empty. For
					// example, body "Hi", url "u", tags "#a" and via "x" give "Hi u #a via @x".
					// Without viaAttrs the body is sent alone.
					if(viaAttrs != null && viaAttrs.length() > 0) {
						if(url != null && url.length() > 0) {
							content += " " + url + " " + addtlHashTags + " via @"+viaAttrs;
						} else {
							content += " " + addtlHashTags + " via @"+viaAttrs;
						}
					}

					if (content != null) {
						send.putExtra(Intent.EXTRA_TEXT, content);
					}
				} else if (package_name.contains("com.facebook.katana")) {
					String url = ShareAdapter.getUrl(facebook_data);
					if (url != null) {
						send.putExtra(Intent.EXTRA_TEXT, url);
					}
				} else if (package_name.contains("whatsapp")) {
					content = ShareAdapter.getBody(whatsapp_data);
					if (content != null) {
						send.putExtra(Intent.EXTRA_TEXT, content);
						// The same text is also put under "sms_body".
						send.putExtra("sms_body", content);
					}
				} else if (package_name.contains("com.facebook.orca")) {
					String url = ShareAdapter.getUrl(fbmessenger_data);
					if (url != null) {
						send.putExtra(Intent.EXTRA_TEXT, url);
					}
				} else if (package_name.contains("com.google.android.apps.plus")) {
					String url = ShareAdapter.getUrl(gplus_data);
					if (url != null) {
						send.putExtra(Intent.EXTRA_TEXT, url);
					}
				} else if (package_name.contains("com.xing.android")) {
					String url = ShareAdapter.getUrl(xing_data);
					if (url != null) {
						send.putExtra(Intent.EXTRA_TEXT, url);
					}
				} else {
					// Any other app receives only the default URL.
					String url = ShareAdapter.getUrl(default_data);
					if (url != null) {
						send.putExtra(Intent.EXTRA_TEXT, url);
					}
				}
				activity.startActivity(send);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
