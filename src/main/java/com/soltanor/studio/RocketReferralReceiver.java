/*
 * Captures an install referrer broadcast, stores the referrer and a device identifier in the
 * "PREFS_NAME_ROCKET" preferences, and posts both as JSON to an install server on a background
 * thread. onReceive is the entry point: it saves a non-blank referrer, overwrites client_id with
 * RocketUtils.getSysId, then calls sendData with the stored referrer. The static getters read the
 * same preferences, so getDeviceID returns the system id once a broadcast has been handled and a
 * random UUID before that. id supplies a fallback identifier kept in its own preferences file.
 */
package com.soltanor.studio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RocketReferralReceiver extends BroadcastReceiver {
	/**
	 * Process-wide cache for id; null until the first call loads or creates the value.
	 */
	private static String uniqueID = null;
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	/**
	 * An empty or missing client_id is replaced by a new random UUID, committed synchronously and
	 * read back, so later calls return that value until onReceive overwrites it.
	 */
	public static String getDeviceID(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
		String clientID = prefs.getString("client_id", "");
		if (clientID == null || clientID.isEmpty()) {
			prefs.edit()
					.putString("client_id", UUID.randomUUID().toString())
					.commit();
			clientID = prefs.getString("client_id", "");
		}
		return clientID;
	}

	/**
	 * Returns "others" when no referrer has been stored, unlike RocketUtils.getCPNameFromReferer,
	 * which defaults to an empty string.
	 */
	public static String getReferer(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
		return prefs.getString("referrerString", "others");
	}

	/**
	 * Synchronized so concurrent first calls cannot create two different UUIDs; the value is
	 * loaded from preferences once, generated and committed only if none exists, then served from
	 * the static cache.
	 */
	public synchronized static String id(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

	private static final String SERVER_URL = "https://install-server.example:8080/Rocket/install";

	private void sendData(Context ctx,String referrer) throws JSONException,
			UnsupportedEncodingException {

		// Returns early without sending anything when the server URL is blank.
		if (isBlank(SERVER_URL)) {
			return;
		}

		JSONObject data = new JSONObject();
		data.put("client_id", RocketUtils.getSysId(ctx));
		data.put("referrer", referrer);

		// The body is built on the calling thread, so JSON or encoding errors reach the caller
		// before any thread starts.
		final StringEntity output = new StringEntity(data.toString());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost request = new HttpPost(SERVER_URL);
					request.setEntity(output);
					request.addHeader("Accept", "application/json");
					request.addHeader("Content-type", "application/json");

					final HttpParams httpParameters = new BasicHttpParams();
					request.setParams(httpParameters);

					// The 15 s connect limit and 10 s socket-inactivity limit bound how long the
					// worker thread can block.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							15 * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);

					HttpResponse httpResponse = httpClient.execute(request);
					int statusCode = httpResponse == null ? 0 : httpResponse
							.getStatusLine().getStatusCode();

					// A 200 response body is read and discarded; other statuses and any exception
					// end the thread with no result reported.
					if (statusCode == HttpStatus.SC_OK) {
						EntityUtils.toString(httpResponse
								.getEntity());
					}
				} catch (Exception e) {
				}
			}
		}).start();

	}

	/**
	 * Whitespace-only input counts as blank, e.g. "  " trims to "" and returns true.
	 */
	public boolean isBlank(String s) {
		if (s == null || "".equals(s.trim())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A broadcast without extras makes getString throw, and the catch below then skips
			// both storing and sending.
			Bundle extras = intent.getExtras();
			String referrer = extras.getString("referrer");

			SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);

			// A blank referrer leaves any earlier stored referrer in place, and that older value
			// is the one sent.
			if (!isBlank(referrer)) {
				prefs.edit().putString("referrerString", referrer).commit();
			}
			String clientId = RocketUtils.getSysId(context);
			prefs.edit()
					.putString("client_id", clientId)
					.commit();

			// Sends the stored referrer, or an empty string if none was ever stored.
			sendData(context,prefs.getString("referrerString", ""));
		} catch (Exception e) {
		}
	}
}
