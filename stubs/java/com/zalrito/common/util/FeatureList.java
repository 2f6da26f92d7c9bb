// Stand-in for the host's feature list: the features turned on.
package com.zalrito.common.util;

import java.util.List;

public class FeatureList {
	private static final FeatureList instance = new FeatureList();

	public List<String> features;

	public static FeatureList getInstance() {
		return instance;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}
}
