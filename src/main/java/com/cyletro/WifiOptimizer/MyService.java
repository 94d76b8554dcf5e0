/*
 * Runs as a sticky foreground Android service that, every 20 seconds on the main thread, triggers
 * the receiver's traffic-statistics update, requests a Wi-Fi scan, re-estimates access point
 * positions from stored scan records and switches Wi-Fi back on if it finds it off. Position
 * estimation turns each stored latitude, longitude and RSSI record for a BSSID into a circle in a
 * flat local frame, intersects every pair of circles, averages the valid points and converts the
 * result back to latitude and longitude before writing it to the database. Much of the state is
 * static and shared with the rest of the app: the current and previous traffic counters, the
 * cached earth radius, the channel/frequency map and the context. onCreate must therefore run
 * before the static helpers that read the map or the context. Activities in the same process bind
 * through MyBinder and call the instance directly.
 */
package com.cyletro.WifiOptimizer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service of WifiOptimizer.  It samples the traffic counters, triggers Wifi scans
 * and estimates the location of access points.  Activities bind to it through {@link MyBinder}.
 */
public class MyService extends Service
{
	private static final String TAG = "WifiOptimizer";
	private final IBinder mBinder = new MyBinder();
	/**
	 * Set in onCreate and read by the static DisplayWifiConfig and by the timer's Toast; it stays
	 * null until the service has been created, which is why DisplayWifiConfig checks it.
	 */
	public static Context mContext = null;
	/**
	 * Re-read from MainTabActivity.mDbHelper before each database pass, so the open check always
	 * applies to the activity's current helper.
	 */
	private static DBHelper mDbHelper = null;

	public static WifiManager wifiManager;
	public static ConnectivityManager connManager;
	
    private ArrayList<String> list = new ArrayList<String>();
    MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver();
    HandlerThread handlerThread;
    
