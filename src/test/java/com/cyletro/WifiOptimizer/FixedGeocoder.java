/*
 * Replaces Geocoder for every instance in a Robolectric test, answering each lookup with the
 * static list, which stays null until a test sets it.
 */
package com.cyletro.WifiOptimizer;

import android.location.Address;
import android.location.Geocoder;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for tests and the start: every Geocoder the app makes answers with
 * the addresses set here (Robolectric's own shadow answers only on the instance a test holds).
 */
@Implements(Geocoder.class)
public class FixedGeocoder {
	static List<Address> addresses;

	@Implementation
	protected static boolean isPresent() {
		// Always true, so any isPresent check in the app lets lookups go ahead.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return addresses;
	}
}
