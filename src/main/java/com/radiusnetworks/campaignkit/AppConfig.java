/*
 * Holds the application context, the configuration, a framework version string and a device
 * identifier for the kit. DeviceUuid computes the identifier once per process. It reads it from
 * private shared preferences when one is stored there; otherwise it derives it from the Android
 * ID, or makes a random one, and saves it.
 */
package com.radiusnetworks.campaignkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

final class AppConfig {

	final Context appContext;
	final Configuration  props;
	final String frameworkVersion;
	final String deviceUuid;

	AppConfig(Context c, Configuration config) {
		if (c == null) {
			throw new NullPointerException("context cannot be null");
		}
		if (config == null) {
			throw new NullPointerException("config cannot be null");
		}
		// Keeps the application context rather than the one passed in, so this object does not
		// hold on to a short-lived component such as an activity.
		appContext = c.getApplicationContext();
		props = config;
		frameworkVersion = "0.6.3";
		deviceUuid = DeviceUuid.getUuidString(appContext);
	}
	
	private static final class DeviceUuid {

		private static final String TAG = "DeviceUuid";

		private static final String PREFS_FILE = "device_id.xml";
		private static final String PREFS_DEVICE_ID = "device_id";
		private static final String FAKE_ID = "9774d56d682e549c";

		private static String uuid;

		/**
		 * Synchronized so that concurrent first calls compute and store the id only once. Later
		 * calls return the cached static value without reading preferences.
		 */
		public synchronized static String getUuidString(Context appContext) {
			if (uuid == null) {
				getUuidForDevice(appContext);
			}
			return uuid;
		}

		private static void getUuidForDevice(Context appContext) {
			// See if we already have one stored
			SharedPreferences prefs = appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			try {
				// A value of another type stored under this key makes getString throw. The uuid
				// then stays null, so a new id is generated and written over the old value.
				uuid = prefs.getString(PREFS_DEVICE_ID, null);
			}
			catch(Exception e) {
				Log.i(TAG, "Device UUID stored as non-string value. Will regenerate UUID.", e);
			}

			// No saved one exists, so we must generate and save one
			if (uuid == null) {
				uuid = generateUuid(appContext);
				// commit writes synchronously, so the id is on disk before this method returns.
				prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
			}
		}

		private static String generateUuid(Context appContext) {
			String id = null;

			try {
				id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				// A missing Android ID, one equal to FAKE_ID ignoring case, or any exception gives
				// a random UUID. Otherwise the UUID is name-based and therefore deterministic, so
				// the same Android ID always yields the same value.
				if (id == null || id.equalsIgnoreCase(FAKE_ID)) {
					// No usable Android ID, fall back to a random value
					id = UUID.randomUUID().toString();
				} else {
					// the android id is a 8 byte hex string, convert it to an actual uuid
					id = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
				}
			} catch (Exception e) {
				Log.i(TAG, "Unable to process Android ID. Using random value.", e);
				id = UUID.randomUUID().toString();
			}
			return id;
		}
	}
}
