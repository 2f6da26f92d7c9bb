// Stand-in for the host's metric definitions: one mutable list, read once from metric_definitions.json.
package com.zalrito.mobilitylab.cs.modelproviders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.mobilitylab.cs.models.MetricDefinition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetricDefinitionsUtil {
	private static List<MetricDefinition> metricDefinitions;

	public static synchronized List<MetricDefinition> getMetricDefinitions() {
		if (metricDefinitions == null) {
			try {
				metricDefinitions = new ArrayList<>(Arrays.asList(new ObjectMapper().readValue(
						MetricDefinitionsUtil.class.getResource("/metric_definitions.json"), MetricDefinition[].class)));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return metricDefinitions;
	}
}
