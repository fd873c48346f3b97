/*
 * Robolectric tests for RocketReferralReceiver that fire an install-referrer broadcast and check
 * what the receiver keeps and reports. setUp fakes a device id and phone-state permission before
 * each test. One test reads the stored referrer and client id back through a separate Activity
 * context. The other waits on a local HTTPS endpoint for the posted JSON report.
 */
package com.soltanor.studio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RocketReferralReceiverTest {
	private Application app;
	private Activity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Gives the expected client id "android-42-" plus Build.MODEL checked below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("42");
		activity = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Sends to the given context, and the tests read results back through the activity instead.
	 */
	static void sendReferrer(Context context, String referrer) {
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		// Runs the queued broadcast on the main looper so the receiver has finished before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storesReferrerAndClientIdAndKeepsItOnBlankReferrer() {
		sendReferrer(app, "utm_source=store");
		assertEquals("utm_source=store", RocketReferralReceiver.getReferer(activity));
		assertEquals("android-42-" + Build.MODEL, RocketReferralReceiver.getDeviceID(activity));

		// A blank referrer must leave the earlier stored value in place.
		sendReferrer(app, " ");
		assertEquals("utm_source=store", RocketReferralReceiver.getReferer(activity));
	}

	@Test
	public void postsInstallReportToServer() throws Exception {
		// Holds only one body, so a second post arriving before the test polls makes add throw
		// inside the handler.
		BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
		// Binds loopback port 8080 and the /Rocket/install path that the test expects the receiver
		// to post to.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/Rocket/install", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			sendReferrer(app, "utm_source=ad");
			// Waits at most 20 seconds, and if no report arrives poll returns null and the test
			// fails.
			JSONObject report = new JSONObject(bodies.poll(20, TimeUnit.SECONDS));
			assertEquals(RocketUtils.getSysId(app), report.getString("client_id"));
			assertEquals("utm_source=ad", report.getString("referrer"));
		} finally {
			server.stop(0);
		}
	}
}
