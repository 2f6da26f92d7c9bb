// Stand-in for the host's joint angles reader: group Processed/Joint Angles, a group per joint holding X, Y and Z.
package com.zalrito.common.hdf.util;

import com.zalrito.common.jvm.util.HdfExportOptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5File;

public class ApdmHDFJointAnglesGroup {
	private final Group group;

	public ApdmHDFJointAnglesGroup(H5File file) {
		group = (Group) HDFUtils.findObjectByPath(file, "Processed/Joint Angles");
	}

	public List<String> getJointNames() {
		return group.getMemberList().stream().map(HObject::getName).collect(Collectors.toList());
	}

	public Map<String, Map<String, double[]>> toJsonMap(HdfExportOptions options) {
		Map<String, Map<String, double[]>> joints = new LinkedHashMap<>();
		for (HObject joint : group.getMemberList()) {
			if (options == null || options.joints == null || options.joints.contains(joint.getName())) {
				Map<String, double[]> axes = new LinkedHashMap<>();
				for (HObject axis : ((Group) joint).getMemberList()) {
					axes.put(axis.getName(), HDFUtils.getDoubleArrayFromOrderedTable((Dataset) axis, 0));
				}
				joints.put(joint.getName(), axes);
			}
		}
		return joints;
	}
}
