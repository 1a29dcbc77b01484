package com.radiusnetworks.proximity.beacon;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.licensing.LicenseManager;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconDataFactorySetter;
import org.altbeacon.beacon.BeaconDataNotifier;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;

public class BeaconManager extends org.altbeacon.beacon.BeaconManager {
	protected BeaconDataNotifier dataNotifier = null;
	Context appContext = null;
	/**
	 * Creates the manager and registers an additional beacon layout.
	 * @param applicationContext the Android application context
	 */
	BeaconManager(Context applicationContext) {
		super(applicationContext);
		// createLicenseManager reads this field, so it must be set before getLicenseManager is
		// first called.
		appContext = applicationContext;
		// register an additional beacon layout
		this.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
	}
	
	/**
	 * This method is used to get an instance of the <code>BeaconManager</code> from your <code>Application</code> class. 
	 * For example: <pre>
	 * public class YourApplicationName extends Application {
	 * 	@Override
	 * 	public void onCreate() {
	 * 	    super.onCreate(); 
	 * 	
	 * 	    this.beaconManager = BeaconManager.getInstanceForApplication(this); // assign the object
	 * 	}
	 * }
	 * </pre>
	 * 
	 * @param context Typically the Android {@link android.app.Application Application} class for your app.
	 * @return An instance of the <code>BeaconManager</code>
	 * @see android.app.Application
	 */	
	public static BeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			Log.d("BeaconManager_proximity", "AndroidProximityLibrary version 2.7.1-SNAPSHOT starting up");
			LogManager.d("BeaconManager_proximity", "BeaconManager instance creation");
			client = new BeaconManager(context);
			((BeaconManager) client).getLicenseManager(); // create a default LicenseManager
		}
		// The cast fails when client was first built by the parent class's
		// getInstanceForApplication. That instance is then replaced, and any settings made on it
		// are lost.
		try {
			return (BeaconManager) client;
		}
		catch (ClassCastException e) {
			Log.e("BeaconManager_proximity", "Cannot cast "+client+" to "+ BeaconManager.class);
			Log.e("BeaconManager_proximity", "BeaconManager was instantiated with the open-source library prior to use by the ProximityKitManager.  All BeaconManager changes will be lost, and a service connection may have been leaked.  Please ensure that you do not use BeaconManager.getInstanceForApplication(Context c) when using the ProximityKitManager in the same application.");
			client = new BeaconManager(context);
			return (BeaconManager) client;
		}
	}
	
	private LicenseManager licenseManager = null;
	/** 
	 * Gets a singleton License Manager
	 * @return the instance of the LicenseManager
	 */
	public LicenseManager getLicenseManager() {
		if (licenseManager == null) {
			licenseManager = createLicenseManager();
		}
		return licenseManager;
	}

	/**
	 * Creates the singleton instance of LicenseManager
	 */
	private LicenseManager createLicenseManager() {
		licenseManager = new LicenseManager(appContext);
		LogManager.d("BeaconManager_proximity", "constructing BeaconDataFactorySetter");
		// The setter object is discarded; only the side effect of its constructor matters. It uses
		// the license manager assigned just above.
		new BeaconDataFactorySetter(licenseManager, appContext); // constructing this sets the Beacon Data Factory
		return licenseManager;
	}
	
	public void licenseChanged(Context c) {
		// The context argument is ignored; the recreated manager uses the stored appContext.
		licenseManager = null; // erase locally cached licenseManager
		getLicenseManager(); // this will recreate and reset the beacon data handler
	}
	
	/**
	 * Returns a reference to the data notifier set by <code>setDataNotifier</code>
	 */
	public BeaconDataNotifier getDataNotifier() {
		return dataNotifier;
	}
	/**
	 * Use this method to register a notifier that will be used to send you data when it is received.
	 * 
	 *   
	 * @param notifier instance of the <code>BeaconDataNotifier</code> interface
	 */
	public void setDataNotifier(final BeaconDataNotifier notifier) {
		Log.d("BeaconManager_proximity", "BeaconManager.dataNotifier set to "+notifier);
		dataNotifier = notifier;
		// A null notifier also clears the parent's data-request callback, which stops per-beacon
		// data requests.
		if (dataNotifier == null) {
			Log.d("BeaconManager_proximity", "Disabling data requests");
			super.setDataRequestNotifier(null);
		}
		else {
			Log.d("BeaconManager_proximity", "Forwarding data requests for all ranged beacons");

			// The callback reads the dataNotifier field on every ranging pass rather than
			// capturing the notifier argument, so a later call here takes effect without
			// re-registering.
			super.setDataRequestNotifier(new RangeNotifier() {
				@Override
				public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
					for (Beacon b: beacons) {
						Log.d("BeaconManager_proximity", "Requesting data for beacon "+b.getIdentifier(0)+" "+b.getIdentifier(1)+" "+b.getIdentifier(2)+" with dataNotifier:"+dataNotifier);
						b.requestData(dataNotifier); // send data response to the same notifier
					}
				}			
			});
		}
	}
	
	public MonitorNotifier getMonitorNotifier() {
		return getMonitoringNotifier();
	}
	
	/**
	 * The next getInstanceForApplication call will construct a fresh manager.
	 */
	protected static void clearClient() {
		client = null;
	}
}
