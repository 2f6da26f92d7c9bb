// Stand-in for the host's settings: each setting is the Java system property of that name, "" when unset.
package com.zalrito.motionstudio.properties;

public class ApplicationPropertyManager {
	private static final ApplicationPropertyManager instance = new ApplicationPropertyManager();

	public static ApplicationPropertyManager getInstance() {
		return instance;
	}

	public String getPropertyValue(String name) {
		return System.getProperty(name, "");
	}
}
