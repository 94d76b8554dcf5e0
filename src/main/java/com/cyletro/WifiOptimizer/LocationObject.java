/*
 * Holds one location-table row, a BSSID with its RSSI and position; DBHelper fills it from a
 * cursor.
 */
package com.cyletro.WifiOptimizer;

public class LocationObject {
	int ID;
	String Bssid;
	int Rssi;
	double Latitude;
	double Longitude;
	double Altitude;

	public LocationObject(String bssid, int rssi, double lat, double lon, double alt)
	{
		Bssid = bssid;
		Rssi = rssi;
		Latitude = lat;
		Longitude = lon;
		Altitude = alt;
	}
	
	public LocationObject()
	{
		
	}
}
