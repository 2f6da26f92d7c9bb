// Stand-in for the host's model provider: reads a trial from trials/<id>-<localId>.json in the working data directory.
package com.zalrito.mobilitylab.cs.modelproviders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.motionstudio.util.WorkspaceUtil;

import java.io.File;
import java.io.IOException;

public class ModelProvider {
	private static final ModelProvider instance = new ModelProvider();

	public static ModelProvider getInstance() {
		return instance;
	}

	public Trial getTrial(long id, long localId) throws IOException {
		String name = new StringBuilder("trials/").append(id).append('-').append(localId).append(".json").toString();
		return new ObjectMapper().readValue(new File(WorkspaceUtil.getWorkingDataDirectoryAsFile(), name), Trial.class);
	}
}
