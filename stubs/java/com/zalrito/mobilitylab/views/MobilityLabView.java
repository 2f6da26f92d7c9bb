// Stand-in for the host's browser view base: its listeners, its configured flag and the host's data load.
package com.zalrito.mobilitylab.views;

import com.zalrito.common.util.events.message.MessageType;
import com.zalrito.mobilitylab.cs.modelproviders.MetricDefinitionsUtil;
import com.zalrito.motionstudio.events.message.MessageDispatcherRcpImpl;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public abstract class MobilityLabView extends ViewBase {
	protected Browser browser;

	protected int jettyPort;

	protected AppStreamingStateMachineBase stateMachine;

	private boolean configured;

	public abstract void createPartControl(Composite parent);

	protected void afterDataReady0() {
	}

	protected void initializeListeners(Display display, Browser browser) {
		MessageDispatcherRcpImpl.cast().addListener(event -> {
			if (event.type == MessageType.VIEW && "RESET_VIEW".equals(event.message)) {
				display.asyncExec(browser::refresh);
			}
		});
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	protected void initData() {
		MetricDefinitionsUtil.getMetricDefinitions();
		parent.getDisplay().asyncExec(this::afterDataReady0);
	}
}
