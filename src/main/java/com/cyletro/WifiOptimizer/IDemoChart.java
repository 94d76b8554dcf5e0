/*
 * Declares a name and description getter, plus two key strings.
 */
package com.cyletro.WifiOptimizer;

public interface IDemoChart {

	String getName();

	String getDesc();
	
	final static String NAME = "name";
    final static String DESC = "desc";	
}