    /**
     * Notification id passed to startForeground; reusing the same id on every call replaces the
     * notification instead of adding a second one.
     */
    static final int myID = 1234;
    private int index =0; 
    /**
     * Created while the service object is constructed, so it is bound to the main looper; the
     * timer posts to it so that scans, database work and Toasts run on that thread rather than the
     * Timer thread.
     */
    final Handler handler = new Handler();
    Timer timer = new Timer();
 	TimerTask updateServiceTask;
 	/**
 	 * 20000 ms gives one sampling pass every 20 seconds.
 	 */
 	private static final long SAMPLING_INTERVAL = 20000; // Unit: ms
 	
 	
 	// For computing AP location
 	public static double mRe = 0; // earth's radius at a given (latitude, longitude)
 	static final double MIN_TRIANGULATE_DISTANCE = 5.0; // In meter
 	/**
 	 * Sentinel for results that could not be computed; as a latitude or longitude it lies outside
 	 * the ±90/±180 degree range, so it cannot match a real fix.
 	 */
 	static final double INVALID_DATA = -999.0;
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	Log.d(TAG, "MyService onCreate");
    	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("/sdcard/tmp", "http://crashlogs.example/log_upload.php"));
		mContext = this;
	
	    wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	mDbHelper = MainTabActivity.mDbHelper;
    	
    	// Sampling times are kept in seconds, not milliseconds; setting previous equal to current
    	// makes the first interval start at zero.
    	mSamplingTime = System.currentTimeMillis()/1000;
    	mPreviousSamplingTime = mSamplingTime;
	    
    	// The map must exist before InitFreq2ChanMap fills it, since that method writes to this
    	// static field directly.
    	mFrequency2Channel = new TwoWayHashmap<Integer, Integer>();
	    InitFreq2ChanMap();
	    
	    // Broadcasts are delivered on a dedicated looper thread, so receiver work does not run on
	    // the main thread that the timer also uses.
	    RegisterBroadcastReceiverInSeparateThread();

		// The service enters the foreground before the timer starts, so the periodic work already
		// runs with the ongoing notification in place.
		setForeground();
	    startUpdateService();

	    // Test function gpsDistance()
	    double lat1 = 42.522373880;
	    double lng1 = -71.516531830;
	    double alt1 = 70; // 70 meter
	    
	    double lat2 = 42.522661510;
	    double lng2 = -71.516151960;
	    double alt2 = 72; // 72 meter
	    
	    // Sample call on two fixed points about 45 m apart with 2 m of altitude difference; if mRe
	    // is still 0 here, this call fixes it from the 42.52 degree latitude of the first point
	    // for all later conversions.
	    double distance = gpsDistance(lat1, lng1, alt1, lat2, lng2, alt2);
	    
	    Log.d(TAG, "MyService, gpsDistance test result: (m) " + distance);
    }

    
    // Puts the service in the foreground with an ongoing notification
    void setForeground()
    {
    	Log.d(TAG, "MyService setForeground");
    	
		// The intent to launch when the user clicks the expanded notification
	    Intent intent = new Intent(this, MainTabActivity.class);
	    // CLEAR_TOP with SINGLE_TOP brings an existing MainTabActivity back to the top instead of
	    // stacking a new copy on each tap.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
	    
	    // This constructor is deprecated. Use Notification.Builder instead
	    Notification notice = new Notification(R.drawable.wifi_optimizer48, "WifiOptimizer service", System.currentTimeMillis());
	    
	    // This method is deprecated. Use Notification.Builder instead.
	    notice.setLatestEventInfo(this, "WifiOptimizer", "Service" , pendIntent);
	
	    notice.flags |= Notification.FLAG_NO_CLEAR;
	    // FLAG_NO_CLEAR keeps the notification from being removed when the user clears
	    // notifications.
	    startForeground(myID, notice);
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	Log.d(TAG, "onStartCommand");
    	setForeground();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then re-enters the foreground with the same notification id.
        return START_STICKY;
    }
    
    
    /**
     * Same filter as the threaded variant, but the receiver then runs on the main thread because
     * no handler is given.
     */
    private void RegisterBroadcastReceiver() 
    {
    	Log.d(TAG, "RegisterBroadcastReceiver");
    	
		IntentFilter iFilter = new IntentFilter();
		
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		iFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		iFilter.addAction(WifiManager.EXTRA_SUPPLICANT_ERROR);
		iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		iFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		
		registerReceiver(mBroadcastReceiver,iFilter);
    }


    private void RegisterBroadcastReceiverInSeparateThread() 
    {
    	// getLooper blocks until the started thread has prepared its looper, so the handler built
    	// from it is ready before registration.
    	handlerThread = new HandlerThread("MyBroadcastRxThread");
    	handlerThread.start();
    	Looper looper = handlerThread.getLooper();
    	Handler broadcast_handler = new Handler(looper);

    	Log.d(TAG, "RegisterBroadcastReceiver");
    	
		IntentFilter iFilter = new IntentFilter();
		
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		iFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		iFilter.addAction(WifiManager.EXTRA_SUPPLICANT_ERROR);
		iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		iFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		
		// The null permission lets any sender's matching broadcast through; the handler makes
		// onReceive run on MyBroadcastRxThread.
		registerReceiver(mBroadcastReceiver,iFilter, null, broadcast_handler);
    }

    
	@Override
	public void onDestroy() 
	{
	        super.onDestroy();
	        Log.d(TAG, "MyService, onDestroy()");
	        // Timer work is stopped first, then the receiver is unregistered before its looper
	        // thread quits, so no broadcast is dispatched to a stopped looper.
	        stopUpdateService();
	        unregisterReceiver(mBroadcastReceiver);
	        handlerThread.quit();
	}

	
	/**
	 * Required method for the service in the case where the activity and the service reside in the same process
	 */
	@Override
	public IBinder onBind(Intent arg0) 
	{	        
		return mBinder;
	}
	
	
	/**
	 * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
	 *
	 */
	public class MyBinder extends Binder 
	{
		/**
		 * Returns the running instance itself, which works only because clients share this process
		 * and receive the Binder object directly.
		 */
		MyService getService() 
		{
			// Return this instance of the service so clients can call public methods			
			return MyService.this;
		}
	}


	// Returns a snapshot of the traffic counters
	public TrafficCounterObject getTrafficCounters()
	{
		// Builds a new object from the static current and previous counters as they stand at call
		// time; later samples do not change the returned snapshot.
		TrafficCounterObject tco = new TrafficCounterObject();
		
		tco.mMobileRxBytes = mMobileRxBytes;
		tco.mMobileRxPackets = mMobileRxPackets;
		tco.mMobileTxBytes = mMobileTxBytes;
		tco.mMobileTxPackets = mMobileTxPackets;
	
		tco.mThreadStatsTag = mThreadStatsTag;
		tco.mTotalRxBytes = mTotalRxBytes;
		tco.mTotalRxPackets = mTotalRxPackets;
		tco.mTotalTxBytes = mTotalTxBytes;
		tco.mTotalTxPackets = mTotalTxPackets;

		tco.mUidRxBytes = mUidRxBytes;
		tco.mUidRxPackets = mUidRxPackets;
		tco.mUidTcpRxBytes = mUidTcpRxBytes;
		tco.mUidTcpRxSegments = mUidTcpRxSegments;
		tco.mUidTxBytes = mUidTxBytes;
		tco.mUidTxPackets = mUidTxPackets;
		tco.mUidTcpTxBytes = mUidTcpTxBytes;
		tco.mUidTcpTxSegments = mUidTcpTxSegments;
		tco.mUidUdpRxBytes = mUidUdpRxBytes;
		tco.mUidUdpRxPackets = mUidUdpRxPackets;
		tco.mUidUdpTxBytes = mUidUdpTxBytes;
		tco.mUidUdpTxPackets = mUidUdpTxPackets;
		
		tco.mSamplingTime = mSamplingTime;
		tco.mNumberOfSamples = mNumberOfSamples;
		
		tco.mPreviousMobileRxBytes = mPreviousMobileRxBytes;
		tco.mPreviousMobileRxPackets = mPreviousMobileRxPackets;
		tco.mPreviousMobileTxBytes = mPreviousMobileTxBytes;
		tco.mPreviousMobileTxPackets = mPreviousMobileTxPackets;
	
		tco.mPreviousThreadStatsTag = mPreviousThreadStatsTag;
		tco.mPreviousTotalRxBytes = mPreviousTotalRxBytes;
		tco.mPreviousTotalRxPackets = mPreviousTotalRxPackets;
		tco.mPreviousTotalTxBytes = mPreviousTotalTxBytes;
		tco.mPreviousTotalTxPackets = mPreviousTotalTxPackets;

		tco.mPreviousUidRxBytes = mPreviousUidRxBytes;
		tco.mPreviousUidRxPackets = mPreviousUidRxPackets;
		tco.mPreviousUidTcpRxBytes = mPreviousUidTcpRxBytes;
		tco.mPreviousUidTcpRxSegments = mPreviousUidTcpRxSegments;
		tco.mPreviousUidTxBytes = mPreviousUidTxBytes;
		tco.mPreviousUidTxPackets = mPreviousUidTxPackets;
		tco.mPreviousUidTcpTxBytes = mPreviousUidTcpTxBytes;
		tco.mPreviousUidTcpTxSegments = mPreviousUidTcpTxSegments;
		tco.mPreviousUidUdpRxBytes = mPreviousUidUdpRxBytes;
		tco.mPreviousUidUdpRxPackets = mPreviousUidUdpRxPackets;
		tco.mPreviousUidUdpTxBytes = mPreviousUidUdpTxBytes;
		tco.mPreviousUidUdpTxPackets = mPreviousUidUdpTxPackets;
		
		tco.mPreviousSamplingTime = mPreviousSamplingTime;

		return tco;
	}

	
	/**
	 * Static table shared by every caller; Hashtable synchronizes each single call but not
	 * sequences of calls, and it rejects null keys or values.
	 */
	public static Hashtable<Integer, TrafficCounterObject> UidTrafficCountersTable 
		= new Hashtable<Integer, TrafficCounterObject>();

	/**
	 * Latest sampled counters; the mPrevious fields below hold the sample before, so a caller can
	 * take the difference over the interval.
	 */
	public static long mMobileRxBytes = 0;
	public static long mMobileRxPackets = 0;
	public static long mMobileTxBytes = 0;
	public static long mMobileTxPackets = 0;
	
	public static int mThreadStatsTag = 0;
	public static long mTotalRxBytes = 0;
	public static long mTotalRxPackets = 0;
	public static long mTotalTxBytes = 0;
	public static long mTotalTxPackets = 0;

	public static long mUidRxBytes = 0;
	public static long mUidRxPackets = 0;
	public static long mUidTcpRxBytes = 0;
	public static long mUidTcpRxSegments = 0;
	public static long mUidTxBytes = 0;
	public static long mUidTxPackets = 0;
	public static long mUidTcpTxBytes = 0;
	public static long mUidTcpTxSegments = 0;
	public static long mUidUdpRxBytes = 0;
	public static long mUidUdpRxPackets = 0;
	public static long mUidUdpTxBytes = 0;
	public static long mUidUdpTxPackets = 0;
	
	/**
	 * Seconds since the epoch, as set in onCreate.
	 */
	public static long mSamplingTime = 0;
	public static long mNumberOfSamples = 0;
	
	public static long mPreviousMobileRxBytes = 0;
	public static long mPreviousMobileRxPackets = 0;
	public static long mPreviousMobileTxBytes = 0;
	public static long mPreviousMobileTxPackets = 0;
	
	public static int mPreviousThreadStatsTag = 0;
	public static long mPreviousTotalRxBytes = 0;
	public static long mPreviousTotalRxPackets = 0;
	public static long mPreviousTotalTxBytes = 0;
	public static long mPreviousTotalTxPackets = 0;

	public static long mPreviousUidRxBytes = 0;
	public static long mPreviousUidRxPackets = 0;
	public static long mPreviousUidTcpRxBytes = 0;
	public static long mPreviousUidTcpRxSegments = 0;
	public static long mPreviousUidTxBytes = 0;
	public static long mPreviousUidTxPackets = 0;
	public static long mPreviousUidTcpTxBytes = 0;
	public static long mPreviousUidTcpTxSegments = 0;
	public static long mPreviousUidUdpRxBytes = 0;
	public static long mPreviousUidUdpRxPackets = 0;
	public static long mPreviousUidUdpTxBytes = 0;
	public static long mPreviousUidUdpTxPackets = 0;
	
	public static long mPreviousSamplingTime = 0;
	

    /**
     * Returns the static table itself, not a copy, so changes made by a caller are seen by all
     * other users.
     */
    public Hashtable<Integer, TrafficCounterObject> getTrafficCountersUidHashTable()
	{
		return UidTrafficCountersTable;
	}
    
    
    /**
     * Returns the internal list itself; a caller that modifies it changes the service's own list.
     */
    public List<String> getWordList() 
    {
        return list;
    }
	

    public void startUpdateService()
	{
		/**
		 *  Timer used to periodically sample statistics and trigger a Wifi scan.
		 */
		updateServiceTask = new TimerTask() 
		{
	        public void run() 
	        {
	        	// TimerTask.run executes on the Timer's own thread; posting moves the whole pass
	        	// onto the main-thread handler.
	        	handler.post(new Runnable() 
	            {
	                public void run() 
	                {
	                	Log.d(TAG, "My Service Timer set off");
	        			MyBroadcastReceiver.UpdateServiceTraficStats(); // Get statistics for the phone
	        			// startScan only requests a scan; results arrive later as
	        			// SCAN_RESULTS_AVAILABLE_ACTION to the registered receiver.
	        			wifiManager.startScan(); 
	        			// Uses the scan rows already stored, not the scan just requested, since
	        			// that one has not completed yet.
	        			UpdateAPLocation(); // Estimate where the access points stand

	        			// The check runs after the scan request, so a pass with Wi-Fi off still
	        			// attempts the scan before re-enabling it for the next pass.
	        			if (wifiManager.isWifiEnabled() == false)
	                	{
	                		Toast.makeText(mContext, "For WifiOptimizer to work, please don't disable Wifi", Toast.LENGTH_LONG).show();
	                		
	        				Log.d(TAG, "WARNING: WIFI is not enable, enable it now");
	        				wifiManager.setWifiEnabled(true);
	                	}
	                }
	                
	            });
	        }
	    };
	    
	    // First run after 10 ms, then at fixed delay: each run is scheduled 20 s after the
	    // previous one started, and a late run pushes later runs back.
	    timer.schedule(updateServiceTask, 10, SAMPLING_INTERVAL); // Wait 10 msec before first task, repeat every 'SAMPLING_INTERVAL' msec
	}
	
	    
    public void stopUpdateService()
    {
    	Log.d(TAG, "timer canceled");
    	if (timer != null)
    	{
    		// A cancelled Timer accepts no new tasks, so calling startUpdateService again on this
    		// instance afterwards throws IllegalStateException.
    		timer.cancel();
    	}
    }
    
    
    /**
     * Writes every saved Wi-Fi configuration to the log; does nothing before onCreate has set
     * mContext.
     */
    public static void DisplayWifiConfig()
    {
    	if (mContext == null)
    	{
        	Log.d(TAG, "mConext is null, RETURN");
    		return;
    	}
    	
    	String dateTime = WifiStatusTest.getDateTime();
    	Log.d(TAG, "WIFI Configurations, time: " + dateTime);

    	Log.d(TAG, "Display of all WIFI Configurations");
    	Log.d(TAG, "==================================");

    	WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    	List<WifiConfiguration> configList = wifi.getConfiguredNetworks();
    	// the list is null while Wi-Fi is off
    	if (configList == null)
    	{
    		return;
    	}
    	int configSize = configList.size();
    	Log.d(TAG, "There are " +  configSize + " WIFI configurations");

    	// Each configuration is logged inside its own try block, so one entry that throws stops
    	// only its own output and the loop goes on.
    	for (int i=0; i<configList.size(); i++)
    	{
    		WifiConfiguration config = configList.get(i);
    		
    		try
    		{
    			Log.d(TAG, "[SSID]" + config.SSID);
    			Log.d(TAG, "[Priority]" + config.priority);
    			// Status 0 is logged as ASSOCIATED, 1 as DISABLED and any other value as ENABLED.
    			if (config.status == 0)
    			{
    	    		Log.d(TAG, "[Status]ASSOCIATED");
    			}
    			else if (config.status == 1)
    			{
    	    		Log.d(TAG, "[Status]DISABLED");
    			}
    			else
    			{
    	    		Log.d(TAG, "[Status]ENABLED");
    			}
    			
	    		Log.d(TAG, "[HIDDEN SSID]" + config.hiddenSSID);
	    		
    			Log.d(TAG, "[ALLOWED ALGORITHMS BITS SET: " + config.allowedAuthAlgorithms + "]");
    			// Each BitSet is printed whole and then bit by bit, with the bit index for each
    			// label fixed in these lines.
    			Log.d(TAG, "[LEAP]" + config.allowedAuthAlgorithms.get(2));
    			Log.d(TAG, "[OPEN]" + config.allowedAuthAlgorithms.get(0));
    			Log.d(TAG, "[SHARED]" + config.allowedAuthAlgorithms.get(1));

    			Log.d(TAG, "[GROUP CIPHERS BITS SET: " + config.allowedGroupCiphers + "]");
    			Log.d(TAG, "[CCMP]" + config.allowedGroupCiphers.get(3));
    			Log.d(TAG, "[TKIP]" + config.allowedGroupCiphers.get(2));
    			Log.d(TAG, "[WEP104]" + config.allowedGroupCiphers.get(1));
    			Log.d(TAG, "[WEP40]" + config.allowedGroupCiphers.get(0));

    			Log.d(TAG, "[KEYMGMT BITS SET:" + config.allowedKeyManagement + "]");
    			Log.d(TAG, "[NONE]" + config.allowedKeyManagement.get(0));
    			Log.d(TAG, "[IEEE8021X]" + config.allowedKeyManagement.get(3));
    			Log.d(TAG, "[WPA_EAP]" + config.allowedKeyManagement.get(2));
    			Log.d(TAG, "[WPA_PSK]" + config.allowedKeyManagement.get(1));

    			Log.d(TAG, "[PairWiseCipher BITS SET:" + config.allowedPairwiseCiphers + "]");
    			Log.d(TAG, "[NONE]" + config.allowedPairwiseCiphers.get(0));
    			Log.d(TAG, "[CCMP]" + config.allowedPairwiseCiphers.get(2));
    			Log.d(TAG, "[TKIP]" + config.allowedPairwiseCiphers.get(1));
    			
    			Log.d(TAG, "[Protocols BITS SET:" + config.allowedProtocols + "]");
    			Log.d(TAG, "[RSN]" + config.allowedProtocols.get(1));
    			Log.d(TAG, "[WPA]" + config.allowedProtocols.get(0));
    			
    			// Only whether the value is the "*" placeholder is logged; the key string itself
    			// is never written to the log.
    			if (config.preSharedKey != null && config.preSharedKey.equals("*"))
    			{
			    	Log.d(TAG, "[PRE_SHARED_KEY]CONFIGURED");
    			}
    			else
    			{
			    	Log.d(TAG, "[PRE_SHARED_KEY]NOT CONFIGURED");
    			}

    			
    	    	Log.d(TAG, "[WEP Key Strings]");
    	    	
    	    	String[] wepKeys = config.wepKeys;
    	    	// Reads exactly four WEP key slots; a shorter array would throw and be caught by
    	    	// the per-configuration handler.
    	    	for (int j=0; j<4; j++)
    	    	{
	    			if (wepKeys[j] != null && wepKeys[j].equals("*"))
	    			{
				    	Log.d(TAG, "[WEP_KEY " + j + "] CONFIGURED");
	    			}
	    			else
	    			{
				    	Log.d(TAG, "[WEP_KEY " + j + "] NOT CONFIGURED");
	    			}
    	    	}
    	    	
    	    	Log.d(TAG, "==================================");
    	    	
    		}
    		catch (Exception e)
    		{	
    			Log.e(TAG, "Exception: " + e.toString());
    		}
    	}	
    }
    
    
    /**
     * Fills 41 channel-to-MHz pairs: 2.4 GHz channels 1 to 13 sit 5 MHz apart from 2412, with
     * channel 14 at 2484.
     */
    private static void InitFreq2ChanMap()
	{
		mFrequency2Channel.add(1, 2412);
		mFrequency2Channel.add(2, 2417);
		mFrequency2Channel.add(3, 2422);
		mFrequency2Channel.add(4, 2427);
		mFrequency2Channel.add(5, 2432);
		mFrequency2Channel.add(6, 2437);
		mFrequency2Channel.add(7, 2442);
		mFrequency2Channel.add(8, 2447);
		mFrequency2Channel.add(9, 2452);
		mFrequency2Channel.add(10, 2457);
		mFrequency2Channel.add(11, 2462);
		mFrequency2Channel.add(12, 2467);
		mFrequency2Channel.add(13, 2472);
		mFrequency2Channel.add(14, 2484);
		// 5 GHz entries follow frequency = 5000 + 5 × channel, for example 36 → 5180 and 165 →
		// 5825.
		mFrequency2Channel.add(36, 5180);
		mFrequency2Channel.add(38, 5190);
		mFrequency2Channel.add(40, 5200);
		mFrequency2Channel.add(42, 5210);
		mFrequency2Channel.add(44, 5220);
		mFrequency2Channel.add(46, 5230);
		mFrequency2Channel.add(48, 5240);
		mFrequency2Channel.add(52, 5260);
		mFrequency2Channel.add(56, 5280);
		mFrequency2Channel.add(60, 5300);
		mFrequency2Channel.add(64, 5320);
		mFrequency2Channel.add(100, 5500);
		mFrequency2Channel.add(104, 5520);
		mFrequency2Channel.add(108, 5540);
		mFrequency2Channel.add(112, 5560);
		mFrequency2Channel.add(116, 5580);
		mFrequency2Channel.add(120, 5600);
		mFrequency2Channel.add(124, 5620);
		mFrequency2Channel.add(128, 5640);
		mFrequency2Channel.add(132, 5660);
		mFrequency2Channel.add(136, 5680);
		mFrequency2Channel.add(140, 5700);
		mFrequency2Channel.add(149, 5745);
		mFrequency2Channel.add(153, 5765);
		mFrequency2Channel.add(157, 5785);
		mFrequency2Channel.add(161, 5805);
		mFrequency2Channel.add(165, 5825);
	}


	// Maps channel number (forward) to frequency in MHz (backward)
	static TwoWayHashmap<Integer, Integer> mFrequency2Channel = null;
    /**
     * Returns null for a channel missing from the table, for example 15.
     */
    public static Integer getFrequencyFromChannel( int channel ) 
    { 
        return mFrequency2Channel.getForward(channel); 
    } 

    /**
     * A frequency missing from the table gives null from getBackward, which throws
     * NullPointerException when unboxed to int.
     */
    public static int getChannelFromFrequency( int frequency ) 
    { 
        return mFrequency2Channel.getBackward(frequency); 
    } 

    
    // For a given latitude, compute the earth radius in meter (taking into consideration the non-spherical shape of earth)
    public static double getEarthRadius(double latitude)
    {
    	// Radius at latitude φ is sqrt(((a²cosφ)² + (b²sinφ)²) / ((a cosφ)² + (b sinφ)²)); at 0°
    	// it reduces to a and at 90° to b.
    	double semimajorAxisMeter = 6384000;
    	double semiminorAxisMeter = 6353000;

    	double lat= Math.toRadians(latitude);
    	double a = semimajorAxisMeter;
    	double b = semiminorAxisMeter;  
    	double earthRadius = 0;
    	
		// At 42.52 degrees the two axes weigh about 55/45, which gives roughly 6,370,000 m.
		earthRadius = (Math.pow(((a*a*Math.cos(lat)) ),2) + Math.pow((b*b*Math.sin(lat)),2))
						/ (Math.pow((a*Math.cos(lat)),2) + Math.pow((b*Math.sin(lat)),2));
		
		earthRadius = Math.sqrt(earthRadius); 

		Log.d(TAG, "getEarthRadius(), earth radius (m): " + earthRadius);
		return earthRadius;
    }
    
    
    public static double gpsDistance(double lat1, double lng1, double alt1,
                                     double lat2, double lng2, double alt2) 
    {
    	// The radius is cached once from whichever latitude reaches this first; later calls at
    	// other latitudes reuse it.
    	if (mRe == 0)
    	{
    		mRe = getEarthRadius(lat1);
    	}
    	
    	double Re = mRe;
    	double deltaLat = Math.toRadians(lat2) - Math.toRadians(lat1);
    	double deltaLon = Math.toRadians(lng2) - Math.toRadians(lng1);
    	double deltaAlt = alt2 - alt1;
    	double meanLat = (Math.toRadians(lat1) + Math.toRadians(lat2))/2;
    	
    	// Flat earth approximation around the mean latitude
    	double x = deltaLon*Math.cos(meanLat);
    	double y = deltaLat;
    	// Example from onCreate: Δlat ≈ 5.02e-6 rad, Δlon·cos(mean lat) ≈ 4.89e-6 rad, so ground ≈
    	// 6.37e6 × 7.0e-6 ≈ 44.6 m.
    	double groundDistance = Re*Math.sqrt(x*x + y*y);
    	
    	// Altitude is combined as a straight third axis: 44.6 m ground and 2 m of height give
    	// about 44.7 m.
    	double distance = Math.sqrt(groundDistance*groundDistance + deltaAlt*deltaAlt);
    	Log.d(TAG, "gpsDistance: (m) " + distance);
    	
    	return distance;
    }
    

    /**
     * Local east offset in metres of (lat2, lng2) from the reference point; lat2 is not used, and
     * the longitude span is scaled by cos of the reference latitude only.
     */
    public static double getX(double latReference,
            				  double lngReference,
            				  double lat2,
            				  double lng2) 
	{
		if (mRe == 0)
		{
			mRe = getEarthRadius(latReference);
		}
		
		double Re = mRe;
		double x = Math.toRadians(lng2 -lngReference) * Re * Math.cos(Math.toRadians(latReference));
		return x;
	}


	/**
	 * Local north offset in metres; at the equator 0.001 degree of latitude gives 6,384,000 ×
	 * 1.745e-5 ≈ 111.4 m.
	 */
	public static double getY(double latReference,
					 		  double lngReference,
					 		  double lat2,
					 		  double lng2) 
	{
		if (mRe == 0)
		{
			mRe = getEarthRadius(latReference);
		}
		
		double Re = mRe;
		double y = Re * Math.toRadians(lat2-latReference);
		return y;
	}

	
	/**
	 * Inverse of getY: turns a north offset in metres back into degrees and adds the reference
	 * latitude; x and lngReference are not used.
	 */
	public static double getLatitude(double latReference,
			  						 double lngReference,
			  						 double x,
			  						 double y) 
	{
		if (mRe == 0)
		{
			mRe = getEarthRadius(latReference);
		}
		
		double Re = mRe;
		double lat = Math.toDegrees(y/Re) + latReference;
		return lat;
	}


	/**
	 * Inverse of getX using the same cos(reference latitude) scaling, so a getX/getLongitude round
	 * trip returns the original longitude.
	 */
	public static double getLongitude(double latReference,
			  						  double lngReference,
			  						  double x,
			  						  double y) 
	{
		if (mRe == 0)
		{
			mRe = getEarthRadius(latReference);
		}
		
		double Re = mRe;
		double lng = Math.toDegrees(x/(Re*Math.cos(Math.toRadians(latReference)))) + lngReference;
		return lng;
	}

	
	public static double getDistanceFromRssi(double r)
	{
		// Linear RSSI-to-metres model: −75 dBm gives (20 − 75) / −1.1 = 50 m; any RSSI above −20
		// dBm comes out negative and is clamped to 0.
		double d = (20+r)/(-1.1);
		if(d<0)
		{
			d=0;
		}
		return d;
	}


	/**
	 * Returns {x1, y1, x2, y2} for the two crossing points, or four INVALID_DATA values when the
	 * circles do not meet at two points or at a tangent point.
	 */
	public static double[] GetCirclesIntersection(double x1, double y1, double r1,
							                      double x2, double y2, double r2) 
	{
		double a, dx, dy, d, h;
		
		double[] intersects;
		double[] dummy_intersects= new double[4];
	
		dy = y2 - y1;
		dx = x2 - x1;
		// d == 0 is rejected as well, so two identical circles, which meet at infinitely many
		// points, also give INVALID_DATA.
		d = Math.sqrt(dx*dx + dy*dy);
		
		// Separated circles, a circle inside the other, and circles with the same centre return
		// the INVALID_DATA flag.
		if(d > (r1+r2) || d < Math.abs(r1-r2) || d == 0)
		{
			// There are no solutions, the circles are separate, one contains the other or they
			// share their centre.
			dummy_intersects[0]= INVALID_DATA;
			dummy_intersects[1]= INVALID_DATA;
			dummy_intersects[2]= INVALID_DATA;
			dummy_intersects[3]= INVALID_DATA;
			
			intersects = dummy_intersects;
		}
		else
		{
			// a is the distance from the first centre to the chord midpoint (x0, y0); h is half
			// the chord length.
			a = (d*d + r1*r1 - r2*r2)/(2*d);
			double x0= x1+ (dx * a/d);
			double y0= y1 + (dy * a/d);
			h = Math.sqrt(r1*r1 - a*a);
			double rx2= dy / d * h;
			double ry2= dx / d * h;
			
			// The two points lie ±h from the midpoint, at right angles to the line joining the
			// centres; for (0,0,5) and (8,0,5): a = 4, h = 3, result {4, −3, 4, 3}; tangent
			// circles give h = 0 and two equal points.
			double xi  = x0 + rx2;
			double xi_= x0 - rx2;
			double yi = y0 - ry2;
			double yi_= y0 + ry2;
			
			double [] dummy_intersects2= {xi, yi, xi_, yi_};
			intersects = dummy_intersects2;
		}
		
		return intersects;
	}

	
	/**
	 * True only when the point lies inside or on each of the first nbr_circle circles; with
	 * nbr_circle 0 it returns true.
	 */
	public static boolean isPointWithinLastCircles(int nbr_circle, double[] xc, double[] yc, double[] r, double[] point)
	{
		for (int i=0; i<nbr_circle; i++)
		{
			double dx = xc[i]-point[0];
			double dy = yc[i]-point[1] ;
			double distance = Math.sqrt(dx*dx + dy*dy);
			if (distance > r[i])
			{
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Reports false only when all four slots hold the sentinel, which is exactly what
	 * GetCirclesIntersection writes on failure.
	 */
	public static boolean isIntersectionValid(double[] point)
	{
		if (point[0] == INVALID_DATA && 
			point[1] == INVALID_DATA &&
			point[2] == INVALID_DATA && 
			point[3] == INVALID_DATA)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	
	/**
	 * Distances exactly equal to MIN_TRIANGULATE_DISTANCE (5 m) count as sufficient; only shorter
	 * ones return false.
	 */
	public static boolean isGpsDistanceSufficient(double lat1, double lng1, double alt1, double lat2, double lng2, double alt2)
	{
		boolean isSufficient = true;
		
        double distance = gpsDistance(lat1, lng1, alt1, lat2, lng2, alt2);
        
        if (distance < MIN_TRIANGULATE_DISTANCE)
        {
        	isSufficient = false;	
        }
     
        return isSufficient;
	}
	
	
	// For a given BSSID, return its location (Latitude, Longitude, Altitude)
	public static double[] ComputeAPLocation(String Bssid)
	{
		// Returns {latitude, longitude, altitude}, or three INVALID_DATA values when the database
		// is closed, the cursor is null, there are fewer than 3 records, or no pair of circles
		// intersects.
		Log.d(TAG, "ComputeAPLocation(), bssid: " + Bssid);
		
        // Declare the returned parameter
        double []Location = new double[3];
        
        // Declare the dummy return value
        double[]dummy_location= new double[3];
        
        // Initialize with the current location from the global variables of main activity
        Location[0]= MainTabActivity.mGpsLatitude;
        // The altitude slot keeps this current GPS altitude even on success, because only latitude
        // and longitude are overwritten later.
        Location[1]= MainTabActivity.mGpsLongitude;
        Location[2]= MainTabActivity.mGpsAltitude;
        
        dummy_location[0]= INVALID_DATA;
        dummy_location[1]= INVALID_DATA;
        dummy_location[2]= INVALID_DATA;
        
        // Query the database for all location record with the same BSSID
        mDbHelper = MainTabActivity.mDbHelper;
        // Guards every later database call; the helper may be null before the activity has set it
        // up.
        if (mDbHelper == null || mDbHelper.isOpen() == false)
        {
        	Log.d(TAG, "warning database is not open, return");
			return dummy_location;
        }

        Cursor c = mDbHelper.GetLocationCursorGivenBssid(Bssid);
        if (c != null)
		{
			int count = c.getCount();
			Log.d(TAG, "ComputeAPLocation(), number of location for this AP: " + count);
			
			// At least three records are required; with fewer, the cursor is closed here and the
			// sentinel array is returned.
			if (count < 3)
			{
				Log.d(TAG, "not enough locations for this AP, return");
				c.close();
				Location = dummy_location;
			}
			else
			{
				LocationObject[] obj= new LocationObject[count];
				
				double[] xc=new double[count];
			    double[] yc=new double[count];
			    double[] r=new double[count];
			    
			    // Create a LocationObject array
			    for (int i=0; i<count; i++)
			    {
			    	c.moveToPosition(i);
					obj[i] = mDbHelper.GetLocationObjectAtCursor(c);
			    	
			        //Convert the measurements (lat,lon,rssi) to (x,y,r)
			        if(i==0)
			        {
			            // The first record is the origin of the flat frame; every other record is
			            // placed relative to its latitude and longitude.
			            xc[0]=0;
			            yc[0]=0;
			            r[0] = getDistanceFromRssi(obj[0].Rssi);
			        }
			        else
			        {
			            xc[i] = getX(obj[0].Latitude, obj[0].Longitude, obj[i].Latitude, obj[i].Longitude);
			            yc[i] = getY(obj[0].Latitude, obj[0].Longitude, obj[i].Latitude, obj[i].Longitude);
			            r[i] = getDistanceFromRssi(obj[i].Rssi);
			        }
			    }
			    
			    c.close();
			    
	            // Compute possible locations from the intersections of each pair of circles
	 		    double [] intersect = new double[4];
	 		    // Running sums of intersection points; only the first point of each intersecting
	 		    // pair is added.
	 		    double most_likely_x=0;
	 		    double most_likely_y=0;
		        int intersect_count=0;
		        
		        // Figure out the most likely location
		        for (int i=0; i<count; i++)
		        {
		        	// Visits each unordered pair once: n records give n(n−1)/2 pairs, so 4 records
		        	// give 6.
		        	for (int j=i+1; j<count; j++)
		        	{
		                if(i !=j)
		                {
		                    intersect = GetCirclesIntersection(xc[i], yc[i], r[i], xc[j], yc[j], r[j]);
		                    if (isIntersectionValid(intersect) == true)
		                    {
		                        most_likely_x +=intersect[0];
		                        most_likely_y +=intersect[1];
		                        intersect_count++;
		                    }
		                }
		        	}
		        }
		        
		        // Averaging is done only when at least one pair intersected, which also rules out
		        // a division by zero.
		        if (intersect_count != 0)
		        {
		            most_likely_x =most_likely_x/intersect_count;
		            most_likely_y =most_likely_y/intersect_count;
		            
					// Calculate the Latitude and Longitude for the AP
					double latitude = getLatitude(obj[0].Latitude, obj[0].Longitude, most_likely_x, most_likely_y);
					// Converts the averaged local offset back to degrees using record 0 as the
					// reference, the same point used to build the frame.
					double longitude = getLongitude(obj[0].Latitude, obj[0].Longitude, most_likely_x, most_likely_y);

					Location[0]=latitude;
					Location[1]=longitude;
					Log.d(TAG, "ComputeAPLocation(), circle intersect count: " + intersect_count);
					Log.d(TAG, "ComputeAPLocation(), Most likely location for bssid " + Bssid + " is (latitude,longitude) " + latitude + "," + longitude );
		        }
		        else
		        {
		        	Location = dummy_location; //fail flag set
		        }
			}
		}
        else
        {
        	Location = dummy_location;
        }
        
        return Location;
	}
	
	
	/**
	 * For every BSSID seen at every stored location, stores either the computed AP position or,
	 * when that fails, the current GPS fix.
	 */
	void UpdateAPLocation()
	{
		Log.d(TAG, "UpdateAPLocation ENTER");
		
		// Re-reads the shared helper so this pass uses the activity's current database object.
		mDbHelper = MainTabActivity.mDbHelper;
        if (mDbHelper == null || mDbHelper.isOpen() == false)
        {
        	Log.d(TAG, "warning database is not open, return");
        	return;
        }
		
        // Retrieve unique location from the database
        Cursor lc = mDbHelper.GetUniqueLocationScanCursor();
        
		// A null or empty cursor ends the pass; a non-null empty one is closed before returning.
		if (lc == null || lc.getCount() == 0)
		{
			Toast.makeText(getBaseContext(), "Waiting for scan result", Toast.LENGTH_SHORT).show();
			
			if (lc != null)
			{
				lc.close();
			}
			return;
		}

        int locationCount = lc.getCount();
        Log.d(TAG, "Number of locations: " + locationCount);

        // A BSSID seen at several locations is recomputed and rewritten once for each location
        // where it appears.
        for (int l=0; l<locationCount; l++)
        {
        	lc.moveToPosition(l);
			String Desc = mDbHelper.GetDescription(lc);
        	Cursor c = mDbHelper.GetScanCursorGivenLocation(Desc);
			

	        // Query the database for scan record with the same location
	        if (c != null)
			{
				int count = c.getCount();
				Log.d(TAG, "Number of AP at this location: " + count);
				
				for (int i=0; i<count; i++)
				{
					c.moveToPosition(i);
					ScanObject obj = mDbHelper.GetScanObjectAtCursor(c);
					String bssid = obj.Bssid;
					
					// Specify the bssid of the AP from which we want to compute its location
					double[] APLocation = ComputeAPLocation(bssid);
					
					// Check if update is successful
					double Latitude;
					double Longitude;
					double Altitude;
					
					// A failed estimate carries INVALID_DATA, so the device's own position is
					// written instead and no sentinel reaches the table.
					if (APLocation[0] == INVALID_DATA || APLocation[1] == INVALID_DATA)
					{
						// Use the GPS instead
						Latitude = MainTabActivity.mGpsLatitude;
						Longitude = MainTabActivity.mGpsLongitude;
						Altitude = MainTabActivity.mGpsAltitude;
					}
					else // Use the computed location
					{
						// The altitude from a successful estimate is the GPS altitude that
						// ComputeAPLocation pre-filled.
						Latitude = APLocation[0];
						Longitude = APLocation[1];
						Altitude = APLocation[2];
					}
					
					// Store it in the WIFISCAN table
					mDbHelper.UpdateWifiScanAPLocation(bssid, Latitude, Longitude, Altitude);
				}
	        
				// Must close cursor
				c.close();
			}
        }
        
        // Must close cursor
        lc.close();
	}


	/**
	 * Keeps two Hashtables in step so a value can be looked up from either side; adding a key or
	 * value again overwrites that side's earlier entry, and null keys or values throw.
	 */
	public class TwoWayHashmap<K, V> 
    {
        private Map<K, V> forward = new Hashtable<K, V>();
        private Map<V, K> backward = new Hashtable<V, K>();
    
        /**
         * Synchronized so that no reader sees one map updated without the other.
         */
        public synchronized void add(K key, V value) 
        {
            forward.put(key, value);
            backward.put(value, key);
        }
    
        public synchronized V getForward(K key) 
        { 
            return forward.get(key); 
        }
    
        public synchronized K getBackward(V key) 
        { 
            return backward.get(key); 
        }
    }
}
