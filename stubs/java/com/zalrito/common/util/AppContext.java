// Stand-in for the host's application context: the explorer flag.
package com.zalrito.common.util;

public class AppContext {
	public static boolean moveoExplorer;

	public static void setMoveoExplorer(boolean explorer) {
		moveoExplorer = explorer;
	}
}
