// Stand-in for the host's HDF helpers: opening files and reading datasets as tables of doubles, samples x columns.
package com.zalrito.common.hdf.util;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5File;

public class HDFUtils {
	public static H5File openFileReadOnly(String path) {
		return new H5File(path);
	}

	public static HObject findObjectByPath(H5File file, String path) {
		return file.get(path);
	}

	public static Dataset findDatasetInGroup(Group group, String name) {
		return (Dataset) group.getMemberList().stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
	}

	public static double[] getDoubleArrayFromOrderedTable(Dataset dataset, int column) {
		double[][] table = (double[][]) dataset.getData();
		double[] values = new double[table.length];
		for (int i = 0; i < table.length; i++) {
			values[i] = table[i][column];
		}
		return values;
	}
}
