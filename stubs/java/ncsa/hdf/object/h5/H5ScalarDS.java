// Stand-in for the HDF object library's scalar dataset.
package ncsa.hdf.object.h5;

import ncsa.hdf.object.Dataset;

public class H5ScalarDS extends Dataset {
	public H5ScalarDS(io.jhdf.api.Dataset dataset) {
		super(dataset);
	}
}
