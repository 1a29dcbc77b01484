package com.radiusnetworks.proximity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.radiusnetworks.proximity.api.ConfigurationApi;
import com.radiusnetworks.proximity.api.ConfigurationAsynchApi;
import com.radiusnetworks.proximity.api.ConfigurationAsynchApiCallback;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.beacon.data.proximitykit.ProximityKitPersister;
import com.radiusnetworks.proximity.geofence.GeofenceManager;
import com.radiusnetworks.proximity.geofence.GeofenceServiceManager;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitMap;
import com.radiusnetworks.proximity.proximitykit.BeaconAdapter;
import com.radiusnetworks.proximity.utils.ConnectivityChecker;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This is the main entry point for working with a ProximityKit.
 */
public class ProximityKitManager {

	/*
	 * A manager will attempt to download data if it is older than 2 hours since the last successful fetch.
	 */
	private static final int MANUAL_SYNC_COOLDOWN_IN_HOURS = 2;

	private Kit kit;
	private ProximityKitRangeNotifier rangeNotifier;
	private ProximityKitMonitorNotifier monitorNotifier;
	private ProximityKitGeofenceNotifier geofenceNotifier;
	private ProximityKitSyncNotifier syncNotifier;
    private BeaconAdapter beaconAdapter;

	// Use getInstanceForApplication.
	protected ProximityKitManager(Context context) {
		// Field initializers have already run, so cellularDataAllowed is true when the
		// connectivity checker below is built.
		reset();
		// The application context is kept so the long-lived singleton holds no Activity.
		this.context = context.getApplicationContext();
		// The return value is discarded; the call is made only for its effect on the shared
		// BeaconManager.
		BeaconManager.getInstanceForApplication(this.context);
		// geofenceManager is static, so this turns geofences off for every instance until
		// enableGeofences is called.
		geofenceManager = null;
		connectivityChecker = new ConnectivityChecker(context, cellularDataAllowed);
	}

	/**
	 * Leaves context and connectivityChecker null, so sync and configuration methods cannot be
	 * used on an instance built this way.
	 */
	protected ProximityKitManager() {}

	private Calendar lastSyncTime;
	private Runnable syncRunnable;
	protected Context context;
	private RetryPolicy retryPolicy;
	private static GeofenceManager geofenceManager = null;// GOTCHA: Not supported on API < 9.
	private static ProximityKitManager instance = null;
	private Handler handler = new Handler();

	/**
	 * Static, so setSyncInterval changes both the repeat period and the backoff cap for every
	 * instance.
	 */
	private static long syncIntervalMillis = 1*60*60*1000;// 1 hour.
	private int maxRegionsBeforeRollup = -1;
	boolean running = false;
	boolean cellularDataAllowed = true;
	ConnectivityChecker connectivityChecker;

