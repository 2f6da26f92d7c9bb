// Stand-in for the host's trial: its metrics, as in the trial file.
package com.zalrito.mobilitylab.cs.persistent;

import java.util.Set;

public class Trial {
	public Set<Metric> metrics;

	public Set<Metric> provideMetrics() {
		return metrics;
	}
}
