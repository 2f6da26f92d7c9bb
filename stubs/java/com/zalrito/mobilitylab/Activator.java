// Stand-in for the host's Mobility Lab activator: holds the application state and default view the plug-in sets.
package com.zalrito.mobilitylab;

public class Activator {
	public static String mobilityApplicationState;

	public static String defaultViewID;

	public static void setMobilityApplicationState(String state) {
		mobilityApplicationState = state;
	}

	public static void setDefaultViewID(String viewID) {
		defaultViewID = viewID;
	}
}
