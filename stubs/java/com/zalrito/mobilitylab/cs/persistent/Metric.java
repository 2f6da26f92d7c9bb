// Stand-in for the host's trial metric: a full name, values and the timings they were taken at.
package com.zalrito.mobilitylab.cs.persistent;

public class Metric {
	public String metricFullName;

	public double[] values;

	public double[] timings;

	public String provideMetricFullName() {
		return metricFullName;
	}

	public double[] provideValues() {
		return values;
	}

	public double[] provideTimings() {
		return timings;
	}
}
