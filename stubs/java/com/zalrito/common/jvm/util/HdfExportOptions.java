// Stand-in for the host's export options: the joints wanted, all when absent.
package com.zalrito.common.jvm.util;

import java.util.List;

public class HdfExportOptions {
	public List<String> joints;
}
