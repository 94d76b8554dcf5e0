// Stand-in for the chart library (not served on Maven Central): a titled list of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String mTitle;
	private final List<double[]> mPoints = new ArrayList<double[]>();

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Points keep insertion order, and a repeated x is stored as given; the library sorts points
	 * by x and shifts a repeated x.
	 */
	public synchronized void add(double x, double y) {
		mPoints.add(new double[] {x, y});
	}

	public synchronized void remove(int index) {
		mPoints.remove(index);
	}

	public synchronized void clear() {
		mPoints.clear();
	}

	public synchronized int getItemCount() {
		return mPoints.size();
	}

	public synchronized double getX(int index) {
		return mPoints.get(index)[0];
	}

	public synchronized double getY(int index) {
		return mPoints.get(index)[1];
	}

	public synchronized double getMaxX() {
		return max(0);
	}

	public synchronized double getMaxY() {
		return max(1);
	}

	private double max(int coordinate) {
		double max = -Double.MAX_VALUE;
		for (double[] point : mPoints) {
			max = Math.max(max, point[coordinate]);
		}
		return max;
	}
}
