/*
 * Hosts the app's four tabbed screens (RSSI, SCAN, RF, TRAFFIC), each shown by its own activity,
 * and holds process-wide state that other code reads through static fields: the context, the
 * database helper, GPS coordinates and a location description. onCreate installs the crash
 * handler, opens the database, builds the tabs, registers phone-state and location listeners, and
 * then binds MyService for traffic counters. Location fixes land in static coordinate fields. When
 * the GPS preference is on, each fix also goes through a background reverse-geocoding thread to
 * GeocoderHandler, which writes mLocationDescription on the main thread. Changing tabs stops the
 * periodic updater of the tab being left, and quitting unbinds the service and closes the database
 * before the process exits.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainTabActivity extends TabActivity
{
  /**
   * Positions of fields in the space-split text of SignalStrength.toString(), read by
   * setSignalInfo; position 0 is never read.
   */
  private static final int GSM_SIG_STRENGTH=1;
  private static final int GSM_BIT_ERROR=2;
  private static final int CDMA_SIGNAL=3;
  private static final int CDMA_ECIO=4;
  private static final int EVDO_SIGNAL=5;
  private static final int EVDO_ECIO=6;
  private static final int EVDO_SNR=7;
  private static final int LTE_SIG_STRENGTH=8;
  private static final int LTE_RSRP=9;
  private static final int LTE_RSRQ=10;
  private static final int LTE_SNR=11;
  private static final int LTE_CQI=12;

  public static final boolean enableLogCat=false;
  public static final boolean enableToast=false;
  public static final boolean enableUidTrafficStat=false;
  /**
   * Package name that getVersionName and getVersionCode look up in the PackageManager.
   */
  public static final String mAppName="com.cyletro.WifiOptimizer";
  private static final String TAG ="WifiOptimizer";
  /**
   * Filled in by onCreate from the package info; stays 0 if the lookup fails.
   */
  static int mVersionCode;
  static String mVersionName;
  /**
   * Cached results of the last checkToEnableWifi and checkToEnableGps calls.
   */
  static boolean mWifiEnabled;
  static boolean mGpsEnabled;
  /**
   * Initial value of mLocationDescription, and the value GeocoderHandler stores whenever geocoding
   * produced no address.
   */
  public static final String UNKNOWN_ADDRESS="Address is not resolved, please enable GPS";

  /**
   * Static reference to this activity, assigned in onCreate; the static helpers and the location
   * listener use it, so they must not run before onCreate.
   */
  public static Context mContext;
  // Menu items
  private final static int PREF_ID=6;
  private final static int HELP_ID=2;
  private final static int ABOUT_ID=1;
  private final static int QUIT_ID=3;
  private final static int CLEAR_SCAN_ID=4;
  private final static int CRASH_ID=5;
  private final static int DONATE_ID=7;
  // Dialogs
  private final static int DIALOG_ABOUT_ID=1;
  private final static int DIALOG_HELP_ID=2;
  private final static int DIALOG_CLEAR_SCAN_ID=3;
  private final static int DIALOG_DONATE_ID=4;
  Activity mPreviousTabActivity=null;
  /**
   * Tag of the tab shown before the current change, so the listener knows whose updater to stop.
   */
  String mPreviousTabId=null;
  CustomExceptionHandler mCustomExceptionHandler=null;

  /**
   * Static so it survives re-creation of the activity in the same process; onCreate creates it
   * only if it is still null, and onResume reopens it if it was closed.
   */
  public static DBHelper mDbHelper=null;
  TabHost mTabHost;

  /**
   * Non-null only between onServiceConnected and onServiceDisconnected, so every use must check it
   * first.
   */
  private MyService mService;

  private static String mLocationProvider;
  /**
   * Zero until the last known location or the first location callback fills them in.
   */
  public static double mGpsLatitude=0;
  public static double mGpsLongitude=0;
  public static double mGpsAltitude=0;
  /**
   * Holds either the geocoded address (GPS preference on) or the scan description preference (GPS
   * preference off).
   */
  public static String mLocationDescription=UNKNOWN_ADDRESS;
  /**
   * getDebugInfo returns null while this is null.
   */
  public static String mCurrentLocationDescription=null;
  static LocationListener mLocationListener;

  // telephony
  TelephonyManager mTelManager;
  PhoneStateListener mSignalListener;
  CdmaCellLocation mCellLocation;
  int mCellId, mNetId, mSysId, mLat, mLong, mStrength;
  /**
   * -110 is also the floor in onSignalStrengthsChanged; readings below it are replaced by -127, so
   * these start at the lowest value that is not flagged.
   */
  int mCdmaRssi=-110,mCdmaEcio=-110;
  int mEvdoRssi=-110,mEvdoEcio=-110;
  
  // Network type
  private static String[] MobileNetworkType={
    "NETWORK_TYPE_UNKNOWN", // Current network is unknown
    "NETWORK_TYPE_GPRS", // Current network is GPRS
    "NETWORK_TYPE_EDGE", // Current network is EDGE
    "NETWORK_TYPE_UMTS", // Current network is UMTS
    "NETWORK_TYPE_CDMA", // Current network is CDMA: Either IS95A or IS95B
    "NETWORK_TYPE_EVDO_0", // Current network is EVDO revision 0
    "NETWORK_TYPE_EVDO_A", // Current network is EVDO revision A
    "NETWORK_TYPE_1xRTT", // Current network is 1xRTT
    "NETWORK_TYPE_HSDPA", // Current network is HSDPA
    "NETWORK_TYPE_HSUPA", // Current network is HSUPA
    "NETWORK_TYPE_HSPA", // Current network is HSPA
    "NETWORK_TYPE_IDEN", // Current network is iDen
    "NETWORK_TYPE_EVDO_B", // Current network is EVDO revision B
    "NETWORK_TYPE_LTE", // Current network is LTE
    "NETWORK_TYPE_EHRPD", // Current network is eHRPD
    "NETWORK_TYPE_HSPAP" // Current network is HSPA+
  };

  // Connection state
  private static String[] MobileConnectionState={
    "DATA_DISCONNECTED", // Constant indicating a data connection is
                         // inactive, no data is being transferred
    "DATA_CONNECTING", // Constant indicating that a data connection is in
                       // the process of being set up
    "DATA_CONNECTED", // Constant indicating that a data connection is
                      // active with data flowing
    "DATA_SUSPENDED" // Constant indicating that a data connection is
                     // active, but physical link is down
  };


  /**
   * Shared by both buttons of the clear-scan dialog; `which` tells them apart, and only the
   * positive button deletes every stored scan row.
   */
  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      switch (which){
        case DialogInterface.BUTTON_POSITIVE:
          // clear wifi scan table
          mDbHelper.DeleteAllScan();
          break;

        case DialogInterface.BUTTON_NEGATIVE:
          //No button clicked
          break;
      }
    }
  };

  /**
   * Order matters here: mContext is set before the preferences upgrade and checkToEnableGps read
   * it, and the database is opened before the tabs are built and the listeners start.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    AdView adView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder()
      .build();
    adView.loadAd(adRequest);
    // Save application context
    mContext=this;
    mVersionName=getVersionName();
    mVersionCode=getVersionCode();
    // Bring the stored preferences up to PrefsActivity.VERSION
    PrefsActivity.upgradePreferences(PrefsActivity.getAccountPreferences(mContext));

    // Install the crash handler
    String sdcard=Environment.getExternalStorageDirectory().getPath() + "/tmp";
    // Set as the default handler for uncaught exceptions on every thread, so any crash in the
    // process, including one forced by throwAnUnhandleException, goes to this handler.
    mCustomExceptionHandler=new CustomExceptionHandler(sdcard, "http://logs.example/log_upload.php");
    Thread.setDefaultUncaughtExceptionHandler(mCustomExceptionHandler);

    // Create DB helper for scan, cell, location storage
    if(mDbHelper==null)
    {
      Log.d(TAG, "mDbHelper is null");
      mDbHelper=new DBHelper(mContext);
    }
    // opens the database
    mDbHelper.open();

    mTabHost=(TabHost)findViewById(android.R.id.tabhost);
    // A TabHost found with findViewById needs setup() before any tab can be added.
    mTabHost.setup();
    mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

    // Setup Intents
    Intent intentScan = new Intent(this, ScanActivity.class);
    Intent intentRssiChart = new Intent(this, RssiChartActivity.class);
    Intent intentRfiChart = new Intent(this, RfChartActivity.class);
    Intent intentTrafficChart = new Intent(this, TrafficChartActivity.class);

    // Setup tabs
    setupTab(new TextView(this),"RSSI",
      getResources().getDrawable(R.drawable.rssi_chart_icon48),intentRssiChart);
    setupTab(new TextView(this),"SCAN",
      getResources().getDrawable(R.drawable.scan_result_icon48),intentScan);
    setupTab(new TextView(this),"RF",
      getResources().getDrawable(R.drawable.rfi_chart_icon48),intentRfiChart);
    setupTab(new TextView(this),"TRAFFIC", 
      getResources().getDrawable(R.drawable.traffic_chart_icon48),intentTrafficChart);
    // The first tab added is the current one, so the first change leaves RSSI
    mPreviousTabId="RSSI";

    // Tabchange listener, called when the selected tab changes
    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
	      @Override
	      public void onTabChanged(String tabId) {    

          Log.d(TAG, "onTabChanged ENTER, tabId:" + tabId);
          // These branches only log; the actual work is stopping the previous tab's updater below.
          if(tabId.equals("RSSI")){
            Log.d(TAG, "Switch to RssiChart tab");
          }
          else if(tabId.equals("SCAN")){
            Log.d(TAG, "Switch to ScanResult tab");
          }
          else if(tabId.equals("RF")){
            Log.d(TAG, "Switch to RfChart tab");
          }
          else if(tabId.equals("TRAFFIC")){
            Log.d(TAG, "Switch to TrafficChart tab");
          }

          // Stops the updater of the tab being left. The ids compared here must match the tags
          // passed to setupTab.
          if(mPreviousTabId != null){
            if(mPreviousTabId.equals("RSSI")){
              RssiChartActivity.stopUpdateRssiChart();
            }
            else if(mPreviousTabId.equals("SCAN")){
              ScanActivity.stopUpdateScanResult();
            }
            else if(mPreviousTabId.equals("RF")){
              RfChartActivity.stopUpdateRfChart();
            }
            else if(mPreviousTabId.equals("TRAFFIC")){
              TrafficChartActivity.stopUpdateTraffic();
            }
          }

          // Recorded so the next change stops this tab. For example, going from RSSI to SCAN stops
          // the RSSI chart updater and leaves "SCAN" here; going on to RF then stops the scan
          // updater.
          mPreviousTabId=tabId;
	      }

    });

    // telephone manager
    mTelManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // create telephony update listener
    mSignalListener= new MyPhoneStateListener();
    // All three event kinds go to MyPhoneStateListener, which keeps the CDMA and EVDO readings and
    // the cell identity in this activity's fields.
    mTelManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
        | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

    LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

    mLocationListener=new MyLocationListener();
    // With the preference on, this only warns if GPS is off and leaves the description to
    // geocoding. With it off, the user's scan description is used and onLocationChanged skips
    // geocoding.
    if (PrefsActivity.getPrefGpsEnableFlag()){
      checkToEnableGps();
    }
    else{
      mLocationDescription=PrefsActivity.getPrefScanDescription();
    }

    // criteria for selecting location provider
    Criteria criteria=new Criteria();
    // An empty Criteria with enabledOnly false picks the best provider whether or not it is
    // currently enabled.
    mLocationProvider=locationManager.getBestProvider(criteria,false);
    Log.d(TAG, "Provider " + mLocationProvider + " has been selected."); 

    // (provider, minTime, minDistance, listener)
    locationManager.requestLocationUpdates(mLocationProvider, 1, 1, mLocationListener);

    // Last known location of the phone
    Location location = locationManager.getLastKnownLocation(mLocationProvider);
    // Seeds the coordinates so they are not left at 0 until the first callback arrives.
    if(location!=null)
    {
      mGpsLatitude=location.getLatitude();
      mGpsLongitude=location.getLongitude();
      mGpsAltitude=location.getAltitude();
    }
    else
    {
      Log.d(TAG, "Location not available");
      try{
        // With no last fix, updates are also requested from the GPS provider directly.
        // requestLocationUpdates throws if that provider does not exist or permission is missing,
        // so the error is only logged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1,1,mLocationListener); 
      }
      catch (Exception ex) {
        Log.d(TAG, "requestLocationUpdates error, exception: " + ex.toString());
      }
    }

    // Binding comes last; mService stays null until the connection callback runs.
    doBindService();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only an OK result with data is handled. A selected_tab of 1 switches to the SCAN tab; any
    // other value, including the default 0 when the extra is missing, leaves the current tab.
    if(resultCode==Activity.RESULT_OK && data != null) 
    {
      int selectedTab=data.getIntExtra("selected_tab",0);
      if(selectedTab == 1){
        mTabHost.setCurrentTab(1);
      }
    }
  }

  /**
   * BIND_AUTO_CREATE starts the service if it is not running; the binding is held until onDestroy
   * unbinds it.
   */
  void doBindService()
  {
    // Establish a connection with the service.  We use an explicit
    // class name because we want a specific service implementation that
    // we know will be running in our own process (and thus won't be
    // supporting component replacement by other applications).
    bindService(new Intent(this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);    
  }

  /**
   * Set to null in onDestroy after unbinding, so a second onDestroy call (the quit path calls it
   * directly) does not unbind again.
   */
  private ServiceConnection mConnection=new ServiceConnection() {
	public void onServiceConnected(ComponentName className, IBinder service) {
	    // This is called when the connection with the service has been
	    // established, giving us the service object we can use to
	    // interact with the service.  Because we have bound to a explicit
	    // service that we know is running in our own process, we can
	    // cast its IBinder to a concrete class and directly access it.
	    mService=((MyService.MyBinder)service).getService();
	    Log.d(TAG, "Connected to background service");
	}

	public void onServiceDisconnected(ComponentName className) {
	    // This is called when the connection with the service has been
	    // unexpectedly disconnected -- that is, its process crashed.
	    // Because it is running in our same process, we should never
	    // see this happen.
	    mService=null;
      Log.d(TAG, "Disconnected to background service");
	}
  };

  /**
   * Does nothing while mService is null, i.e. before the binding connects or after it drops;
   * otherwise it logs the service's current counters.
   */
  public void showServiceData(View view)
  {
    // Show the current visible data
    TrafficCounterObject tco;

    if(mService!=null){
      tco=mService.getTrafficCounters();
      displayTrafficCounters(tco);
    } 
  }

  /**
   * Each change is the current value minus the previous sample's value; for example, a mobile Rx
   * byte count of 5000 after a previous 3000 logs a change of 2000.
   */
  void displayTrafficCounters(TrafficCounterObject tco)
  {
    // Each counter with its change since the previous sample
    Log.d(TAG, "Samples: "+tco.mNumberOfSamples+", sampling interval (s): "+(tco.mSamplingTime-tco.mPreviousSamplingTime));
    Log.d(TAG, "MobileRxBytes: "+tco.mMobileRxBytes+", change: "+(tco.mMobileRxBytes-tco.mPreviousMobileRxBytes));
    Log.d(TAG, "MobileRxPackets: "+tco.mMobileRxPackets+", change: "+(tco.mMobileRxPackets-tco.mPreviousMobileRxPackets));
    Log.d(TAG, "MobileTxBytes: "+tco.mMobileTxBytes+", change: "+(tco.mMobileTxBytes-tco.mPreviousMobileTxBytes));
    Log.d(TAG, "MobileTxPackets: "+tco.mMobileTxPackets+", change: "+(tco.mMobileTxPackets-tco.mPreviousMobileTxPackets));
    Log.d(TAG, "TotalRxBytes: "+tco.mTotalRxBytes+", change: "+(tco.mTotalRxBytes-tco.mPreviousTotalRxBytes));
    Log.d(TAG, "TotalRxPackets: "+tco.mTotalRxPackets+", change: "+(tco.mTotalRxPackets-tco.mPreviousTotalRxPackets));
    Log.d(TAG, "TotalTxBytes: "+tco.mTotalTxBytes+", change: "+(tco.mTotalTxBytes-tco.mPreviousTotalTxBytes));
    Log.d(TAG, "TotalTxPackets: "+tco.mTotalTxPackets+", change: "+(tco.mTotalTxPackets-tco.mPreviousTotalTxPackets));
  }

  /**
   * Walks the uid-to-counters table and logs only uids whose Rx or Tx byte count grew since the
   * previous sample. A uid with both deltas at 0 is skipped, and getNameForUid gives null for a
   * uid with no known package.
   */
  public void displayUidTrafficCounters(Hashtable<Integer,TrafficCounterObject>uidTcHT)
  {
    String name;
    TrafficCounterObject tco;

    PackageManager pm=getPackageManager();
    // getting a Set view of it.
    Set uidTcSet=uidTcHT.entrySet();
    Iterator i=uidTcSet.iterator();

    while(i.hasNext()){
      Map.Entry me=(Map.Entry)i.next();
      Integer uid=(Integer)me.getKey();
      tco=(TrafficCounterObject)me.getValue();
      name=pm.getNameForUid(uid);
      long rxBytes=tco.mUidRxBytes-tco.mPreviousUidRxBytes;
      long txBytes=tco.mUidTxBytes-tco.mPreviousUidTxBytes;
      if(rxBytes>0 || txBytes>0){
        Log.d(TAG, "uid: "+uid+" name: "+name+" RxBytes: "+rxBytes+" TxBytes: "+txBytes);
      }
    }
  }

  /**
   * Re-reads the GPS preference on every resume, so a change made in the preferences screen takes
   * effect when the user comes back.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    Log.d(TAG, "MainTabActivity, onResume()");

    if(!mDbHelper.isOpen()){
      // opens the database
      mDbHelper.open();
    }
    boolean gpsEnable=PrefsActivity.getPrefGpsEnableFlag();
    if(gpsEnable){
      checkToEnableGps();
    }
    else{
      mLocationDescription=PrefsActivity.getPrefScanDescription();
    }

  }

  @Override
  protected void onStop()
  {
  	  super.onStop();
      Log.d(TAG, "MainTabActivity, onStop()");
  }

  /**
   * Unbinds at most once, closes the database, then ends the whole process; System.exit does not
   * return, and static fields such as mDbHelper and the coordinates start fresh on the next
   * launch.
   */
  @Override
  protected void onDestroy()
  {
  	  super.onDestroy();
      Log.d(TAG, "MainTabActivity, onDestroy()");

      if(mConnection!=null){
        unbindService(mConnection);
        mConnection=null;
      }

      mDbHelper.close();
      System.exit(0);
  }

  /***************************************************************************************
   *                               Check to enable WIFI or not                           *
   ***************************************************************************************/
  public static void checkToEnableWifi()
  {
  	  // Check Wifi 
    WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    // Static and uses mContext, so onCreate must already have run. When Wi-Fi is off it shows a
    // toast and turns Wi-Fi on, and it stores the state it found in mWifiEnabled.
    mWifiEnabled = wm.isWifiEnabled();
    if(!mWifiEnabled){
      Toast.makeText(mContext, "For WifiOptimizer to work, please don't disable Wifi", Toast.LENGTH_LONG).show();
      Log.d(TAG, "WARNING: WIFI is not enable, enable it now");
      wm.setWifiEnabled(true);
    }
  }

  public static void checkToEnableGps()
  {
    LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    mGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if(!mGpsEnabled){
      Toast.makeText(mContext, "GPS is not enable, you may want to enable GPS to resolve the location of the WIFI signals", Toast.LENGTH_LONG).show();
      Log.d(TAG, "WARNING: GPS is not enable");
    }
  }

  /***************************************************************************************
 *                              Version Information                                *
 ***************************************************************************************/
  private String getVersionName()
  {
    // Returns null when the package lookup throws NameNotFoundException.
    String version_name=null;
  	
    PackageManager packageManager=getPackageManager();
    try 
    {
        PackageInfo pi=packageManager.getPackageInfo(mAppName,0);
        int version_code;
  
        version_code=pi.versionCode;
        version_name=pi.versionName;
      	Log.d(TAG, "Version code: " + version_code + ", version Name: " + version_name);
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    return version_name;
  }
  
  private int getVersionCode()
  {
    // Returns 0 when the package lookup throws NameNotFoundException.
    int version_code=0;
  	
    PackageManager packageManager=getPackageManager();
    try 
    {
    	PackageInfo pi=packageManager.getPackageInfo(mAppName,0);
      	String version_name;
  
      	version_code=pi.versionCode;
      	version_name=pi.versionName;
      	Log.d(TAG, "Version code: " + version_code + ", version Name: " + version_name);
    } catch (PackageManager.NameNotFoundException e) {
    	e.printStackTrace();
    }
    return version_code;
  }
  
  /***************************************************************************************
 *                                   Option Menu Selection                             *
 ***************************************************************************************/
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Six items, all in group 0 with order 0, so they keep the order in which they are added;
    // returning true shows the menu.
    super.onCreateOptionsMenu(menu);
    // Preference menu item
    menu.add(0,PREF_ID,0,R.string.menu_pref).setIcon(android.R.drawable.ic_menu_preferences);
    // help
    menu.add(0,HELP_ID,0,R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
    // about
    menu.add(0,ABOUT_ID,0,R.string.menu_about).setIcon(android.R.drawable.ic_menu_myplaces);
    // clear
    menu.add(0,CLEAR_SCAN_ID,0,R.string.menu_clear_scan).setIcon(android.R.drawable.ic_menu_delete);
    // donate
    menu.add(0,DONATE_ID,0,R.string.menu_donate).setIcon(android.R.drawable.ic_menu_send);
    // Quit menu item
    menu.add(0,QUIT_ID,0,R.string.menu_quit).setIcon(android.R.drawable.ic_lock_power_off);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
  	// Because onMenuItemSelected is overridden below, only ids it passes to super arrive here;
  	// that is how PREF_ID reaches showPrefs. Unknown ids return false.
  	switch(item.getItemId()){
      case PREF_ID:
    	Log.d(TAG, "User wants config preference");
        showPrefs();
        break;

      case HELP_ID:
      	Log.d(TAG, "User wants help");
      	ProcessHelpButton();
        break;

      case ABOUT_ID:
      	Log.d(TAG, "User wants about info");
    	showDialog(DIALOG_ABOUT_ID);
        break;
      case QUIT_ID:
      	Log.d(TAG, "User wants to quit");
        // finish() alone would leave the binding and database open until the framework destroys
        // the activity. Calling onDestroy first does that cleanup, and System.exit then ends the
        // process without returning.
        finish();
        onDestroy();
        System.exit(0);
        break;
      case CLEAR_SCAN_ID:
      	Log.d(TAG, "User wants to clear wifi scan database");
        showDialog(DIALOG_CLEAR_SCAN_ID);
        break;
      case CRASH_ID:
      	Log.d(TAG, "User forces a crash");
    	throwAnUnhandleException();
      	break;
      default:
          return false;
      }
      return true;    
  }

  /**
   * Overrides the dispatcher for every menu item, so the ids matched here are handled directly.
   * Anything else goes to super, which for the options panel calls onOptionsItemSelected.
   */
  @Override
  public boolean onMenuItemSelected(int featureId,MenuItem item)
  {
    // Handle item selection
    switch(item.getItemId()){
      case HELP_ID:
      	Log.d(TAG, "User wants help");
      	ProcessHelpButton();
        break;

      case ABOUT_ID:
      	Log.d(TAG, "User wants about info");
      	showDialog(DIALOG_ABOUT_ID);
        break;
      case QUIT_ID:
      	Log.d(TAG, "User wants to quit");
        finish();
        onDestroy();
        System.exit(0);
        break;
      case CLEAR_SCAN_ID:
      	Log.d(TAG, "User wants to clear wifi scan database");
        showDialog(DIALOG_CLEAR_SCAN_ID);
        break;
      case CRASH_ID:
      	Log.d(TAG, "User forces a crash");
    	throwAnUnhandleException();
      	break;
      // DONATE_ID is handled only here; onOptionsItemSelected has no case for it.
      case DONATE_ID:
        // PaypalDonateActivity
        Intent iPaypal = new Intent(getApplicationContext(), PaypalDonateActivity.class);
        startActivity(iPaypal);
      	break;

      default:
          return super.onMenuItemSelected(featureId,item);
      }
      return true;    
  }

  /**
   * Called by showDialog the first time an id is shown. The framework keeps the created dialog for
   * reuse, so the about title's version is computed once per activity. Unknown ids return null.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog d=null;

    AlertDialog.Builder builder=new AlertDialog.Builder(this);

    switch (id)
    {
      case DIALOG_ABOUT_ID:
        // Read Version Name
    	String version_name=this.getVersionName();

        builder.setTitle(this.getString(R.string.about_title) + " v." + version_name.toString());
        builder.setMessage(this.getString(R.string.about_message));
        builder.setIcon(R.drawable.cyletro_icon);
        builder.setPositiveButton(android.R.string.ok,null);

        d=builder.create();
        break;
      case DIALOG_HELP_ID:
        builder.setTitle("Help:");
        builder.setMessage(this.getString(R.string.help_message));
        builder.setIcon(R.drawable.wifi_optimizer48);
        builder.setPositiveButton(android.R.string.ok,null);

        d=builder.create();
        break;

      case DIALOG_CLEAR_SCAN_ID:
        builder.setTitle("Clear Wifi Scan Record:");
        builder.setMessage(this.getString(R.string.clear_scan_message));
        builder.setIcon(R.drawable.scan_result_icon48);
        // Both buttons share dialogClickListener, and only the positive one clears the scan table.
        builder.setPositiveButton(android.R.string.yes,dialogClickListener);
        builder.setNegativeButton(android.R.string.cancel,dialogClickListener);

        d=builder.create();
        break;

      default:
        break;
    }

    return d;
  }

  /**
   * Integer division by zero throws ArithmeticException; nothing catches it, so it reaches the
   * default handler installed in onCreate.
   */
  public static void throwAnUnhandleException()
  {
    int x=10;
    int y=0;

    x=x/y;
  }

  /***************************************************************************************
   *                          GPS Location tracker listener class                        *
   ***************************************************************************************/
  private class MyLocationListener implements LocationListener {
      /**
       * Every fix overwrites the static coordinates. Geocoding runs on another thread, so the
       * address logged at the end of this method is still the description from before this fix.
       */
      public void onLocationChanged(Location location) {
        mGpsLatitude = location.getLatitude();
        mGpsLongitude = location.getLongitude();
        mGpsAltitude = location.getAltitude();
        // Find the name of the place where the phone is located at, unless the description comes
        // from the scanDescription preference
        if (PrefsActivity.getPrefGpsEnableFlag()){
          // A new GeocoderHandler is made per fix; a Handler built with no arguments binds to the
          // calling thread's looper, here the main thread that registered the listener.
          MainTabActivity.getAddressFromLocation(location, mContext, new GeocoderHandler());
        }
        
        String debugStr = "onLocationChanged(), " + "latitude: " + mGpsLatitude + ", longitude: " + mGpsLongitude + ", altitude" + mGpsAltitude;
        Log.d(TAG, debugStr);

        debugStr = "onLocationChanged(), " + "location address: " + mLocationDescription;
        Log.d(TAG, debugStr);
      }

      public void onProviderDisabled(String provider) {
        Log.d(TAG, "Disabled provider " + provider);
      }

      public void onProviderEnabled(String provider) {
        Log.d(TAG, "Enabled new provider " + provider);
      }

      public void onStatusChanged(String provider,int status,Bundle extras) {
      }
  }

  /***************************************************************************************
   *                          Cellular network signal listener class                     *
   ***************************************************************************************/
  // Listener to find the cellular signal strength (asu) and site ID
  private class MyPhoneStateListener extends PhoneStateListener {
    /**
     * state indexes the four-entry MobileConnectionState and networkType the sixteen-entry
     * MobileNetworkType; out-of-range values log UNKNOWN. For example, networkType 13 logs
     * NETWORK_TYPE_LTE and 20 logs UNKNOWN.
     */
    @Override
    public void onDataConnectionStateChanged(int state,int networkType) {
        Log.d(TAG, "onDataConnectionStateChanged(), ENTER");
        if((state>=0)&&(state<MobileConnectionState.length)){
          Log.d(TAG, "GS6E, State: " + MobileConnectionState[state]);
        }
        else{
          Log.d(TAG, "GS6E, State: " + "UNKNOWN");
        }
        if((networkType>=0)&&(networkType<MobileNetworkType.length)){
          Log.d(TAG, "GS6E, Network type: " + MobileNetworkType[networkType]);
        }
        else{
          Log.d(TAG, "GS6E, Network type: " + "UNKNOWN");
        }
    }

    /**
     * Logs the CDMA values cached by the last onSignalStrengthsChanged, or the -110 defaults if
     * none has run; non-CDMA phones return early.
     */
    public void logRF65Info(View view)
    {
      if(mTelManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
      {
        Log.d(TAG, "Phone type is not CDMA, RETURN");
        return;
      }

      Log.d(TAG, "RF65 RSSI: " + mCdmaRssi);
      Log.d(TAG, "RF65 ECIO: " + mCdmaEcio);
    }

    /**
     * Same as logRF65Info, but for the cached EVDO values.
     */
    public void logRF66Info(View view)
    {
      if(mTelManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
      {
        Log.d(TAG, "Phone type is not CDMA, RETURN");
        return;
      }

      Log.d(TAG, "RF66 RSSI: " + mEvdoRssi);
      Log.d(TAG, "RF66 ECIO: " + mEvdoEcio);
    }

    /**
     * Unlike onCellLocationChanged, this asks the TelephonyManager for the current cell. The cast
     * to CdmaCellLocation relies on the CDMA check above, and the base station coordinates are
     * converted from quarter-seconds to micro-degrees.
     */
    public void logLC31Info(View v)
    {
      if(mTelManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
      {
        Log.d(TAG, "LC31 Phone type is not CDMA, RETURN");
        return;
      }

      if(mTelManager==null)
      {
        mTelManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      }
      mCellLocation=(CdmaCellLocation)mTelManager.getCellLocation();
      if(mCellLocation==null)
      {
        Log.d(TAG, "Cell location N/A");
        return;
      }
      mCellId=mCellLocation.getBaseStationId();
      mLat=mCellLocation.getBaseStationLatitude();
      mLat=LatitudeQSecondsToUDegrees(mLat);
      mLong=mCellLocation.getBaseStationLongitude();
      mLong=LongitudeQSecondsToUDegrees(mLong);
      mNetId=mCellLocation.getNetworkId();
      mSysId=mCellLocation.getSystemId();

      Log.d(TAG, "LC31, Cell ID: " + mCellId + ",NID: " + mNetId + ", SID: " + mSysId + ", Lat: " + mLat + ", Long: " + mLong);
    }

    /**
     * setSignalInfo parses the readings for any phone type. Only CDMA phones go on to update the
     * cached RSSI and Ec/Io fields that the log methods read.
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength s)
    {
        super.onSignalStrengthsChanged(s);

        Log.d(TAG, "onSignalStrengthsChanged(), ENTER");
        if(s!=null){
          setSignalInfo(s);
          Log.d(TAG, s.toString());
        }

        if(mTelManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
        {
          Log.d(TAG, "Phone type is not CDMA, RETURN");
          return;
        }

        // get cdma info        
        mEvdoRssi=s.getEvdoDbm(); // get RF66
        if(mEvdoRssi<-110)
        {
          mEvdoRssi=-127;
          Log.d(TAG, "RF66 WARNING: EVDO RSSI drop below -110");
        }
        // The platform reports Ec/Io in tenths of a dB, so dividing by 10 gives whole dB,
        // truncated toward zero: -75 becomes -7.
        mEvdoEcio=s.getEvdoEcio()/10;
        if(mEvdoEcio<-110)
        {
          mEvdoEcio=-127;
          Log.d(TAG, "RF66 WARNING: EVDO ECIO drop below -110");
        }

        mCdmaRssi=s.getCdmaDbm(); // get RF65
        // Any reading below -110 is replaced by -127: -115 becomes -127, while -110 is kept.
        if(mCdmaRssi<-110)
        {
          mCdmaRssi=-127;
          Log.d(TAG, "RF65 WARNING: CDMA RSSI drop below -110");
        }
        mCdmaEcio=s.getCdmaEcio()/10;
        if(mCdmaEcio<-110)
        {
          mCdmaEcio=-127;
          Log.d(TAG, "RF65 WARNING: CDMA ECIO drop below -110");
        }
        Log.d(TAG, "RF65 CDMA RSSI: " + mCdmaRssi);
        Log.d(TAG, "RF65 CDMA ECIO: " + mCdmaEcio);

        Log.d(TAG, "RF66 EVDO RSSI: " + mEvdoRssi);
        Log.d(TAG, "RF66 EVDO ECIO: " + mEvdoEcio);
    }

    /**
     * Same extraction as logLC31Info, but from the cell the callback supplies instead of a fresh
     * query.
     */
    @Override
    public void onCellLocationChanged(CellLocation location) {
        super.onCellLocationChanged(location);
        Log.d(TAG, "onCellLocationChanged(), ENTER");

        if(mTelManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_CDMA)
        {
          Log.d(TAG, "LC31 Phone type is not CDMA, RETURN");
          return;
        }

        mCellLocation=(CdmaCellLocation)location;
        if(mCellLocation==null)
        {
          Log.d(TAG, "Cell location N/A");
          return;
        }
        mCellId=mCellLocation.getBaseStationId();
        mLat=mCellLocation.getBaseStationLatitude();
        mLat=LatitudeQSecondsToUDegrees(mLat);
        mLong=mCellLocation.getBaseStationLongitude();
        mLong=LongitudeQSecondsToUDegrees(mLong);
        mNetId=mCellLocation.getNetworkId();
        mSysId=mCellLocation.getSystemId();

        Log.d(TAG, "LC31, Cell ID: " + mCellId + ",NID: " + mNetId + ", SID: " + mSysId + ", Lat: " + mLat + ", Long: " + mLong);
    }

  };

  // Latitude/Longitude value returned from the LocationInformation() service has units
  // of .25 seconds; convert those values to micro-degrees.
  public static int LatitudeQSecondsToUDegrees(int qSeconds)
  {
    int uDegrees=0;
    int limit=324000*4;

    // Out-of-range input is pinned to ±limit: 2000000 becomes 1296000, which converts to 90000000
    // micro-degrees.
    if(qSeconds<-limit){
      Log.d(TAG, "LC31 invalid latitude qsec value: " + qSeconds);
      qSeconds=-limit;
    }
    if(qSeconds>limit){
      Log.d(TAG, "LC31 invalid latitude qsec value: " + qSeconds);
      qSeconds=limit;
    }

    // One degree is 3600*4 = 14400 quarter-seconds, so micro-degrees are qSeconds*10000/144,
    // multiplied first in long: 1000 quarter-seconds gives 69444. The clamp keeps the input within
    // ±90 degrees: 324000*4 = 1296000 quarter-seconds, and 1296000*10000/144 = 90000000.
    uDegrees=(int)((long)qSeconds*10000/144);
    return uDegrees;
  }

  public static int LongitudeQSecondsToUDegrees(int qSeconds)
  {
    int uDegrees=0;
    int limit=648000*4;

    // For example, -3000000 is pinned to -2592000, which converts to -180000000 micro-degrees.
    if(qSeconds<-limit){
      Log.d(TAG, "LC31 invalid longitude qsec value: " + qSeconds);
      qSeconds=-limit;
    }
    if(qSeconds>limit){
      Log.d(TAG, "LC31 invalid longitude qsec value: " + qSeconds);
      qSeconds=limit;
    }
    // Same conversion as latitude, clamped to ±180 degrees: 648000*4 = 2592000 quarter-seconds,
    // and 2592000*10000/144 = 180000000 micro-degrees, which still fits in an int.
    uDegrees=(int)((long)qSeconds*10000/144);
    return uDegrees;
  }

  /**
   * Splits the signal text on single spaces and reads fixed positions up to LTE_CQI (12), so the
   * text needs at least 13 fields; the values are only logged, never stored.
   */
  private void setSignalInfo(SignalStrength signalStrength) {
      String ssignal = signalStrength.toString();
      Log.d(TAG, (signalStrength.isGsm() ? "gsm | lte" : "cdma | evdo"));
      String[] parts = ssignal.split(" ");
      Log.d("Signal Array", Arrays.toString(parts));
 
    Log.d(TAG, "CDMA SIGNAL: " + parts[CDMA_SIGNAL] + " db");
    Log.d(TAG, "EVDO SIGNAL: " + parts[EVDO_SIGNAL] + " db");
    
    try{Log.d(TAG, "CDMA ECIO: " + parts[CDMA_ECIO]);
    }catch(Resources.NotFoundException e) {Log.d(TAG, "CDMA ECIO N/A");}
    
    try{Log.d(TAG, "EVDO ECIO: " + parts[EVDO_ECIO]);
    }catch(Resources.NotFoundException e) {Log.d(TAG, "EVDO ECIO N/A");}
    try{Log.d(TAG, "EVDO SNR: " + parts[EVDO_SNR]);}
    catch(Resources.NotFoundException e) {Log.d(TAG, "EVDO SNR N/A");}
    
    // "99" marks an unavailable GSM signal strength, and "-1" marks an unavailable bit error rate
    // or, for RSRP, the absence of LTE.
    Log.d(TAG, (("99").equals(parts[GSM_SIG_STRENGTH]) ? "GSM SIGNAL STRENGTH N/A" : "GSM SIGNAL STRENGTH: " + parts[GSM_SIG_STRENGTH]));
    Log.d(TAG, (("-1").equals(parts[GSM_BIT_ERROR]) ? "GSM BIT ERROR N/A" : "GSM BIT ERROR: " + parts[GSM_BIT_ERROR]));
    
    if(("-1").equals(parts[LTE_RSRP]))
    {
        Log.d(TAG, "No LTE");
    }
    else
    {
        Log.d(TAG, "LTE RSRP: " + parts[LTE_RSRP] + " db");
        int rssi = -17 -Integer.parseInt(parts[LTE_RSRP]) - Integer.parseInt(parts[LTE_RSRQ]);
        Log.d(TAG, "LTE RSSI: " + Integer.toString(rssi) + " db");
        Log.d(TAG, "LTE RSRQ: " + parts[LTE_RSRQ] + " db");
        Log.d(TAG, "LTE SNR: " + parts[LTE_SNR]);
        Log.d(TAG, "LTE CQI: " + parts[LTE_CQI]);
        Log.d(TAG, "LTE SIGNAL STRENGTH: " + parts[LTE_SIG_STRENGTH]);
    }
  }



  /***************************************************************************************
   *                                Reverse geocoding of a location                      *
   ***************************************************************************************/
  public static void getAddressFromLocation(final Location location,final Context context,final Handler handler){
    // The lookup runs on a new thread because Geocoder.getFromLocation blocks. The handler gets
    // what=1 with an "address" string in the bundle on success, or what=0 when nothing was found
    // or an IOException occurred. If no geocoder is present the thread returns before sending
    // anything, so the description stays as it was.
    Thread thread=new Thread(){
      @Override
      public void run()
      {
        String result=null;

        Geocoder geocoder=new Geocoder(context,Locale.getDefault());
        if(!Geocoder.isPresent())
        {
          Log.d(TAG, "WARNING: getAddressFromLocation, geocoder not present, RETURN");
          return;
        }

        try {
          List<Address> list=geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1);
          if(list != null && list.size() >0){
            Address address=list.get(0);
            // Joins the first address line, locality, admin area and country with ", "; a missing
            // part shows as the text "null".
            result=address.getAddressLine(0)+", "
                + address.getLocality()+", "
                + address.getAdminArea()+", "
                + address.getCountryName();
            Log.d(TAG, "getAddressFromLocation, result: " + result);
          }
        } catch (IOException e) {
          Log.e(TAG,"Impossible to connect to Geocoder",e);
        }finally{
          // Sent from finally, so a failed lookup still reaches the handler, which then stores
          // UNKNOWN_ADDRESS.
          Message msg = Message.obtain();
          msg.setTarget(handler);
          if(result != null){
            msg.what=1;
            Bundle bundle=new Bundle();
            bundle.putString("address",result);
            msg.setData(bundle);
          }else{
            msg.what=0;
          }
          msg.sendToTarget();
        }
      }
    };
    thread.start();
  }

  /**
   * Runs on the looper it was created on; what=1 stores the bundled address, and any other code
   * stores UNKNOWN_ADDRESS.
   */
  private class GeocoderHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
        String result;
        switch (message.what) {
            case 1:
                Bundle bundle = message.getData();
                result = bundle.getString("address");
                break;
            default:
                result = UNKNOWN_ADDRESS;
        }
        mLocationDescription=result;
        Log.d(TAG, "GeocoderHandler, location: " + mLocationDescription);
    }
  }  

  /**
   * True only when both arrays are non-null, have the same length and hold equal strings at every
   * position; two empty arrays count as the same. {"a","b"} against {"a","c"} returns false at
   * index 1, and a null element in the old list throws.
   */
  public static boolean isLocationListTheSame(String[] oldLocationList,String[] newLocationList)
  {
    boolean isTheSame=false;

    if((oldLocationList!=null)&&(newLocationList!=null)){
      if(oldLocationList.length==newLocationList.length){
        for(int i=0;i<oldLocationList.length;i++){
          if(!oldLocationList[i].equals(newLocationList[i])){
            return isTheSame;
          }
        }
        isTheSame=true;
      }
    }
    return isTheSame;
  }

  private void showPrefs() {
    Intent intent=new Intent(getBaseContext(),PrefsActivity.class);
    startActivity(intent);
  }

  void ProcessHelpButton()
  {
    Intent iHelp = new Intent(getApplicationContext(), HelpActivity.class);
    startActivity(iHelp);
  }
  /***************************************************************************************
   *                                     Tab Icon Creation                               *
   ***************************************************************************************/
  //Method to setup a Tab
  private void setupTab(final View view, final String tag, Drawable d, Intent intent) {
      // The later setContent(intent) replaces the content the factory set, so each tab shows the
      // activity its intent names, and the tag doubles as the id compared in the tab-change
      // listener.
      View tabview = createTabView(mTabHost.getContext(), tag, d);

      TabHost.TabSpec tabSpec=mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
              @Override
              public View createTabContent(String tag) {
                  return view;
              }});
      tabSpec.setContent(intent);
      mTabHost.addTab(tabSpec);
  }

  //Method to create a Tab View
  private static View createTabView(final Context context,final String text, Drawable drawable) {
    // Each tab indicator is a tabs_bg layout with its label and icon filled in.
    View view=LayoutInflater.from(context).inflate(R.layout.tabs_bg,null);

    TextView tv=(TextView) view.findViewById(R.id.tabsText);
    tv.setText(text);
    ImageView iv=(ImageView)view.findViewById(R.id.tabsIcon);
    iv.setImageDrawable(drawable);    
    return view;
  }

  /**
   * Returns null when there is no current location or no cursor. Otherwise it returns one line per
   * stored scan at that location, such as "Bssid:… Rssi:… Lat:… Long:…", and returns an empty
   * string when there are no rows.
   */
  String getDebugInfo(){
    String info=null;
    StringBuilder str=new StringBuilder();
    
    if(mCurrentLocationDescription==null){
      return info;
    }
    Log.d(TAG, "getDebugInfo, current location: " + mCurrentLocationDescription);

    Cursor cursor=mDbHelper.GetScanCursorGivenLocation(mCurrentLocationDescription);
    if(cursor==null) return info;

    int scanCount=cursor.getCount();
    for(int i=0;i<scanCount;i++){
      String msg;

      cursor.moveToPosition(i);
      ScanObject scanObject=mDbHelper.GetScanObjectAtCursor(cursor);
      String bssid=scanObject.Bssid;
      double rssi=scanObject.Rssi;
      double gpsLatitude=scanObject.Latitude;
      double gpsLongitude=scanObject.Longitude;
      double gpsAltitude=scanObject.Altitude;
      msg="Bssid:" + bssid + " Rssi:" + rssi
          + " Lat:" + gpsLatitude + " Long:" + gpsLongitude + "\n";
        Log.d(TAG, "getDebugInfo, msg:" + msg);
      str.append(msg);
    }
    // Closed only after every row has been turned into a ScanObject, since GetScanObjectAtCursor
    // reads from this cursor.
    cursor.close();

    info=str.toString();
    Log.d(TAG, "getDebugInfo: " + info);

    return info;
  }

}
