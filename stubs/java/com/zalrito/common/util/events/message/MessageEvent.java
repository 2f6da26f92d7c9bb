// Stand-in for the host's message event: a type and a message.
package com.zalrito.common.util.events.message;

public class MessageEvent {
	public final MessageType type;

	public final String message;

	public MessageEvent(MessageType type, String message) {
		this.type = type;
		this.message = message;
	}
}