	/**
	 * Disable geofence usage. After calling we should not be using or holding geofence managers.
	 */
	public synchronized void disableGeofences() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Log.w("ProximityKitManager", "disableGeofences(): Not supported prior to SDK 9. Method invocation will be" +
					"ignored.");
		} else {
			if (geofenceManager != null) {
				geofenceManager.stop();
				geofenceManager = null;
			}
		}
	}

	/**
	 * Enable geofence usage. After calling we should now be using geofence managers. We can also call this while running.
	 *
	 * If we do call this while running the geofence manager is started and reset with the geofences of the current kit.
	 *
	 * @throws GooglePlayServicesException
	 */
	public synchronized void enableGeofences() throws GooglePlayServicesException {
		// A second call is a no-op. If getGeofenceManager throws, geofences stay disabled. The
		// notifier is set before start so early events reach it.
		if (geofenceManager == null) {
            geofenceManager = GeofenceServiceManager.getGeofenceManager(context);
            this.geofenceManager.setNotifier(geofenceNotifier);

            if (running) {
                geofenceManager.start();
                // With no kit yet, the manager runs with no geofences until the next successful
                // sync loads them; a kit without a map clears them.
                if (kit != null) {
                    KitMap map = kit.getMap();
                    if (map == null) {
                        geofenceManager.resetGeofences(new ArrayList<ProximityKitGeofenceRegion>());
                    } else {
                        geofenceManager.resetGeofences(map.asGeofences());
                    }
                }
            }
		}
	}

	/**
	 * Not synchronized; the first context passed wins and later ones are ignored.
	 */
	public static ProximityKitManager getInstanceForApplication(Context context) {
		if (instance == null) {
			instance = new ProximityKitManager(context);
		}
		return instance;
	}

	/**
	 * Retry delay of 3^attempt seconds, capped by the sync interval.
	 *
	 * @param attempt
	 * @return
	 */
	private static long backoffMillis(int attempt) {
		return backoffMillis(attempt, 3);
	}

	/**
	 * Retry delay of exp^attempt seconds, capped by the sync interval.
	 *
	 * @param attempt
	 * @param exp
	 * @return
	 */
	private static long backoffMillis(int attempt, int exp) {
		// For example, attempt 3 with exp 3 gives 27000 ms; attempt 9 with exp 2 gives 512000 ms,
		// cut to 300000 when the interval is at its 5 minute minimum.
		return Math.min(
			(long) Math.pow(exp, attempt) * 1000L,
			syncIntervalMillis
		);
	}

	public BeaconManager getBeaconManager() {
		return BeaconManager.getInstanceForApplication(this.context);
	}

    /**
     * Enables debug logging for geofences and beacons where they are supported.
     */
    public static void debugOn() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Log.w("ProximityKitManager", "debugOn(): Geofences are not supported prior to SDK 9. No debugging information will be logged as they are disabled.");
        } else {
            GeofenceServiceManager.debugOn();
        }
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w("ProximityKitManager", "debugOn(): Beacons are not supported prior to SDK 18. No debugging information will be logged as they are disabled.");
		} else {
			BeaconManager.setDebug(true);
		}
    }

	/**
	 * Start the configured geofence and beacon managers and sync.
	 */
	public synchronized void start() {
		// Must be set before sync(), which returns early when not running.
		running = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Log.w("ProximityKitManager", "Geofences Require Android API 9+. Geofences will not be enabled.");
		} else {
            if (geofenceManager == null) {
                Log.i("ProximityKitManager", "Geofences are disabled");
            } else {
                geofenceManager.start();
            }
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.w("ProximityKitManager", "Beacon detection requites API Level 18+. Beacons will not be detected.");
		} else {
			// The adapter is created once and reused on later starts.
			if (beaconAdapter == null) {
				beaconAdapter = new BeaconAdapter(this, this.context);
			}
			beaconAdapter.start();
		}

		// Runs even when neither geofences nor beacons are supported on this API level.
		sync();
	}

	/**
	 * Stops the configured geofence and beacon managers.
	 */
	public synchronized void stop() {
		running = false;
		// Clearing syncRunnable stops the repeating sync at its next run, and
		// clearing lastSyncTime makes the next start treat a sync as due.
		reset();

        if (geofenceManager != null) {
            geofenceManager.stop();
        }

		if (beaconAdapter != null) {
			beaconAdapter.stop();
		}
	}

    /**
     * Reconfigures the license and starts the ProximityKit manager again.
     */
	public synchronized void restart() {
		// The license is reconfigured before start so the first sync uses the new settings.
		getBeaconManager().getLicenseManager().reconfigure(this.context);
		getBeaconManager().licenseChanged(this.context);
		start();
	}

	/**
	 * Fetches the configuration for the given code and restarts the manager with it.
	 *
	 * @param proximityKitAdminId the code of the configuration to fetch
	 */
	public synchronized void restart(String proximityKitAdminId) {
		// Returns at once; start() runs later, only after a successful fetch, with up to 5
		// retries.
		fetchConfiguration(getBeaconManager().getLicenseManager().getConfiguration().getDeviceId(), proximityKitAdminId, 5);
	}

	/**
	 * Manually sync with the configured api and schedule repeating syncs.
	 */
	public void sync() {
		if (!running) {
			Log.w("ProximityKitManager", "Call start() before attempting to manually sync.");
			return;
		}

		// Syncs now, then schedules the repeat; scheduling is a no-op when a repeat already
		// exists, so repeated calls do not stack timers.
		syncWhenOnline();
		scheduleRepeatingSync();
	}

	/**
	 * Sync with the configured api if and only if it was more than {@value ProximityKitManager#MANUAL_SYNC_COOLDOWN_IN_HOURS} hours since the last
	 * successful sync, or if there was none yet.
	 */
	protected void syncIfNeeded() {
		if (isSyncDue()) {
			sync();
		}
	}

	public ProximityKitGeofenceNotifier getProximityKitGeofenceNotifier() {
		return geofenceNotifier;
	}

	public synchronized void setProximityKitGeofenceNotifier(ProximityKitGeofenceNotifier pkGeofenceNotifier) {
		this.geofenceNotifier = pkGeofenceNotifier;
        if (geofenceManager != null) {
            geofenceManager.setNotifier(this.geofenceNotifier);
        }
	}

	public void setProximityKitMonitorNotifier(ProximityKitMonitorNotifier pkMonitorNotifier) {
		this.monitorNotifier = pkMonitorNotifier;
	}

	public ProximityKitMonitorNotifier getProximityKitMonitorNotifier() {
		return monitorNotifier;
	}

	public void setProximityKitRangeNotifier(ProximityKitRangeNotifier pkRangeNotifier) {
		this.rangeNotifier = pkRangeNotifier;
	}

	public ProximityKitRangeNotifier getProximityKitRangeNotifier() {
		return rangeNotifier;
	}

	public void setProximityKitSyncNotifier(ProximityKitSyncNotifier pkSyncNotifier) {
		this.syncNotifier = pkSyncNotifier;
	}

	public ProximityKitSyncNotifier getProximityKitSyncNotifier() {
		return syncNotifier;
	}

	public Kit getKit() {
		return kit;
	}

	public void setKit(Kit kit) {
		this.kit = kit;
	}

	public BeaconAdapter getBeaconAdapter() {
		return beaconAdapter;
	}

	/**
	 * Whether the manager is running and a repeating sync is scheduled.
	 */
	private boolean isScheduled() {
		return this.running && syncRunnable != null;
	}

	private void reset() {
		lastSyncTime = null;
		syncRunnable = null;
		running = false;
		retryPolicy = null;
	}

	/*
	 * Downloads the latest kit from the cloud if the manager is running and an allowed network is available.
	 */
	void syncWhenOnline() {
		if (!running) {
			Log.w("ProximityKitManager", "Cannot sync. The Proximity Kit manager is not running.");
			return;
		}

		if (connectivityChecker.isOffline()) {
			Log.i("ProximityKitManager", "Cannot sync. No allowed network available.");
			return;
		}
		
		loadFromCloud();
	}

	void loadFromCloud() {
		// Chosen once per failure chain and kept until a successful sync clears it. Backoff
		// retries only happen when the last success is over 2 hours old; otherwise failures wait
		// for the regular schedule.
		chooseRetryPolicy();
		ProximityKitPersister persister = new ProximityKitPersister(this, getBeaconManager().getLicenseManager(), this.context);
		persister.loadKitFromCloud(new ProximityKitSyncNotifier() {
			@Override public void didSync() {
                // The cloud callback can arrive after stop(); results are then dropped.
                if (!running) {
                    Log.w("ProximityKitManager", "Cloud sync is done but the Proximity Kit manager is not running.");
                    return;
                }

				Log.d("ProximityKitManager", "Loading from cloud with notifier: " + syncNotifier);
				lastSyncTime = Calendar.getInstance();
				// Clearing the policy lets the next failure start a fresh chain with its attempt
				// count at zero.
				retryPolicy = null;	

                // Each field is read once into a local so the null check and the call see the same
                // object.
                BeaconAdapter adapter = beaconAdapter;
                if (adapter != null) {
                    adapter.updateRegions();
                }

                GeofenceManager manager = geofenceManager;
                // kit is dereferenced without a check, so it must be set by the time didSync
                // fires.
                KitMap map = kit.getMap();
                if (manager == null) {
                    if (map != null) {
                        Log.w("ProximityKitManager", "Geofences are disabled but were received from the cloud");
                    }
                } else if (map != null) {
                    manager.resetGeofences(map.asGeofences());
                } else {
                    // An empty list removes geofences registered by an earlier kit.
                    manager.resetGeofences(new ArrayList<ProximityKitGeofenceRegion>());
                }

                ProximityKitSyncNotifier notifier = syncNotifier;
				if (notifier != null) {
					notifier.didSync();
				}

			}

			@Override public void didFailSync(Exception e) {
				Log.d("ProximityKitManager", "FAILED: Loading from cloud with notifier: " + syncNotifier);
				// The notifier hears every failure, including ones that will be retried.
				ProximityKitSyncNotifier notifier = syncNotifier;
				if (notifier != null) {
					notifier.didFailSync(e);
				}

				if (retryPolicy != null) {
					retryPolicy.retry();
				}
			}
		});
	}

	/**
	 * Use the setConfiguration(pkApiUrl, pkApiToken, pkAnalyticsUrl, allowCellularData) method instead.
	 * Reconfigures the proximity kit manager with a custom api url and token.
	 *
	 * @param pkApiUrl a custom url to the proximitykit api
	 * @param pkApiToken the api access token for an app on ProximityKit
	 */
	@Deprecated
	public void setConfiguration(String pkApiUrl, String pkApiToken) {
		getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken);
	}

	/**
	 * Use the setConfiguration(pkApiUrl, pkApiToken, pkAnalyticsUrl, allowCellularData) method instead.
	 * Reconfigures the proximity kit manager with a custom api url, token and analytics url.
	 *
	 * @param pkApiUrl a custom url to the proximitykit api
	 * @param pkApiToken the api access token for an app on ProximityKit
	 * @param pkAnalyticsUrl a custom url to the proximitykit analytics end point
	 */
	@Deprecated
	public void setConfiguration(String pkApiUrl, String pkApiToken, String pkAnalyticsUrl) {
		getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken, pkAnalyticsUrl);
	}

	/**
	 * @return true if the use of cellular data is allowed for syncing
	 */
	public boolean allowsCellularData() {
		return cellularDataAllowed;
	}

	/**
	 * @return true if the use of cellular data is allowed for syncing
	 */
	public boolean isCellularDataAllowed() {
		return cellularDataAllowed;
	}

	/**
	 * Reconfigures the proximity kit manager with custom configuration and stores whether
	 * cellular data may be used.
	 *
	 * @param pkApiUrl a custom url to the proximitykit api
	 * @param pkApiToken the api access token for an app on ProximityKit
	 * @param pkAnalyticsUrl a custom url to the proximitykit analytics end point
	 * @param allowCellularData
	 */
	public void setConfiguration(String pkApiUrl, String pkApiToken, String pkAnalyticsUrl, boolean allowCellularData) {
		cellularDataAllowed = allowCellularData;
		// The checker captures the flag when built, so it is rebuilt after the flag changes.
		connectivityChecker = new ConnectivityChecker(this.context, cellularDataAllowed);
		SharedPreferences prefs = context.getSharedPreferences("PkAnalyticsPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("allowCellularData", cellularDataAllowed);
		// commit() writes synchronously, so the flag is on disk before the license is
		// reconfigured.
		editor.commit();
		
		getBeaconManager().getLicenseManager().reconfigure(pkApiUrl, pkApiToken, pkAnalyticsUrl);
        if (beaconAdapter != null) {
            beaconAdapter.reconfigureStatusKit();
        }
	}

    /**
     * Set the partner identifier to send to the Proximity Kit server.
     *
     * See {@link #clearPartnerIdentifier() clearPartnerIdentifier}
     *
     * @param partnerId
     */
    public void setPartnerIdentifier(String partnerId) {
        getBeaconManager().getLicenseManager().setPartnerId(partnerId);
    }

    /**
     * Clears the partner id.
     *
     * See {@link #setPartnerIdentifier(String partnerId) setPartnerIdentifier}
     */
    public void clearPartnerIdentifier() {
        getBeaconManager().getLicenseManager().setPartnerId(null);
    }

	/**
	 * Set the interval between syncs done by the manager in milliseconds.
	 * <p>Defaults to every hour.
	 * <p>Minimum 5 minutes (300000 in ms)
	 *
	 * @param milliseconds the min number of milliseconds between sync of Kit manager.
	 */
	public void setSyncInterval(long milliseconds) {
		// Values at or below 300000 become 300000, e.g. 60000 gives 300000 and 900000 stays
		// 900000.
		syncIntervalMillis = milliseconds <= 300000L ? 300000L : milliseconds;
	}

	/**
	 * @deprecated no longer used
	 * @param regionCount
	 */
	@Deprecated public void setMaxRegionsBeforeRollup(int regionCount) {
		this.maxRegionsBeforeRollup = regionCount;
	}

	/**
	 * @deprecated no longer used
	 */
	@Deprecated public int getMaxRegionsBeforeRollup() {
		return this.maxRegionsBeforeRollup;
	}

	private class BackoffRetryPolicy implements RetryPolicy {
		int attempts = 0;
		/**
		 * Up to ten retries with delays of 2, 4, 8 … 1024 s, each capped at the sync interval.
		 */
		int maxAttempts = 10;

		@Override public void retry() {
			// Once attempts reach maxAttempts, later failures are not retried until success or
			// stop() drops this policy.
			if (attempts < maxAttempts) {
				attempts++;
				handler.postDelayed(new Runnable() {
					@Override public void run() {
						syncWhenOnline();
					}
				}, backoffMillis(attempts, 2));
			}
		}
	}

	private class NoRetryPolicy implements RetryPolicy {
		@Override public void retry() {}
	}

	private interface RetryPolicy {
		void retry();
	}

	private void chooseRetryPolicy() {
		if (retryPolicy == null) {
			if (isSyncDue()) {
				retryPolicy = new BackoffRetryPolicy();
			} else {
				retryPolicy = new NoRetryPolicy();
			}
		}
	}

	private boolean isSyncDue() {
		// With a 2 hour cooldown, a sync at 10:00 is due again only after 12:00.
		return lastSyncTime == null || lastSyncTime.before(hoursAgo(MANUAL_SYNC_COOLDOWN_IN_HOURS));
	}

	private Calendar hoursAgo(int hours) {
		Calendar hoursAgo = Calendar.getInstance();
		hoursAgo.add(Calendar.HOUR, -hours);
		return hoursAgo;
	}

	private void scheduleRepeatingSync() {
		if (syncRunnable == null) {
			syncRunnable = new Runnable() {
				@Override public void run() {
					// The runnable reposts itself only while it is the scheduled syncRunnable; once
					// reset clears or a later start replaces it, the chain ends on its next run.
					if (isScheduled() && syncRunnable == this) {
						syncWhenOnline();
						handler.postDelayed(this, syncIntervalMillis);
					}
				}
			};
			// The first repeat fires one interval later because sync() has just synced.
			handler.postDelayed(syncRunnable, syncIntervalMillis);
		}
	}

	/*
	 * Fetches the proximity kit configuration for the given code with the deviceId, retrying with backoff on failure,
	 * then reconfigures and starts the manager.
	 */
	private void fetchConfiguration(final String deviceId, final String proximityKitAdminId, final int maxRetries) {

		handler.post(new Runnable() {
			String url = "https://config.example/api/configurations/" + proximityKitAdminId;
			// The count lives in this Runnable, and retry() reposts this same object, so all
			// attempts of one fetch share it.
			int retryCount = 0;

			private Runnable retry() {
				return this;
			}

			@Override public void run() {
				createApi(new ConfigurationAsynchApiCallback() {
					@Override public void requestComplete(ConfigurationApi api) {
						// Only HTTP 200 with no exception counts as success; any other code is a
						// failure, and didFailSync may then receive a null exception.
						if (api.getException() == null && api.getResponseCode() == HttpURLConnection.HTTP_OK) { 
							Log.d("ProximityKitManager", "Changing the configuration to fetch from this url:" + api.getResponseConfiguration().getApiUrl());
							getBeaconManager().getLicenseManager().reconfigure(api.getResponseConfiguration().getApiUrl(), api.getResponseConfiguration().getToken());
							// start() runs even if the manager was not running before.
							start();
						} else {
							Log.d("ProximityKitManager", "Failed to get configuration from proximity kit with code of " + proximityKitAdminId, api.getException());

							if (syncNotifier != null) {
								syncNotifier.didFailSync(api.getException());
							}

							if (retryCount < maxRetries) {
								retryCount++;
								Log.d("ProximityKitManager", "Configuration Retry " + retryCount + " for " + url);
								// With maxRetries 5, the delays are 3, 9, 27, 81 and 243 s, all
								// below the 300000 ms minimum cap.
								handler.postDelayed(retry(), backoffMillis(retryCount));
							}
						}
					}
				}).execute();
			}

			public ConfigurationAsynchApi createApi(ConfigurationAsynchApiCallback callback)  {
				ConfigurationApi api = new ConfigurationApi(url, deviceId, "0.6.3");
				return new ConfigurationAsynchApi(api, callback);
			}

		});
	}
}
