/*
 * Hosts the kinematics web app in an embedded browser served from a local Jetty port.
 * createPartControl builds the browser, shows a loading page, creates the streaming state machine,
 * requests a hardware reset and calls initData. afterDataReady0, an override of a base hook, then
 * sets features, stops hardware, extends metric definitions to "Walk" and loads the main page, or
 * a fatal error page if any step throws. resetInitialView sends a RESET_VIEW message on the UI
 * thread.
 */
package com.zalrito.mobilitykinematics.view;

import com.zalrito.common.util.FeatureList;
import com.zalrito.common.util.events.message.MessageEvent;
import com.zalrito.common.util.events.message.MessageType;
import com.zalrito.mobilitylab.cs.device.UiRequest;
import com.zalrito.mobilitylab.cs.modelproviders.MetricDefinitionsUtil;
import com.zalrito.mobilitylab.cs.models.MetricDefinition;
import com.zalrito.mobilitylab.views.AppStreamingStateMachineBase;
import com.zalrito.mobilitylab.views.MobilityLabView;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.events.message.MessageDispatcherRcpImpl;
import com.zalrito.motionstudio.properties.ApplicationPropertyManager;
import com.zalrito.motionstudio.util.BrowserUtil;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class MobilityKinematicsView extends MobilityLabView {

	// Metric definitions supporting "MLK Walk" are also made available for "Walk"
	private void addROMMetricDefinitionsToTestTypes() {
		List<MetricDefinition> metricDefinitions = MetricDefinitionsUtil.getMetricDefinitions();
		// Each list from getSupportedTests is changed in place. Nothing checks for an existing
		// "Walk" entry, so a second run appends another one.
		metricDefinitions.stream().forEach(m -> {
			if (m.getSupportedTests().contains("MLK Walk")) {
				List<String> supported = m.getSupportedTests();
				supported.add("Walk");
				m.setSupportedTests(supported);
			}
		});
	}
	@Override
	protected void afterDataReady0() {

		try
		{
			// The base setup runs first, so the feature list and metric changes below act on its
			// result.
			super.afterDataReady0();

			List<String> features = new ArrayList<String>();
			
			features.add("MOBILITY_LAB_V2_RESEARCH");
			features.add("MOBILITY_LAB_KINEMATICS");
			
			
			// Replaces the feature list with exactly these two entries.
			FeatureList.getInstance().setFeatures(features);

			// stateMachine is created in createPartControl, so that method must have run before
			// this one.
			stateMachine.hardwareStop();
			
			addROMMetricDefinitionsToTestTypes();
			
			String url = new StringBuilder("http://127.0.0.1:").append(jettyPort).append("/mobility_kinematics/html/main.html").toString();
			
			browser.setUrl(url);
		}
		catch (Exception e)
		{
			String errorUrl = new StringBuilder("http://127.0.0.1:").append(jettyPort).append("/static/html/fatal_error.html").toString();
			browser.setUrl(errorUrl);
		}

	}
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(new FillLayout());
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		browser = BrowserUtil.getBrowser(parent);
		browser.setJavascriptEnabled(true);
		// This port feeds every page URL in the view, including those built in afterDataReady0.
		jettyPort = Activator.getJettyPort();
		String url = new StringBuilder("http://127.0.0.1:").append(jettyPort).append("/mobility_clinic/html/loading.html").toString();
		browser.setUrl(url);
		LoggingUtil.logInfo(new StringBuilder("Mobility Lab Kinematics app being served at URL: ").append(url).toString());
		LoggingUtil.logInfo(new StringBuilder("Browser: ").append(browser.getBrowserType()).toString());
		LoggingUtil.logInfo(new StringBuilder("JavaScript enabled: ").append(browser.getJavascriptEnabled()).toString());

		initializeListeners(Display.getCurrent(), browser);
		stateMachine = new AppStreamingStateMachineBase(this); 
		// The state machine needs the listeners above, so it is created after them and immediately
		// asked to reset the hardware.
		stateMachine.handleUiRequest(UiRequest.REQ_RESET_HW); 

		// with V2 hardware configured, the view is marked as configured right away
		if (ApplicationPropertyManager.getInstance().getPropertyValue("configured_hardware_type").equals("V2"))
		{
			setConfigured(true);
		}
		initData();

	}
	
	public void resetInitialView()

	{

	// syncExec blocks the caller until the dispatch has run on the display thread.
	Display.getDefault().syncExec(new Runnable() {

	public void run() {

	MessageDispatcherRcpImpl.cast().dispatchMessageEvent(new MessageEvent(MessageType.VIEW, "RESET_VIEW"));

	}

	});

	}

}
