// Stand-in for the host's message dispatcher: hands each event to its listeners.
package com.zalrito.motionstudio.events.message;

import com.zalrito.common.util.events.message.MessageEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MessageDispatcherRcpImpl {
	private static final MessageDispatcherRcpImpl instance = new MessageDispatcherRcpImpl();

	private final List<Consumer<MessageEvent>> listeners = new CopyOnWriteArrayList<>();

	public static MessageDispatcherRcpImpl cast() {
		return instance;
	}

	public void addListener(Consumer<MessageEvent> listener) {
		listeners.add(listener);
	}

	public void dispatchMessageEvent(MessageEvent event) {
		listeners.forEach(listener -> listener.accept(event));
	}
}
