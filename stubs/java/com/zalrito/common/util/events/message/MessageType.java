// Stand-in for the host's message types: the one this plug-in sends.
package com.zalrito.common.util.events.message;

public enum MessageType {
	VIEW
}
