/*
 * Carries one saved Wi-Fi scan record between the database helper and the display code: location
 * description, network names, signal, channel, capabilities and coordinates, set by the full
 * constructor or left at defaults by the empty one.
 */
package com.cyletro.WifiOptimizer;

public class ScanObject {
	/**
	 * Not set by either constructor.
	 */
	int ID;
	String Desc;
	String Ssid;
	String Bssid;
	int Rssi;
	int Channel;
	String Capabilities;
	double Latitude;
	double Longitude;
	double Altitude;
	
    public ScanObject(String desc, String ssid, String bssid, int rssi, int channel, String capabilities,
    		          double lat, double lon, double alt ) {
    	this.Desc = desc;
    	this.Ssid = ssid;
    	this.Bssid = bssid;
    	this.Rssi = rssi;
    	this.Channel = channel;
    	this.Capabilities = capabilities;
    	this.Latitude = lat;
    	this.Longitude = lon;
    	this.Altitude = alt;
    }
    
    public ScanObject() {
    	
    }
}
