// Stand-in for the host's BVH exporter: the joint angles of an analysis file as BVH text or a BVH file.
package com.zalrito.mobilitylab.util;

import com.zalrito.common.hdf.util.ApdmHDFJointAnglesGroup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import ncsa.hdf.object.h5.H5File;

public class BvhExport {
	private final H5File file;

	private final String path;

	private final boolean asString;

	public BvhExport(H5File file, String path, boolean asString) {
		this.file = file;
		this.path = path;
		this.asString = asString;
	}

	// Writes the file only for an exporter made to write one.
	public void export() throws IOException {
		if (!asString) {
			Files.write(Paths.get(path), exportAsString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public String exportAsString() {
		Map<String, Map<String, double[]>> joints = new ApdmHDFJointAnglesGroup(file).toJsonMap(null);
		StringBuilder bvh = new StringBuilder("HIERARCHY\nROOT Root\n{\n\tOFFSET 0 0 0\n\tCHANNELS 3 Xposition Yposition Zposition\n");
		int frames = 0;
		for (Map.Entry<String, Map<String, double[]>> joint : joints.entrySet()) {
			bvh.append("\tJOINT ").append(joint.getKey().replace(' ', '_')).append("\n\t{\n\t\tOFFSET 0 0 0\n")
					.append("\t\tCHANNELS 3 Zrotation Xrotation Yrotation\n\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 0 0 0\n\t\t}\n\t}\n");
			frames = joint.getValue().get("X").length;
		}
		bvh.append("}\nMOTION\nFrames: ").append(frames).append("\nFrame Time: ").append(1.0 / 128).append('\n');
		for (int i = 0; i < frames; i++) {
			bvh.append("0 0 0");
			for (Map<String, double[]> axes : joints.values()) {
				bvh.append(' ').append(axes.get("Z")[i]).append(' ').append(axes.get("X")[i]).append(' ').append(axes.get("Y")[i]);
			}
			bvh.append('\n');
		}
		return bvh.toString();
	}
}
