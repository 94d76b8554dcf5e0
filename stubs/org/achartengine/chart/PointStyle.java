// Stand-in for the chart library (not served on Maven Central): the point styles the app names.
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, DIAMOND
}
