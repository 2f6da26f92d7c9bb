// Stand-in for the host's sensor hardware state machine: there is no hardware here, it keeps and logs its state.
package com.zalrito.mobilitylab.views;

import com.zalrito.mobilitylab.cs.device.UiRequest;
import com.zalrito.motionstudio.util.LoggingUtil;

public class AppStreamingStateMachineBase {
	private String state = "IDLE";

	public AppStreamingStateMachineBase(MobilityLabView view) {
	}

	public void handleUiRequest(UiRequest request) {
		setState(request.name());
	}

	public void hardwareStop() {
		setState("HW_STOPPED");
	}

	private void setState(String state) {
		this.state = state;
		LoggingUtil.logInfo(new StringBuilder("Hardware state: ").append(this.state).toString());
	}
}
