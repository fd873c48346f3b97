/*
 * Runs the plug-in's install flow under Robolectric and prints the results instead of checking
 * them: it broadcasts a referrer, then creates an activity and calls the lookups the game would
 * use, which read what the broadcast stored.
 */
package com.soltanor.studio;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part, not a test: Android delivers the install referrer, then the Unity game calls the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallExample {
	/**
	 * Having no assertions, this fails only when a call throws.
	 */
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The referrer comes from the JVM system property referrer, e.g. -Dreferrer=utm_source=ad,
		// and falls back to utm_source=example.
		RocketReferralReceiverTest.sendReferrer(app, System.getProperty("referrer", "utm_source=example"));

		Activity game = Robolectric.setupActivity(Activity.class);
		System.out.println("referrer: " + RocketReferralReceiver.getReferer(game));
		System.out.println("device id: " + RocketReferralReceiver.getDeviceID(game));
		System.out.println("sys id: " + RocketUtils.getSysId(game));
		System.out.println("account: " + RocketUtils.getAccountName(game));
		System.out.println("version: " + RocketUtils.getVersionName(game, game.getPackageName())
				+ " (" + RocketUtils.getVersionCode(game, game.getPackageName()) + ")");
		System.out.println("locale: " + RocketUtils.getLanguage(game) + "_" + RocketUtils.getCountry(game));
		// A null file name is expected to give default, as RocketUtilsTest checks.
		System.out.println("channel: " + RocketUtils.getCPFromRawFile(game, null));
		System.out.println("cp name: " + RocketUtils.getCPNameFromReferer(game));
		Thread.sleep(3000); // the receiver's thread sends the install report
	}
}
