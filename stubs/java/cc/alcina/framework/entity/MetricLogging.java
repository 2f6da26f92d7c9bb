// Stand-in for Alcina's MetricLogging: logs the time between start and end of a named metric.
package cc.alcina.framework.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricLogging {
	private static final MetricLogging instance = new MetricLogging();

	private final Map<String, Long> starts = new ConcurrentHashMap<>();

	public static MetricLogging get() {
		return instance;
	}

	public void start(String name) {
		starts.put(name, System.nanoTime());
	}

	public void end(String name) {
		long millis = (System.nanoTime() - starts.remove(name)) / 1000000;
		System.out.println(new StringBuilder("Metric: ").append(name).append(" - ").append(millis).append(" ms"));
	}
}
