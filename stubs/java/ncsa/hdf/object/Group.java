// Stand-in for the HDF object library's group, read with io.jhdf.
package ncsa.hdf.object;

import io.jhdf.api.Node;

import java.util.ArrayList;
import java.util.List;

import ncsa.hdf.object.h5.H5File;

public class Group extends HObject {
	private final io.jhdf.api.Group group;

	public Group(io.jhdf.api.Group group) {
		super(group.getName());
		this.group = group;
	}

	// Sub-groups as Group, datasets as H5ScalarDS.
	public List<HObject> getMemberList() {
		List<HObject> members = new ArrayList<>();
		for (Node node : group.getChildren().values()) {
			members.add(H5File.wrap(node));
		}
		return members;
	}
}
