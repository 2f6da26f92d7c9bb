// Stand-in for the host's logging: prints to standard output.
package com.zalrito.motionstudio.util;

public class LoggingUtil {
	public static void logInfo(String message) {
		System.out.println(new StringBuilder("INFO: ").append(message));
	}
}
