// Stand-in for the host's hardware requests: the one this plug-in makes.
package com.zalrito.mobilitylab.cs.device;

public enum UiRequest {
	REQ_RESET_HW
}
