// Stand-in for the host's metric definition: the tests it supports.
package com.zalrito.mobilitylab.cs.models;

import java.util.List;

public class MetricDefinition {
	private List<String> supportedTests;

	public List<String> getSupportedTests() {
		return supportedTests;
	}

	public void setSupportedTests(List<String> supportedTests) {
		this.supportedTests = supportedTests;
	}
}
