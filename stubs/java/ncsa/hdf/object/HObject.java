// Stand-in for the HDF object library's object: a named member of an HDF5 file.
package ncsa.hdf.object;

public abstract class HObject {
	private final String name;

	protected HObject(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
