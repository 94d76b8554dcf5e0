// Stand-in for the chart library (not served on Maven Central): the settings of one chart, kept
// so that they can be read back; nothing is drawn from them.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private double[] mRange;
	private String mXTitle;
	private String mYTitle;
	private float mChartTitleTextSize;
	private float mAxisTitleTextSize;
	private float mLabelsTextSize;
	private float mLegendTextSize;
	private int mMarginsColor;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor;
	private boolean mZoomXEnabled;
	private boolean mZoomYEnabled;
	private float mPointSize;
	private boolean mShowGrid;
	private int mXLabels;
	private int mYLabels;
	private float mXLabelsAngle;
	private int[] mMargins;
	private boolean mShowLabels;

	public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public synchronized void removeAllRenderers() {
		mRenderers.clear();
	}

	/**
	 * Stores the array reference and reads none of it; the library copies its four values into the
	 * x and y axis bounds.
	 */
	public synchronized void setRange(double[] range) {
		mRange = range;
	}

	public synchronized void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public synchronized void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public synchronized String getXTextLabel(double x) {
		return mXTextLabels.get(x);
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		mLegendTextSize = size;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
		mZoomXEnabled = xEnabled;
		mZoomYEnabled = yEnabled;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public void setXLabels(int labels) {
		mXLabels = labels;
	}

	public void setYLabels(int labels) {
		mYLabels = labels;
	}

	public void setXLabelsAngle(float angle) {
		mXLabelsAngle = angle;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public void setShowLabels(boolean showLabels) {
		mShowLabels = showLabels;
	}
}
