// Stand-in for the chart library (not served on Maven Central): how one series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int mColor;
	private boolean mFillBelowLine;
	private boolean mFillPoints;
	private PointStyle mPointStyle;

	public void setColor(int color) {
		mColor = color;
	}

	public void setFillBelowLine(boolean fill) {
		mFillBelowLine = fill;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}
}
