// Stand-in for the host's workspace: the working data directory is the setting working_data_directory.
package com.zalrito.motionstudio.util;

import com.zalrito.motionstudio.properties.ApplicationPropertyManager;

import java.io.File;

public class WorkspaceUtil {
	public static File getWorkingDataDirectoryAsFile() {
		return new File(ApplicationPropertyManager.getInstance().getPropertyValue("working_data_directory"));
	}
}
