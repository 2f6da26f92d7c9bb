// Stand-in for the host's array helpers: normalizing and linear interpolation.
package com.zalrito.common.jvm.util;

import java.util.Arrays;

public class ArrayUtil {
	public static double[] arrayNormalizeZeroToOne(double[] values) {
		double min = Arrays.stream(values).min().getAsDouble();
		double max = Arrays.stream(values).max().getAsDouble();
		return Arrays.stream(values).map(v -> (v - min) / (max - min)).toArray();
	}

	// Values of y at xi, linear between the points of x (ascending); the end values are held outside.
	public static double[] interpLinear(double[] x, double[] y, double[] xi) {
		double[] yi = new double[xi.length];
		int j = 0;
		for (int i = 0; i < xi.length; i++) {
			while (j < x.length - 2 && x[j + 1] < xi[i]) {
				j++;
			}
			if (xi[i] <= x[0]) {
				yi[i] = y[0];
			} else if (xi[i] >= x[x.length - 1]) {
				yi[i] = y[y.length - 1];
			} else {
				yi[i] = y[j] + (y[j + 1] - y[j]) * (xi[i] - x[j]) / (x[j + 1] - x[j]);
			}
		}
		return yi;
	}
}
