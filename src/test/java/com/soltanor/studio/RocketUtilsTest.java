/*
 * Checks the RocketUtils and RocketReferralReceiver lookups against Robolectric shadows. Each test
 * starts from a fresh activity, sets up the state a lookup reads (phone permission and id,
 * accounts, an installed package, locale, a stored referrer), then compares the result. Unlike
 * RocketReferralReceiverTest, setUp grants no phone permission.
 */
package com.soltanor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RocketUtilsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
	}

	@Test
	public void ids() {
		// Without READ_PHONE_STATE the device id is still expected non-empty, the same on a second
		// call, and equal to id(), kept in the PREF_UNIQUE_ID preferences under the key of the
		// same name.
		String deviceId = RocketReferralReceiver.getDeviceID(activity);
		assertNotEquals("", deviceId);
		assertEquals(deviceId, RocketReferralReceiver.getDeviceID(activity));
		assertEquals(RocketReferralReceiver.id(activity), activity
				.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE).getString("PREF_UNIQUE_ID", null));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("42");
		// Once the permission and device id 42 are set, the system id takes the android-42-<model>
		// form.
		assertEquals("android-42-" + Build.MODEL, RocketUtils.getSysId(activity));
	}

	@Test
	public void accountName() {
		assertEquals("Unknown", RocketUtils.getAccountName(activity));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("other@example.com", "com.example"));
		// The com.google account is expected even though an account of another type was added
		// first.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
		assertEquals("player@example.com", RocketUtils.getAccountName(activity));
	}

	@Test
	public void packageVersion() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.game";
		info.versionCode = 7;
		info.versionName = "1.7";
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertEquals(7, RocketUtils.getVersionCode(activity, "com.example.game"));
		assertEquals("1.7", RocketUtils.getVersionName(activity, "com.example.game"));
		// A package that is not installed is expected to give 0 rather than throw.
		assertEquals(0, RocketUtils.getVersionCode(activity, "com.example.missing"));
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void locale() {
		assertEquals("fr", RocketUtils.getLanguage(activity));
		assertEquals("CA", RocketUtils.getCountry(activity));
	}

	@Test
	public void channelFile() {
		// Null and empty names fall back to default, while a name with no matching raw file gives
		// an empty string.
		assertEquals("default", RocketUtils.getCPFromRawFile(activity, null));
		assertEquals("default", RocketUtils.getCPFromRawFile((Context) activity, ""));
		assertEquals("", RocketUtils.getCPFromRawFile(activity, "raw/missing"));
	}

	@Test
	public void referrerLookups() {
		// With no referrer stored yet, the lookup is expected to give others.
		assertEquals("others", RocketReferralReceiver.getReferer(activity));
		RocketReferralReceiverTest.sendReferrer(activity.getApplication(), "utm_source=cp7");
		// The CP name is expected to be the whole referrer string, not only its utm_source value.
		assertEquals("utm_source=cp7", RocketUtils.getCPNameFromReferer(activity));
	}

	@Test
	public void share() {
		RocketUtils.share(activity, "Subject", "Message", "Share with");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// The ACTION_SEND intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Message", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
