// Stand-in for the HDF object library's dataset, read with io.jhdf.
package ncsa.hdf.object;

public abstract class Dataset extends HObject {
	private final io.jhdf.api.Dataset dataset;

	protected Dataset(io.jhdf.api.Dataset dataset) {
		super(dataset.getName());
		this.dataset = dataset;
	}

	public Object getData() {
		return dataset.getData();
	}
}
