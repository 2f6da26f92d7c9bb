// Stand-in for the HDF object library's HDF5 file, read with io.jhdf (no native library).
package ncsa.hdf.object.h5;

import io.jhdf.HdfFile;
import io.jhdf.api.Node;

import java.nio.file.Paths;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;

public class H5File {
	private final HdfFile file;

	public H5File(String path) {
		file = new HdfFile(Paths.get(path));
	}

	public static HObject wrap(Node node) {
		return node instanceof io.jhdf.api.Group ? new Group((io.jhdf.api.Group) node) : new H5ScalarDS((io.jhdf.api.Dataset) node);
	}

	public HObject get(String path) {
		return wrap(file.getByPath(path));
	}

	public void close() throws HDF5Exception {
		file.close();
	}
}
