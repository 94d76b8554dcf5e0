// Stand-in for the chart library (not served on Maven Central): a series whose x is a time.
package org.achartengine.model;

public class TimeSeries extends XYSeries {

	public TimeSeries(String title) {
		super(title);
	}
}
