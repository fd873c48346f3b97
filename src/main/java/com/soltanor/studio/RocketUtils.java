/*
 * Static helpers for an Android client: the Google account name, package version data, locale
 * parts, a channel string read from an asset, the stored referrer, a device identifier, and a text
 * share chooser. getSysId builds the identifier that RocketReferralReceiver stores and sends, and
 * falls back to that class's persisted UUID when the device lookup fails. getCPNameFromReferer
 * reads the same "PREFS_NAME_ROCKET" preferences the receiver writes. Most lookups catch their own
 * failures and return a default such as 0, "" or null instead of throwing.
 */
package com.soltanor.studio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class RocketUtils {
    private static String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Returns the name of the first Google account that passes the check below, or "Unknown" when
     * the device has no such account.
     */
    public static String getAccountName(Activity context) {
        String name = "Unknown";
        AccountManager accountManager = AccountManager.get(context);
        Account accounts[] = accountManager
                .getAccountsByType(GOOGLE_ACCOUNT_TYPE);

        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].name == null || !accounts[i].name.equals("")) {
                name = accounts[i].name;
                break;
            }
        }

        return name;
    }

    /**
     * getPackageInfo returns null for an unknown package, so reading versionCode throws and the
     * catch yields 0.
     */
    public static int getVersionCode(Context ctx, String pkgName) {
        try {
            return getPackageInfo(ctx, pkgName).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the whole asset into one buffer sized by available() with a single read, decoded in
     * the platform default charset; a null or empty fileName means "raw/cp", and a missing asset
     * is logged and yields an empty string.
     */
    public static String getCPFromRawFile(Activity activity,String fileName){
        String channel_fileName = fileName;
        if (channel_fileName == null || channel_fileName.equals("")) {
            channel_fileName = "raw/cp";
        }
        try (InputStream isChannel = activity.getAssets().open(channel_fileName)) {
            int size = isChannel.available();
            byte[] buffer = new byte[size];
            isChannel.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            Log.e("Poker Plugin", e.getMessage());
            return "";
        }
    }

    /**
     * Same logic as the Activity overload, for callers that hold only a Context.
     */
    public static String getCPFromRawFile(Context context,String fileName){
        String channel_fileName = fileName;
        if (channel_fileName == null || channel_fileName.equals("")) {
            channel_fileName = "raw/cp";
        }
        try (InputStream isChannel = context.getAssets().open(channel_fileName)) {
            int size = isChannel.available();
            byte[] buffer = new byte[size];
            isChannel.read(buffer);
            return new String(buffer);
        } catch (Exception e) {
            Log.e("Poker Plugin", e.getMessage());
            return "";
        }
    }

    /**
     * Defaults to an empty string when no referrer has been stored.
     */
    public static String getCPNameFromReferer(Activity activity){
        SharedPreferences prefs = activity.getSharedPreferences("PREFS_NAME_ROCKET", Context.MODE_PRIVATE);
        return prefs.getString("referrerString", "");
    }

    /**
     * Returns an empty string for an unknown package, because the null PackageInfo throws into the
     * catch.
     */
    public static String getVersionName(Context ctx, String pkgName) {
        try {
            return getPackageInfo(ctx, pkgName).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLanguage(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;

        return locale.getLanguage();
    }

    public static String getCountry(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * Any lookup failure is swallowed and null is returned, so callers must handle null.
     */
    public static PackageInfo getPackageInfo(Context ctx, String pkgName) {
        PackageInfo info = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            info = pm.getPackageInfo(pkgName, 0);
        } catch (Exception e) {
        }

        return info;
    }

    /**
     * Builds "android-" + device id + "-" + Build.MODEL, e.g. id "123" on model "X1" gives
     * "android-123-X1"; with no device id it reads the ro.serialno system property through
     * reflection instead.
     */
    public static String getSysId(Context context){
        try {
        	final TelephonyManager telephonyManager = (TelephonyManager) context
    				.getSystemService(Context.TELEPHONY_SERVICE);
        	
    		String deviceId = telephonyManager.getDeviceId();
    		// Fall back to the hardware serial number when no device id is available
    		if (deviceId == null || deviceId.equals("")) {
    			Class<?> c = Class.forName("android.os.SystemProperties");
    			Method get = c.getMethod("get", String.class);
    			deviceId = (String) get.invoke(c, "ro.serialno");
    			Log.d("unity", "- getSysId() - get from class for name");
    		}
            
            String sysid = "android-" + deviceId + "-" + Build.MODEL;
            Log.d("unity", "------------------------------------------------------------------------");
            Log.d("unity", " - getSysId() - sysid: " + sysid);
            Log.d("unity", "------------------------------------------------------------------------");
            return sysid;
        }catch(Exception e){
            return RocketReferralReceiver.id(context);
        }
    }

    public static void share(Activity activity,String subject,String message,String text){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Marks the launched activity to be cleared when its task is reset, so returning to the
        // app from the launcher does not show the share screen.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        // text becomes the chooser title, while message is sent as EXTRA_TEXT and subject as
        // EXTRA_SUBJECT.
        activity.startActivity(Intent.createChooser(sendIntent, text));
    }
}
