// Stand-in for the host's protocol names: the ones this plug-in answers.
package com.zalrito.mobilitylab.cs.modelproviders;

public enum ModelProtocol {
	get_joint_angle_list, get_joint_angle_data, get_joint_angle_variability_plot_data, joint_angles_to_bvh,
	export_joint_angles_to_bvh
}
