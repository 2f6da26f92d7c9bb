// Stand-in for the host's Motion Studio activator: the product name and version, and the port Jetty serves on.
package com.zalrito.motionstudio;

public class Activator {
	public static String productName;

	public static String productVersion;

	public static int jettyPort;

	public static void setProductName(String name) {
		productName = name;
	}

	public static void setProductVersion(String version) {
		productVersion = version;
	}

	public static int getJettyPort() {
		return jettyPort;
	}
}
