// Stand-in for the chart library (not served on Maven Central): the bar chart type the app names.
package org.achartengine.chart;

public class BarChart {

	public enum Type {
		DEFAULT
	}
}
