// Stand-in for Alcina's LooseContext: a per-thread stack of key/value frames.
package cc.alcina.framework.common.client.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class LooseContext {
	private static final ThreadLocal<Deque<Map<String, Object>>> frames = ThreadLocal.withInitial(ArrayDeque::new);

	public static void pushWithKey(String key, Object value) {
		Deque<Map<String, Object>> stack = frames.get();
		Map<String, Object> frame = stack.isEmpty() ? new HashMap<>() : new HashMap<>(stack.peek());
		frame.put(key, value);
		stack.push(frame);
	}

	public static Object get(String key) {
		Map<String, Object> frame = frames.get().peek();
		return frame == null ? null : frame.get(key);
	}

	public static void pop() {
		frames.get().pop();
	}
}
