/*
 * Reacts to system broadcasts about boot, Wi-Fi supplicant and link state, connectivity, scan
 * results and signal strength by logging state and sampling traffic counters. onReceive hands
 * every intent to ProcessBroadcastSignal, which picks a handler by action. Counter snapshots from
 * android.net.TrafficStats go into TrafficCounterObject instances, and two static snapshots
 * bracket a Wi-Fi association so that total traffic minus mobile traffic can be reported as Wi-Fi
 * traffic. Running current and previous counters are also kept in static fields of MyService. Scan
 * results become ScanObject rows written through the DBHelper shared from MainTabActivity.
 */
package com.cyletro.WifiOptimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class MyBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "WifiOptimizer";
	
	/**
	 * Start-of-association snapshot, static so it survives across receiver instances in the same
	 * process. It is set when the supplicant reaches ASSOCIATED and on every Wi-Fi state change;
	 * until then it is null and association reports log nothing.
	 */
	static TrafficCounterObject mWifiAssocStartTco = null;
	/**
	 * End-of-association snapshot, set on supplicant DISCONNECTED and on every Wi-Fi state change.
	 */
	static TrafficCounterObject mWifiAssocEndTco = null;
	
	// declare DBHelper
	private static DBHelper mDbHelper = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Refreshed on every broadcast from the activity's static field, so it is null whenever
		// MainTabActivity has not set one.
		mDbHelper = MainTabActivity.mDbHelper;
		
		// Any exception thrown while handling, such as a missing extra, a null action or MyService
		// managers not yet set, is logged here and does not leave onReceive.
		try {
			ProcessBroadcastSignal(context, intent);	
		} 
		catch (Exception ex) {
			Log.d(TAG, "Exception received in broadcast receiver: " + ex.toString() );
		}
	}
	
	/**
	 * Turns the WifiManager state code into a label for the log. Whatever the state, both
	 * association snapshots are reset to the live counters, so later association reports measure
	 * from this moment until ASSOCIATED sets a new start.
	 */
	private void handleWifiStateChanged(int wifiState, int prevWifiState) {
		
		String wifiStateString;
		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLED:
		    // Wi-Fi disabled.
			wifiStateString = "wifi_state_disabled";
		    break;
		case WifiManager.WIFI_STATE_DISABLING:
		    // Wi-Fi disabling. 
			wifiStateString = "wifi_state_disabling";
		    break;
		case WifiManager.WIFI_STATE_ENABLED:
		    // Wi-Fi enabled. 
			wifiStateString = "wifi_state_enabled";
		    break;
		case WifiManager.WIFI_STATE_ENABLING:
		    // Wi-Fi enabling. 
			wifiStateString = "wifi_state_enabling";
		    break;
		case WifiManager.WIFI_STATE_UNKNOWN:
		    // Wi-Fi in an unknown state. 
			wifiStateString = "wifi_state_unknown";
		    break;
		// Any code outside the five WifiManager constants is logged as BAD; the snapshots are
		// still reset below.
		default:
			wifiStateString = "BAD";
			Log.e(TAG, "wifi state is bad");
		    break;
		}
		
		// reset both association counters to the current traffic counters
		mWifiAssocStartTco = MyBroadcastReceiver.GetTrafficStats();
		mWifiAssocEndTco = MyBroadcastReceiver.GetTrafficStats();	
		
		Log.d(TAG, wifiStateString);
	}
	
	/**
	 * Overwrites MyService's current counters with live values but leaves the previous fields
	 * alone, so the next UpdateServiceTraficStats shifts this fresh baseline into previous. Unlike
	 * that method, it stores UNSUPPORTED (-1) values as they are and does not count a sample.
	 */
	void InitTrafficStats() {			
		MyService.mSamplingTime = System.currentTimeMillis() / 1000;		
		MyService.mMobileRxBytes = android.net.TrafficStats.getMobileRxBytes();
		MyService.mMobileRxPackets = android.net.TrafficStats.getMobileRxPackets();
		MyService.mMobileTxBytes = android.net.TrafficStats.getMobileTxBytes();
		MyService.mMobileTxPackets = android.net.TrafficStats.getMobileTxPackets();
		MyService.mTotalRxBytes = android.net.TrafficStats.getTotalRxBytes();
		MyService.mTotalRxPackets = android.net.TrafficStats.getTotalRxPackets();
		MyService.mTotalTxBytes = android.net.TrafficStats.getTotalTxBytes();
		MyService.mTotalTxPackets = android.net.TrafficStats.getTotalTxPackets();		
	}
	
	/**
	 * Builds a new snapshot on each call. Each counter is a separate TrafficStats read of a
	 * cumulative count since boot, so the fields are not taken atomically. Mobile fields can hold
	 * UNSUPPORTED (-1). The time is whole seconds since the epoch.
	 */
	public static TrafficCounterObject GetTrafficStats() {
		
		TrafficCounterObject tco = new TrafficCounterObject();
		
		tco.mSamplingTime = System.currentTimeMillis() / 1000;
		tco.mMobileRxBytes = android.net.TrafficStats.getMobileRxBytes();
		tco.mMobileRxPackets = android.net.TrafficStats.getMobileRxPackets();
		tco.mMobileTxBytes = android.net.TrafficStats.getMobileTxBytes();
		tco.mMobileTxPackets = android.net.TrafficStats.getMobileTxPackets();
		tco.mTotalRxBytes = android.net.TrafficStats.getTotalRxBytes();
		tco.mTotalRxPackets = android.net.TrafficStats.getTotalRxPackets();
		tco.mTotalTxBytes = android.net.TrafficStats.getTotalTxBytes();
		tco.mTotalTxPackets = android.net.TrafficStats.getTotalTxPackets();			
		return tco;
	}
	
	/**
	 * Moves each current MyService counter into its previous field, then stores the live value.
	 * For example, total rx bytes of 5000 at the last sample and 7000 now leave previous 5000 and
	 * current 7000. The sampling time shifts and the sample count grows on every call, even when
	 * all counters are skipped.
	 */
	public static void UpdateServiceTraficStats() {	
		
		MyService.mPreviousSamplingTime = MyService.mSamplingTime;		
		MyService.mSamplingTime = System.currentTimeMillis() / 1000;
		
		// current traffic summary
		
		/*
		 * Both TrafficStats.getMobileRxBytes() and TrafficStats.getMobileTxBytes() will return UNSUPPORTED(-1) if not count mobile network bytes
		 */

		// need to deal with mobile traffic, if UNSUPPORTED, then don't update the traffic stats counter
		
		if (android.net.TrafficStats.getMobileRxBytes() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousMobileRxBytes = MyService.mMobileRxBytes;			
			// The counter is read once for the check and again for storage, so the stored value
			// can be slightly newer than the value checked.
			MyService.mMobileRxBytes = android.net.TrafficStats.getMobileRxBytes();
		}
		if (android.net.TrafficStats.getMobileRxPackets() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousMobileRxPackets = MyService.mMobileRxPackets;		
			MyService.mMobileRxPackets = android.net.TrafficStats.getMobileRxPackets();
		}		
		
		if (android.net.TrafficStats.getMobileTxBytes() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousMobileTxBytes = MyService.mMobileTxBytes;
			MyService.mMobileTxBytes = android.net.TrafficStats.getMobileTxBytes();
		}
		if (android.net.TrafficStats.getMobileTxPackets() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousMobileTxPackets = MyService.mMobileTxPackets;	
			MyService.mMobileTxPackets = android.net.TrafficStats.getMobileTxPackets();
		}			

		// TotalRxBytes, TotalRxPackets, TotalTxBytes, TotalTxPackets, should never be "UNSUPPORTED"(-1)
		// but do this as part of the defenssive programming 
		//
		if (android.net.TrafficStats.getTotalRxBytes() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousTotalRxBytes = MyService.mTotalRxBytes;
			MyService.mTotalRxBytes = android.net.TrafficStats.getTotalRxBytes();
		}		
		if (android.net.TrafficStats.getTotalRxPackets() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousTotalRxPackets = MyService.mTotalRxPackets;		
			MyService.mTotalRxPackets = android.net.TrafficStats.getTotalRxPackets();		
		}
		
		if (android.net.TrafficStats.getTotalTxBytes() != android.net.TrafficStats.UNSUPPORTED) {
			MyService.mPreviousTotalTxBytes = MyService.mTotalTxBytes;
			MyService.mTotalTxBytes = android.net.TrafficStats.getTotalTxBytes();
		}
		if (android.net.TrafficStats.getTotalTxPackets() != android.net.TrafficStats.UNSUPPORTED) {			
			MyService.mPreviousTotalTxPackets = MyService.mTotalTxPackets;		
			MyService.mTotalTxPackets = android.net.TrafficStats.getTotalTxPackets();
		}					

		// Incremented once per call, whether or not any counter was updated.
		MyService.mNumberOfSamples++;
		
		Log.d(TAG, "UpdateServiceTraficStats, number of samples: " + MyService.mNumberOfSamples);
	}	
	
	/**
	 * Uses the static managers in MyService, which must be set before this runs; otherwise the
	 * NullPointerException is caught in onReceive.
	 */
	private void DisplayWifiState() {		
		
		NetworkInfo myNetworkInfo = MyService.connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		WifiInfo myWifiInfo = MyService.wifiManager.getConnectionInfo();

		Log.d(TAG, "MAC: " + myWifiInfo.getMacAddress());
		
		if (myNetworkInfo.isConnected() ) {
			
			// get ip address string
			int myIp = myWifiInfo.getIpAddress();
			
			Log.d(TAG, "Wifi Network State: --- CONNECTED ---");
			
			// the address is stored little-endian, lowest byte first
			int intMyIp3 = myIp >>> 24;
			int intMyIp3mod = myIp & 0xFFFFFF;
			int intMyIp2 = intMyIp3mod/0x10000;
			int intMyIp2mod = intMyIp3mod%0x10000;
			int intMyIp1 = intMyIp2mod/0x100;
			int intMyIp0 = intMyIp2mod%0x100;
			Log.d(TAG, "IPAddress: " + String.valueOf(intMyIp0) + "." + String.valueOf(intMyIp1) + "." + String.valueOf(intMyIp2) + "." + String.valueOf(intMyIp3));
			
			// get SSID
			Log.d(TAG, "SSID: " + myWifiInfo.getSSID() ); 
			
			// get BSSID
			Log.d(TAG, "BSSID: " + myWifiInfo.getBSSID()  ); 

			// Get Link Speed (Mbps)
			Log.d(TAG, "Link Speed: " +  String.valueOf(myWifiInfo.getLinkSpeed()) + " Mbps");
	
			// Get Rssi Level
			int rssi = myWifiInfo.getRssi();
			// calculateSignalLevel maps the dBm value into one of 16 buckets, 0 to 15.
			int rssiLevel =  WifiManager.calculateSignalLevel(rssi, 16);
			Log.d(TAG, "RSSI: " + rssi + " dBm, level: " + rssiLevel); 
			
			// get supplicant state and detailed network state
			SupplicantState sState = MyService.wifiManager.getConnectionInfo().getSupplicantState();		
			NetworkInfo.DetailedState wState = myNetworkInfo.getDetailedState();
			
			// Traffic since the association start is reported only when the link is CONNECTED and
			// the supplicant COMPLETED. A null start snapshot makes the report log nothing.
			if (wState == NetworkInfo.DetailedState.CONNECTED && SupplicantState.COMPLETED.equals(sState)) {
				Log.d(TAG, "Network Detailed State: CONNECTED");
				Log.d(TAG, "Supplicant State: COMPLETED");
				TrafficCounterObject tco = MyBroadcastReceiver.GetTrafficStats();
				MyBroadcastReceiver.DisplayTrafficAssociationTrafficStats( mWifiAssocStartTco, tco);				 
			} 
			
		}
		else {
						
			Log.d(TAG, "Wifi Network State: --- DIS-CONNECTED! ---");
			
			Log.d(TAG, "IPAddress: ---");
			Log.d(TAG, "SSID: ---" ); 		
			Log.d(TAG, "BSSID: ---" ); 
			Log.d(TAG, "Link Speed: ---");
			Log.d(TAG, "RSSI: ---");
		}
	}

	/**
	 * Logs the supplicant state, then the detailed network state derived from it. ASSOCIATED
	 * records the start snapshot. COMPLETED and DORMANT report traffic from that start to a fresh
	 * snapshot. DISCONNECTED stores the end snapshot and reports the same span. Every other state
	 * only logs.
	 */
	private void displaySupplicantState(SupplicantState supplicantState) {

        TrafficCounterObject tco = new TrafficCounterObject();
        
        String dateTime = WifiStatusTest.getDateTime();
        
		Log.d(TAG, "Wifi Supplicant State Change, time: " + dateTime);
		
		if (SupplicantState.FOUR_WAY_HANDSHAKE.equals(supplicantState) ) {
			Log.d(TAG, "Supplicant State: FOUR WAY HANDSHAKE");								
		}
		else if (SupplicantState.ASSOCIATED.equals(supplicantState) ) {
			Log.d(TAG, "Supplicant State: ASSOCIATED");					
			mWifiAssocStartTco = MyBroadcastReceiver.GetTrafficStats();
		}
		else if (SupplicantState.ASSOCIATING.equals(supplicantState) ) {
			Log.d(TAG, "Supplicant State: ASSOCIATING");						
		}
		else if (SupplicantState.COMPLETED.equals(supplicantState) ) {
			Log.d(TAG, "Supplicant State: COMPLETED");	
			tco = MyBroadcastReceiver.GetTrafficStats();
			MyBroadcastReceiver.DisplayTrafficAssociationTrafficStats( mWifiAssocStartTco, tco);			
		}
		else if (SupplicantState.DISCONNECTED.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: DISCONNECTED");
			
			mWifiAssocEndTco = MyBroadcastReceiver.GetTrafficStats();
			MyBroadcastReceiver.DisplayTrafficAssociationTrafficStats( mWifiAssocStartTco, mWifiAssocEndTco);
		}
		else if (SupplicantState.DORMANT.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: DORMANT (NOTE: this state is NOT SUPPORTED)");
			tco = MyBroadcastReceiver.GetTrafficStats();
			MyBroadcastReceiver.DisplayTrafficAssociationTrafficStats( mWifiAssocStartTco, tco);
		}
		else if (SupplicantState.GROUP_HANDSHAKE.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: GROUP HANDSHAKE");		
		}
		else if (SupplicantState.INACTIVE.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: INACTIVE (NOTE: this state is NOT SUPPORTED)");
		}
		else if (SupplicantState.INVALID.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: INVALID");
		}
		else if (SupplicantState.SCANNING.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: SCANNING (NOTE: this state is NOT SUPPORTED)");
		}
		else if (SupplicantState.UNINITIALIZED.equals(supplicantState)) {
			Log.d(TAG, "Supplicant State: UNINITIALIZED");
		}
		else  {
			Log.d(TAG, "Supplicant State: BAD");
		}
				
		// A detailed state not among the ten compared below logs nothing.
		NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
		
		if (detailedState == NetworkInfo.DetailedState.AUTHENTICATING) {
			Log.d(TAG, "Network Detailed State: AUTHENTICATING");
		}
		else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
			Log.d(TAG, "Network Detailed State: CONNECTED");
		}
		else if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
			Log.d(TAG, "Network Detailed State: CONNECTING");
		}
		else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
			Log.d(TAG, "Network Detailed State: DISCONNECTED");
		}
		else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
			Log.d(TAG, "Network Detailed State: DISCONNECTING");
		}
		else if (detailedState == NetworkInfo.DetailedState.FAILED) {
			Log.d(TAG, "Network Detailed State: FAILED");
		}
		else if (detailedState == NetworkInfo.DetailedState.IDLE) {
			Log.d(TAG, "Network Detailed State: IDLE");
		}
		else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
			Log.d(TAG, "Network Detailed State: OBTAINING_IPADDR");
		}
		else if (detailedState == NetworkInfo.DetailedState.SCANNING) {
			Log.d(TAG, "Network Detailed State: SCANNING");
		}
		else if (detailedState == NetworkInfo.DetailedState.SUSPENDED) {
			Log.d(TAG, "Network Detailed State: SUSPENDED");
		}

    }
	
	/**
	 * hasError is only whether the error extra is present. When it is, the state is not displayed,
	 * so ASSOCIATED or DISCONNECTED on that broadcast take no snapshot.
	 */
	private void handleSupplicantStateChanged(SupplicantState state, boolean hasError, int error) {
    	
        if (hasError) {            	
        	Log.d(TAG, "ERROR AUTHENTICATING, error no=" + error);
        }
        else {
        	displaySupplicantState(state);
        }        
    }

	/**
	 * Logs both snapshots and their differences and returns silently if either is null. Wi-Fi
	 * traffic is the total delta minus the mobile delta. Total tx going from 10,000 to 25,000
	 * while mobile tx goes from 2,000 to 4,000 gives 15,000 − 2,000 = 13,000 Wi-Fi tx bytes. When
	 * both mobile values are UNSUPPORTED (-1), the mobile delta is 0.
	 */
	public static void DisplayTrafficAssociationTrafficStats(TrafficCounterObject beginTco, TrafficCounterObject endTco) {
		
		if (beginTco == null || endTco == null) {
			return;
		}
		
		long SamplingTime = System.currentTimeMillis() / 1000;		
		Log.d(TAG, "Current system seconds: " + String.valueOf(SamplingTime) );
		
		String dateTime = WifiStatusTest.getDateTime();
		Log.d(TAG, "Current date time: " + dateTime);		
		
		// start time
		Log.d(TAG, "Start Association Time: " + String.valueOf(beginTco.mSamplingTime) );
		Log.d(TAG, "Start MobileRxBytes: " + String.valueOf(beginTco.mMobileRxBytes) );
		Log.d(TAG, "Start MobileRxPackets: " + String.valueOf(beginTco.mMobileRxPackets) );
		Log.d(TAG, "Start MobileTxBytes: " + String.valueOf(beginTco.mMobileTxBytes) );
		Log.d(TAG, "Start MobileTxPackets: " + String.valueOf(beginTco.mMobileTxPackets) );
		Log.d(TAG, "Start TotalRxBytes: " + String.valueOf(beginTco.mTotalRxBytes) );
		Log.d(TAG, "Start TotalRxPackets: " + String.valueOf(beginTco.mTotalRxPackets) );
		Log.d(TAG, "Start TotalTxBytes: " + String.valueOf(beginTco.mTotalTxBytes) );
		Log.d(TAG, "Start TotalTxPackets: " + String.valueOf(beginTco.mTotalTxPackets) );
		
		// current time
		Log.d(TAG, "Current Time: " + String.valueOf(endTco.mSamplingTime)  );
		Log.d(TAG, "Current MobileRxBytes: " + String.valueOf(endTco.mMobileRxBytes) );
		Log.d(TAG, "Current MobileRxPackets: " + String.valueOf(endTco.mMobileRxPackets) );
		Log.d(TAG, "Current MobileTxBytes: " + String.valueOf(endTco.mMobileTxBytes) );
		Log.d(TAG, "Current MobileTxPackets: " + String.valueOf(endTco.mMobileTxPackets) );
		Log.d(TAG, "Current TotalRxBytes: " + String.valueOf(endTco.mTotalRxBytes) );
		Log.d(TAG, "Current TotalRxPackets: " + String.valueOf(endTco.mTotalRxPackets) );
		Log.d(TAG, "Current TotalTxBytes: " + String.valueOf(endTco.mTotalTxBytes) );
		Log.d(TAG, "Current TotalTxPackets: " + String.valueOf(endTco.mTotalTxPackets) );		
		
		// duration
		long samplingDuration = endTco.mSamplingTime - beginTco.mSamplingTime;
		// Both times are whole seconds since the epoch, so the difference is in seconds.
		Log.d(TAG, "Duration: " + String.valueOf(samplingDuration) );
		
		// wifi traffic
		long wifiTxBytes = (endTco.mTotalTxBytes - beginTco.mTotalTxBytes) - (endTco.mMobileTxBytes - beginTco.mMobileTxBytes) ;
		long wifiRxBytes = (endTco.mTotalRxBytes - beginTco.mTotalRxBytes) - (endTco.mMobileRxBytes - beginTco.mMobileRxBytes) ;		
		long wifiTxPackets = (endTco.mTotalTxPackets - beginTco.mTotalTxPackets) - (endTco.mMobileTxPackets - beginTco.mMobileTxPackets) ;
		long wifiRxPackets = (endTco.mTotalRxPackets - beginTco.mTotalRxPackets) - (endTco.mMobileRxPackets - beginTco.mMobileRxPackets) ;
		
		// Only the byte results are checked. Packet results are logged whenever both byte results
		// are zero or more.
		if (wifiTxBytes < 0 || wifiRxBytes < 0)	{
			Log.d(TAG, "Error: incorrect wifi state for association counters reporting");
		}
		else {
			Log.d(TAG, "Wifi TotalTxBytes: " + String.valueOf(wifiTxBytes) );
			Log.d(TAG, "Wifi TotalRxBytes: " + String.valueOf(wifiRxBytes) );
			Log.d(TAG, "Wifi TotalTxPackets: " + String.valueOf(wifiTxPackets) );
			Log.d(TAG, "Wifi TotalRxPackets: " + String.valueOf(wifiRxPackets) );
		}
	}
	
	/**
	 * Logs live cumulative counters and takes Wi-Fi as total minus mobile. When a mobile counter
	 * is UNSUPPORTED (-1), the Wi-Fi figure exceeds the total by one: 1,000,000 total rx bytes
	 * gives 1,000,001.
	 */
	public static void displayTrafficStats() {
		
		long SamplingTime = System.currentTimeMillis() / 1000;		
		Log.d(TAG, "Current system seconds: " + String.valueOf(SamplingTime) );
		
		String dateTime = WifiStatusTest.getDateTime();
		Log.d(TAG, "Current date time: " + dateTime);		
		
		long MobileRxBytes = android.net.TrafficStats.getMobileRxBytes();
		long MobileRxPackets = android.net.TrafficStats.getMobileRxPackets();
		long MobileTxBytes = android.net.TrafficStats.getMobileTxBytes();
		long MobileTxPackets = android.net.TrafficStats.getMobileTxPackets();
		
		long TotalRxBytes = android.net.TrafficStats.getTotalRxBytes();
		long TotalRxPackets = android.net.TrafficStats.getTotalRxPackets();
		long TotalTxBytes = android.net.TrafficStats.getTotalTxBytes();
		long TotalTxPackets = android.net.TrafficStats.getTotalTxPackets();
				
		long WifiRxBytes = TotalRxBytes - MobileRxBytes;
		long WifiTxBytes = TotalTxBytes - MobileTxBytes;
		
		long WifiRxPackets = TotalRxPackets - MobileRxPackets;
		long WifiTxPackets = TotalTxPackets - MobileTxPackets;
				
		Log.d(TAG, "Current MobileRxBytes: " + String.valueOf(MobileRxBytes) );
		Log.d(TAG, "Current MobileRxPackets: " + String.valueOf(MobileRxPackets) );
		Log.d(TAG, "Current MobileTxBytes: " + String.valueOf(MobileTxBytes) );
		Log.d(TAG, "Current MobileTxPackets: " + String.valueOf(MobileTxPackets) );
		Log.d(TAG, "Current TotalRxBytes: " + String.valueOf(TotalRxBytes) );
		Log.d(TAG, "Current TotalRxPackets: " + String.valueOf(TotalRxPackets) );
		Log.d(TAG, "Current TotalTxBytes: " + String.valueOf(TotalTxBytes) );
		Log.d(TAG, "Current TotalTxPackets: " + String.valueOf(TotalTxPackets) );
		
		Log.d(TAG, "Wifi TotalTxBytes: " + String.valueOf(WifiTxBytes) );
		Log.d(TAG, "Wifi TotalRxBytes: " + String.valueOf(WifiRxBytes) );
		Log.d(TAG, "Wifi TotalTxPackets: " + String.valueOf(WifiTxPackets) );
		Log.d(TAG, "Wifi TotalRxPackets: " + String.valueOf(WifiRxPackets) );
	}	
	
	/**
	 * Dispatches on the intent action. A null action makes the first equals call throw, and
	 * onReceive catches that.
	 */
	private void ProcessBroadcastSignal(Context context, Intent intent) {
		
		if (intent == null) {
			Log.d(TAG, "ProcessBroadcastSignal, null intent, RETURN" );
			return;
		}		
		
		final String action = intent.getAction();			
		Log.d(TAG, "action received: " + action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// On boot, MyService is started so that its managers and counters exist for later
			// broadcasts.
			Intent startServiceIntent = new Intent(context, MyService.class);
			context.startService(startServiceIntent);				
			
			Log.d(TAG, ">>>> BOOT_COMPLETED broadcast signal received" );	
		} 
		else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			
			Log.d(TAG, ">>>> SUPPLICANT_STATE_CHANGE_ACTION broadcast signal received" );
			
			// The MyService baseline is reset before the supplicant state is handled.
			InitTrafficStats();
			handleSupplicantStateChanged(intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE), 
					intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR),
					intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));	
		} 
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			// If the extra is absent, getType throws and onReceive logs the exception, so
			// InitTrafficStats below is skipped.
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				
				Log.d(TAG, ">>>> WIFI CONNECTIVITY broadcast signal received" );	
				Log.d(TAG, "Wifi State: " + networkInfo.getState() );
				
				DisplayWifiState();
			}
			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				Log.d(TAG, ">>>> MOBILE CONNECTIVITY broadcast signal received" );
			}			
					
			// Runs after every connectivity broadcast, whether Wi-Fi, mobile or another network
			// type.
			InitTrafficStats();
			
		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			
			List<ScanResult>  hotSpots = MyService.wifiManager.getScanResults();
			
			StringBuffer ssids = new StringBuffer();
			
			// A null or empty scan list only logs, and the service counters are not updated.
			if ((hotSpots == null) || (hotSpots.size() == 0)) {
				Log.d(TAG, "no scan result found");
			} else {
				
				try {
					for(ScanResult hotSpot : hotSpots) {
						String ssid = hotSpot.SSID;
						
						String bssid = hotSpot.BSSID;
						
						int rssi = hotSpot.level;
						int rssiLevel =  WifiManager.calculateSignalLevel(rssi, 16);
						
						int freq = hotSpot.frequency;
						int channel = MyService.getChannelFromFrequency(freq);
					
						String capabilities = hotSpot.capabilities;	
						
						String temp = "SSID: " + ssid + 
								", channel: " + channel + ", frequency: " + freq +	
								" BSSID:" + bssid + ", rssi: " + rssi + " dBm, level: " + rssiLevel +  ", capabilities: " + capabilities + "\n";
												
						// The SSID is wrapped in double quotes before being stored, so HomeNet
						// becomes "HomeNet" in the ScanObject.
						StringBuffer sBuf = new StringBuffer("\"");
						sBuf.append(ssid + "\"");
						
						ssid = sBuf.toString();
						ssids.append(ssid + "..");
						
						// Location text and GPS fields are read from MainTabActivity statics as
						// they stand now, so every hotspot in this batch gets the same location.
						ScanObject so = new ScanObject(MainTabActivity.mLocationDescription, ssid, bssid, rssi, channel, 
								capabilities, MainTabActivity.mGpsLatitude, MainTabActivity.mGpsLongitude, MainTabActivity.mGpsAltitude);
						
						// The helper is re-read for each hotspot. If it is null or closed, the
						// return leaves ProcessBroadcastSignal altogether: the remaining hotspots
						// are dropped and the counters are not updated.
						mDbHelper = MainTabActivity.mDbHelper;
						if (mDbHelper == null || mDbHelper.isOpen() == false) {
							Log.d(TAG, "warning database is not open, return");
							return;
						}
						else {
							if (mDbHelper != null) {	
								if (mDbHelper.isOpen()) {
									// An unknown address only adds a warning; the row is still
									// written.
									if (so.Desc.equals(MainTabActivity.UNKNOWN_ADDRESS)) {
										Log.d(TAG, "WARNING, cannot get GPS address");
									}
									// Both database calls run for every hotspot, in this order.
									mDbHelper.UpdateWifiScan(so);
									mDbHelper.InsertWifiLocation(so);
								}
								else {
									Log.d(TAG, "WARNING, mDbHelper is not open, cannot insert scan object");	
								}
							}
							else {
								Log.d(TAG, "WARNING, mDbHelper null, cannot insert scan object");	
							}
						}
					}
					
					// Counters are updated once per scan batch, after every hotspot has been
					// stored.
					UpdateServiceTraficStats();
				}
				catch (Exception ex) {
					Log.d(TAG, "reading hot spot exception: " + ex.toString() );					
				}				
			}	
		} 
		
		else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			
			Log.d(TAG, ">>>> NETWORK_STATE_CHANGE_ACTION broadcast signal received" );
			
			WifiInfo wInfo = MyService.wifiManager.getConnectionInfo();
			Log.d(TAG, "Check for current connection: SSID: " + wInfo.getSSID());
			int ipAddr = wInfo.getIpAddress();
			Log.d(TAG, "IP Address for connection: " + ipAddr );

			// Live counters and the Wi-Fi state are logged first, then the MyService baseline is
			// reset.
			MyBroadcastReceiver.displayTrafficStats();
			DisplayWifiState();
			
			InitTrafficStats();
			
		} 
		else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
			
			Log.d(TAG, ">>>> NETWORK_IDS_CHANGED_ACTION broadcast signal received" );
			
			List<ScanResult>  hotSpots = MyService.wifiManager.getScanResults();
			
			StringBuffer ssids = new StringBuffer();
												
			// There is no null check here. A null scan list throws, onReceive catches it, and
			// DisplayWifiConfig and the counter update are skipped.
			for(ScanResult hotSpot : hotSpots) {
				String ssid = hotSpot.SSID;
				String bssid = hotSpot.BSSID;
				int rssiLevel =  WifiManager.calculateSignalLevel(hotSpot.level, 16);
				StringBuffer sBuf = new StringBuffer("\"");
				sBuf.append(ssid + "\"");
				ssid = sBuf.toString();
				ssids.append(ssid + "..");
			}
			
			MyService.DisplayWifiConfig();
			// Unlike the scan-results path, this updates the counters even when the scan list is
			// empty.
			UpdateServiceTraficStats();
		}
		
		else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {			
			// just inform of a change
			Log.d(TAG, ">>>> SUPPLICANT_CONNECTION_CHANGE_ACTION broadcast signal received" );
			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			
			// Logs live counters, then resets the MyService baseline, as the network-state path
			// does.
			displayTrafficStats();
			
			InitTrafficStats();
		}
		
		else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
			
			// A missing extra yields 0 dBm, which is logged and bucketed like a real reading.
			final int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
			final int rssiLevel =  WifiManager.calculateSignalLevel(rssi, 16);
			Log.d(TAG, ">>>> WIFI RSSI CHANGE broadcast signal received" + rssi + " dBm, RSSI Level = " + rssiLevel);			
			
		}
		else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			Log.d(TAG, ">>>> WIFI STATE CHANGE broadcast signal received");
			// Both states default to WIFI_STATE_UNKNOWN when their extra is absent.
			final int cur_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			final int prev_state = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			
			handleWifiStateChanged(cur_state, prev_state);
		}

		else {
			// Any other action is only logged.
			Log.d(TAG, "unhandled action: " + action);	
		}
	}
}
