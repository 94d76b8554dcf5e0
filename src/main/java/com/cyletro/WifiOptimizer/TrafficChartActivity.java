/*
 * Plots non-mobile (total minus mobile) receive and transmit throughput as a live line chart, with
 * a one-line text summary of current, averaged and peak rates. A background thread started in
 * onCreate reads the byte counters, turns each difference into Mbps, and adds points to two time
 * series shown over a 60 or 600 second window, depending on the radio choice. A separate static
 * Timer posts ticks to the UI thread that copy the thread's latest rate fields into a TextView.
 * The Timer is started on resume and cancelled on stop. The restart button only raises a flag; the
 * sampling thread itself clears the series and counters on its next pass.
 */
package com.cyletro.WifiOptimizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TrafficChartActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	
	private static final String TAG = "WifiOptimizer";

	/**
	 * Checked on each timer tick; while false, the tick returns before touching the text summary.
	 */
	public static boolean mTabActive = false;
		
	private RadioGroup radioTrafficGroup;
    private RadioButton radioTrafficButton;
    
	final Handler handler = new Handler();
	public static Context mContext;
	TimerTask mUpdateTrafficTask;
	/**
	 * Shared with MainTabActivity and re-read on every tick, which is skipped while it is null or
	 * closed.
	 */
	private static DBHelper mDbHelper=null;
	Thread mThread;
	final static long SAMPLING_PERIOD = 2000; // period in msec between each traffic statistics sampling
	/**
	 * Width, in seconds, of the visible x-axis window for the short-term and long-term choices;
	 * points older than the window are trimmed from the series.
	 */
	final static int mShortTermTraffic = 60;
	final static int mLongTermTraffic  = 600;
	/**
	 * Current window width, refreshed from mShortTermFlag each time a point is added, so a radio
	 * change takes effect on the next plotted sample.
	 */
	static int mDeltaX	= mShortTermTraffic;
	/**
	 * Static so stopUpdateTraffic can cancel it without an instance; it is nulled after cancel
	 * because a cancelled Timer accepts no new tasks.
	 */
	static Timer timer = null;
			
	GraphicalView mChartView;
    XYMultipleSeriesDataset mDataset;
    TimeSeries mRxRateSeries;
    TimeSeries mTxRateSeries;
    XYMultipleSeriesRenderer mRenderer;
	XYSeriesRenderer mRxRendererSeries;
	XYSeriesRenderer mTxRendererSeries; 
    
	boolean mShortTermFlag = true;
    /**
     * Wall-clock seconds at which x is 0; a restart moves it forward.
     */
    long mStartTime = 0;

    /**
     * Latest rates, averages and peaks in Mbps: the sampling thread writes them and
     * updateTrafficResults reads them on the UI thread.
     */
    double mRxRate;
    double mTxRate;
   
    double mRxRateMax	  = 0.0;
    double mTxRateMax	  = 0.0;
    double mRxRateAverage = 0.0;
    double mTxRateAverage = 0.0;
    
    double mRxRateAverageMax = 0.0;
    double mTxRateAverageMax = 0.0;
    
	long mSampleNumber = 0;
  
	/**
	 * Raised by the restart button on the UI thread and cleared by the sampling thread once it has
	 * emptied the series and counters.
	 */
	boolean mResetChartFlag = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.traffic_chart);
	    
	    mContext = this;
		mTabActive = true;
			
		mDbHelper = MainTabActivity.mDbHelper; // get the dbhelper object from MainTabActivity
  
	    long t = System.currentTimeMillis(); // in msec
		mStartTime = t / 1000; // convert from msec to sec

	    radioTrafficGroup = (RadioGroup)findViewById(R.id.RadioTrafficGroup);
	    
	    mShortTermFlag = PrefsActivity.getPrefShortTermFlag();
	    
	    if (mShortTermFlag == true) {
	    	radioTrafficGroup.check(R.id.short_term);
	    }
	  	else {
	    	radioTrafficGroup.check(R.id.long_term);	
	  	}
	       
	    // The listener is attached after the initial check, so restoring the saved choice here
	    // does not toast or write the preference back.
	    radioTrafficGroup.setOnCheckedChangeListener(this);
	    setupDisplay();
	    
	    startUpdateTraffic();	
	    
		Button restartButton = (Button) findViewById(R.id.restart);	
		restartButton.setOnClickListener(this);	
		
	    mThread = new Thread() {

            public void run() {
            	
            	// x and the byte counts start from this first reading, so the first rate covers only
            	// the bytes since then, whenever the first pass comes
            	double x = (System.currentTimeMillis() / 1000L) - mStartTime;
            	double previous_x = 0;
            	double maxY = 0;
		
            	double previous_rx_bytes = 0;
            	double previous_tx_bytes = 0;
		
            	// TrafficStats counts are totals since boot, so subtracting the mobile counts
            	// leaves traffic on every other interface.
            	double Rx_bytes = TrafficStats.getTotalRxBytes()-TrafficStats.getMobileRxBytes();
            	double Tx_bytes = TrafficStats.getTotalTxBytes()-TrafficStats.getMobileTxBytes();
            	
	             // onDestroy interrupts the thread, which ends the loop
	             while (!isInterrupted()) {
	            	previous_x = x;
	            	previous_rx_bytes = Rx_bytes;
	            	previous_tx_bytes = Tx_bytes;
	            
            		// calculate x in secs
    				x = (System.currentTimeMillis() / 1000L) - mStartTime;
    		
    			    Rx_bytes = TrafficStats.getTotalRxBytes()-TrafficStats.getMobileRxBytes();
    			    Tx_bytes = TrafficStats.getTotalTxBytes()-TrafficStats.getMobileTxBytes();
    			    
    	        // if we have reset the charts, clear series and reset counters
                if (mResetChartFlag == true) {
    		        mRxRateSeries.clear();
    		        mTxRateSeries.clear();
    		        
    	        	// reset time offset
                	mStartTime = System.currentTimeMillis() / 1000L;
                	x = 0;
                	
                	mRxRate  = 0;
                	mTxRate  = 0;
      
		            mRxRateAverage = 0;
		            mTxRateAverage = 0;
                    mRxRateMax	  = 0;
                    mTxRateMax	  = 0;
                    mRxRateAverageMax = 0;
                    mTxRateAverageMax = 0;
                    
                    // reset sample counter
                    mSampleNumber = 0;
                    
                    maxY = 0;
            		// These zeroes do not feed a rate: x is 0 on this pass, so the rate step is
            		// skipped, and the next pass reloads the previous counts from a fresh reading.
            		previous_rx_bytes = 0;
            		previous_tx_bytes = 0;
                    
                    mResetChartFlag = false;
                }	
    		
				// x is whole seconds since mStartTime, so it is 0 on the reset pass and during the
				// first second after start, and equal on two readings within one second; both
				// cases are skipped, which also avoids dividing by zero below.
				if (x!=0) {
					if (x!=previous_x) {	// skip if we have two samples with the same x value 
								
					    // calculate instantaneous Rx and Tx throughputs in bits/sec
			    	    mRxRate = (((Rx_bytes-previous_rx_bytes)*8)/(x-previous_x));
	            	    mRxRate = mRxRate/1000; // Kbps
	            	    mRxRate = mRxRate/1000; // Mbps
        	    
			    	    mTxRate = (((Tx_bytes-previous_tx_bytes)*8)/(x-previous_x));
			    	    mTxRate = mTxRate/1000; // Kbps
			    	    mTxRate = mTxRate/1000; // Mbps
 	    	    
			    	    mSampleNumber++; // increment sample counter
 	    	    
 	    	            // calculate 5 sample rolling averages (or fewer if we don't have 5 samples yet) by summing the last samples 
			    	    // The chart draws each series on the UI thread holding its lock: both are held
			    	    // while the points are read, added and trimmed.
			    	    synchronized (mRxRateSeries) {
			    	    synchronized (mTxRateSeries) {
			    	    // The average covers up to five points already in the series, read before
			    	    // the new sample is added, so it leaves out the current rate. Rx and Tx
			    	    // are read at the same index because both series are cleared, added to and
			    	    // trimmed together.
			    	    int count = mRxRateSeries.getItemCount(); // number of points within the current mRxRateSeries data set
			    	    int n = 5;
			    	    // Example: with 3 points, n is 3 and the loop below sums indexes 2, 1 and
			    	    // 0.
			    	    if (count<5) n=count;	    	    
			    	    mRxRateAverage = 0;
			    	    mTxRateAverage = 0;
			    	    int i = count-1; // index to our series is 0..count-1
			    	    	
			    	    while (i>=(count-n)) {

			    	    	mRxRateAverage = mRxRateAverage + mRxRateSeries.getY(i);
	  	    	    	    mTxRateAverage = mTxRateAverage + mTxRateSeries.getY(i);
			    	    	
			    	    	i--;
			    	    }

	            	    mRxRateAverage = mRxRateAverage/n;
	            	    mTxRateAverage = mTxRateAverage/n;
	            	
	            	    // check if we have new maximums
	            	    if (mRxRate > mRxRateMax)
	            		    mRxRateMax = mRxRate;
	            	    if (mTxRate > mTxRateMax) 
	            		    mTxRateMax = mTxRate;
	            	    
	            	    if (mRxRateAverage > mRxRateAverageMax)
	            		    mRxRateAverageMax = mRxRateAverage;
	            	    if (mTxRateAverage > mTxRateAverageMax) 
	            		    mTxRateAverageMax = mTxRateAverage;
	            	
	            	    // add new points
                        mRxRateSeries.add(x, mRxRate);
                        mTxRateSeries.add(x,mTxRate);
                        
                        Log.d(TAG, "x:" + x + ", mRxRate:" + mRxRate + ", mTxRate:" + mTxRate);
                        
            	        // determine minimum and max value of x to plot
		                if (mShortTermFlag == true) 
		            	    mDeltaX = mShortTermTraffic;
		                else
		            	    mDeltaX = mLongTermTraffic;
       	
		                // Example: a newest x of 130 with the 60-second window gives minX 70, so
		                // the axis spans 70 to 130 seconds.
		                double maxX     = mRxRateSeries.getMaxX();
                        double minX     = maxX - mDeltaX;
                        double minY     = 0;
                        // get the new maximum value after taking into account any new values being added
                        double maxYnew  = Math.max (mRxRate, mTxRate);
                        // maxY takes the larger of the series' reported peaks and the newest
                        // rates; a series peak of positive infinity is ignored.
                        double maxYnew1 = Math.max (mRxRateSeries.getMaxY(), mTxRateSeries.getMaxY());
		                if (maxYnew1 != Double.POSITIVE_INFINITY)
		                	maxY = maxYnew1;
                        if (maxYnew > maxY)
		                    maxY = maxYnew;
		       
   		      		    Log.d(TAG, "minX:" + minX + ", maxX:" + maxX + ", minY:" + minY + ", maxY:" + maxY);
                        mRenderer.setRange(new double[] {minX, maxX, minY, maxY});
                        
                        // lose the no longer needed x values
                        double x1 = mRxRateSeries.getX(0);
                        
                        // The newest point sits at maxX, which is never below minX, so this loop
                        // stops before emptying the series; removing from both series keeps their
                        // indexes aligned.
                        while (x1 < minX) {
                        	mRxRateSeries.remove(0);
                        	mTxRateSeries.remove(0);
                        	x1 = mRxRateSeries.getX(0);
                        }
			    	    }
			    	    }

 		                mChartView.repaint();
 		      
 		                try {
                            Thread.sleep(SAMPLING_PERIOD); // sampling period is 2 seconds
                        }
                        catch (InterruptedException e) {
                            interrupt(); // sleep cleared the flag: set it again to end the loop
                        }
				    }
				}
	            }
            } // run
        }; // mThread
        mThread.start();
	}
			
	
  	/**
  	 * Builds the chart once: density-scaled text and margins, green circles for receive, red
  	 * diamonds for transmit. The two empty series are added in the same order as their renderers,
  	 * because the dataset pairs each series with a renderer by position.
  	 */
  	void setupDisplay() {
		
  		mDataset = new XYMultipleSeriesDataset();
		
		mRenderer = new XYMultipleSeriesRenderer();

		// set some renderer properties
	    mRenderer.setChartTitleTextSize(16 * getResources().getDisplayMetrics().density);
	    mRenderer.setAxisTitleTextSize(14 * getResources().getDisplayMetrics().density);
	    mRenderer.setLabelsTextSize(8 * getResources().getDisplayMetrics().density);
	    mRenderer.setLegendTextSize(12 * getResources().getDisplayMetrics().density);
	    mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01)); // Transparent margins

	    mRenderer.setApplyBackgroundColor(true);
	    mRenderer.setBackgroundColor(Color.TRANSPARENT);
	    
	    mRenderer.setZoomEnabled(false, false); // disable zoom
	                
		mRenderer.setPointSize(5);
		mRenderer.setShowGrid(true);
		mRenderer.setXTitle("Time (sec)");
		mRenderer.setYTitle("Throughput (Mbps)");
		mRenderer.setXLabels(10);
		mRenderer.setYLabels(10);
 		mRenderer.setXLabelsAngle(90);
		int[] margins = new int[] { (int)(10*getResources().getDisplayMetrics().density), (int)(50*getResources().getDisplayMetrics().density), (int)(50*getResources().getDisplayMetrics().density), (int)(10*getResources().getDisplayMetrics().density) }; 
	    mRenderer.setMargins(margins); // top, left, bottom, right
			      
	    mRenderer.setShowLabels(true);
			      
	    mRxRendererSeries = new XYSeriesRenderer();
		mRxRendererSeries.setColor(Color.GREEN);
		mRxRendererSeries.setFillBelowLine(false);
	    mRxRendererSeries.setFillPoints(true);
		mRxRendererSeries.setPointStyle(PointStyle.CIRCLE);
		mRenderer.addSeriesRenderer(mRxRendererSeries);
			       
	    mTxRendererSeries = new XYSeriesRenderer();
	    mTxRendererSeries.setColor(Color.RED);
	    mTxRendererSeries.setFillBelowLine(false);
		mTxRendererSeries.setFillPoints(true);
	    mTxRendererSeries.setPointStyle(PointStyle.DIAMOND);
	    mRenderer.addSeriesRenderer(mTxRendererSeries);
	     
		mRxRateSeries = new TimeSeries("WIFI Receive Speed");
		mRxRateSeries.clear();	
	    mTxRateSeries = new TimeSeries("WIFI Transmit Speed");
	    mTxRateSeries.clear();
	      
	    // add series to multiple series object
	    mDataset.addSeries(mRxRateSeries);
	    mDataset.addSeries(mTxRateSeries);
	      
	    // draw the chart
		mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		
		mChartView.refreshDrawableState();
		mChartView.repaint();
			
		LinearLayout l = (LinearLayout) findViewById(R.id.TrafficChart);
		l.addView(mChartView);
	}
		
	/**
	 * Shows the chosen button's label, sets the window flag read by the sampling thread, and saves
	 * it as the preference that onCreate and onResume restore.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    int selectedId = group.getCheckedRadioButtonId();
	    radioTrafficButton = (RadioButton) findViewById(selectedId);
	    Toast.makeText(this, radioTrafficButton.getText(), Toast.LENGTH_SHORT).show();
	    
        if (radioTrafficButton.getId() == R.id.short_term)
        		mShortTermFlag = true;
        else 
        		mShortTermFlag = false; // long term
        
        PrefsActivity.setPrefShortTermFlag(mShortTermFlag);
	}	
	
	public void startUpdateTraffic() {
		
		// Each tick hops to the UI thread through handler, which was created with the activity, so
		// the TextView is only touched there.
		mUpdateTrafficTask = new TimerTask() {
			@Override
			public void run() {
			
				handler.post(new Runnable() {
		
					public void run() {
		               	Log.d (TAG, "Traffic Chart Timer set off");
		               	
		               	if (mTabActive == false) {
		               		Log.d (TAG, "Traffic Chart tab not active, return");
		               		return;
		               	}
	
		               	// check if database is still open
				    	mDbHelper = MainTabActivity.mDbHelper;
				    	if (mDbHelper == null || mDbHelper.isOpen() == false) {
				    		Log.d (TAG, "Traffic Chart database closed, return");
				    		return;
				    	}
		            	
		            	updateTrafficResults();
		            }
		    	});
			}
		};

		if (timer == null) {
			timer = new Timer();
		}
		
		// The preference is in seconds; Timer.schedule rejects a period that is not positive, so
		// it must be at least 1. The first tick fires after 100 ms.
		int update_period = PrefsActivity.getPrefDisplayUpdatePeriod();
        update_period = update_period * 1000;
                 			
		// add a timer event to flag we need to update
		timer.schedule(mUpdateTrafficTask, 100, update_period); 
	}
	
	public static void stopUpdateTraffic() {
		
		Log.d (TAG, "Rssi chart timer canceled");
		if(null != timer) {
			timer.cancel();
		}
		timer = null;	
	}
	
	/**
	 * Formats the six rate fields left by the sampling thread with getBpsString and shows them
	 * together in the CurrentTraffic view.
	 */
	private void updateTrafficResults() {
		
		synchronized (this) {
		   
			TextView bv;	    
			bv = (TextView)findViewById(R.id.CurrentTraffic);  
			
			String logMsg;
              
	        String s1 = "Current Speed, Rx:" + getBpsString(mRxRate);
	        String s2 = ", Tx:" + getBpsString(mTxRate);

	        String s3 = " - Ten second average, Rx:" + getBpsString(mRxRateAverage);
	        String s4 = ", Tx:" + getBpsString(mTxRateAverage);
       
	        String s5 = " - Max Rates, Rx:" + getBpsString(mRxRateMax);
	        String s6 = ", Tx:" + getBpsString(mTxRateMax);
        
	        logMsg = s1 + s2 + s3 + s4 + s5 + s6;
	          
	        bv.setText(logMsg);
		}
	}
		
	protected void onResume() {
		super.onResume();	
		Log.d (TAG, "TrafficChartActivity, onResume()");
		mDbHelper = MainTabActivity.mDbHelper; 
		
		mShortTermFlag = PrefsActivity.getPrefShortTermFlag();
		
		// The listener is attached by now, so if the saved choice differs from the current check,
		// onCheckedChanged runs and shows its toast.
		if (mShortTermFlag == true) {
	    	radioTrafficGroup.check(R.id.short_term);
		}
	  	else {
	    	radioTrafficGroup.check(R.id.long_term);	
	    }
	    // Restarts the ticks that onStop cancelled, creating a new Timer if stopUpdateTraffic
	    // nulled the old one.
	    startUpdateTraffic();  
	}	
		
	protected void onStop() {
		super.onStop();	
		Log.d (TAG, "TrafficChartActivity, onStop()");
		stopUpdateTraffic();
	}	
	
	protected void onDestroy() {
		super.onDestroy();	
		Log.d (TAG, "TrafficChartActivity, onDestroy()");
		stopUpdateTraffic();
		// Interrupting ends the sampling loop whether the thread is between checks or inside its
		// sleep.
		mThread.interrupt();
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.restart:
				resetChartData();
				break;
		}
	}
		
	/**
	 * Only flags the request, so the series and counters are cleared on the sampling thread that
	 * also adds to them.
	 */
	void resetChartData() {
			
		mResetChartFlag = true;
	}
	
	/**
	 * Picks the unit by magnitude and truncates to an integer: Mbps above 10 Mbps, else Kbps above
	 * 10 Kbps, else the bit count with a Bps suffix. Example: 2.5 gives 2500 Kbps, and 0.005 gives
	 * 5000 Bps.
	 */
	String getBpsString(double mbps) {
		int i;
		String s;
		
		if (mbps>10) {
			i = (int) mbps;
			s = String.valueOf(i) + " Mbps";
		}
		else {
			if (mbps*1000>10) {
				i = (int)(mbps*1000);
        	    s = String.valueOf(i) + " Kbps";
        	}
			else {
				i = (int)(mbps*1000000);
				s = String.valueOf(i) + " Bps";
			}
		}
				
		return s;
	}

}
