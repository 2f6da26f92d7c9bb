/*
 * Checks that the host starts as the kinematics product, and checks the plug-in bundle's life
 * cycle, the pages it serves and the view's behaviour. Every check runs against the one Host
 * shared with the other test classes. Tests that change shared state (the handler registry, the
 * bundle's state, the metric definitions list) rebuild or restore it before they end.
 */
package com.zalrito.mobilitylab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrito.common.util.AppContext;
import com.zalrito.common.util.FeatureList;
import com.zalrito.mobilitylab.cs.modelproviders.MetricDefinitionsUtil;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.models.MetricDefinition;
import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;
import com.zalrito.mobilitylab.handshake.MobilityLabRcpClient;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.motionstudio.Activator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumSet;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class HostTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void startsAsTheProduct() {
		assertEquals("MOBILITY_KINEMATICS", com.zalrito.mobilitylab.Activator.mobilityApplicationState);
		assertEquals("Moveo Explorer 1.0.0", Activator.productName + " " + Activator.productVersion);
		assertEquals("com.zalrito.mobilitykinematics.MobilityKinematicsView", com.zalrito.mobilitylab.Activator.defaultViewID);
		assertTrue(AppContext.moveoExplorer);
		// Clearing the handlers first means the assertion below sees only what the rerun scanner
		// registers, one handler for each ModelProtocol.
		JvmClientRegistryScanner.handlers.clear();
		// Only log output after this point is searched, so the metric line must come from this
		// rerun.
		int logged = Host.log.size();
		MobilityLabRcpClient.registryScannerLauncher.run();
		assertEquals(EnumSet.allOf(ModelProtocol.class), JvmClientRegistryScanner.handlers.keySet());
		assertTrue(Host.log.toString().substring(logged).contains("Metric: scan-registry - "));
	}

	@Test
	public void stopClearsTheContext() throws Exception {
		Bundle bundle = Arrays.stream(EclipseStarter.getSystemBundleContext().getBundles())
				.filter(b -> b.getSymbolicName().equals("com.zalrito.mobilitykinematics")).findFirst().get();
		// Loading through the bundle gives the Activator class the running bundle uses, so
		// getContext reads that bundle's static state.
		Method getContext = bundle.loadClass("com.zalrito.mobilitykinematics.Activator").getMethod("getContext");
		assertNotNull(getContext.invoke(null));
		bundle.stop();
		try {
			assertNull(getContext.invoke(null));
		} finally {
			// Restarting in finally leaves the bundle active for the other tests even when the
			// assertion fails.
			bundle.start();
		}
	}

	@Test
	public void servesThePluginContent() throws Exception {
		assertTrue(Host.request("/mobility_kinematics/html/main.html").contains("get_joint_angle_variability_plot_data"));
		// request puts the status before any non-200 answer, so a missing page starts with 404.
		assertTrue(Host.request("/mobility_kinematics/html/none.html").startsWith("404 "));
	}

	@Test
	public void opensTheView() throws Exception {
		String log = Host.log.toString();
		assertTrue(log.contains("served at URL: http://127.0.0.1:" + Activator.getJettyPort() + "/mobility_clinic/html/loading.html"));
		// The reset request must be logged before the hardware reports stopped.
		assertTrue(log.indexOf("Hardware state: REQ_RESET_HW") < log.indexOf("Hardware state: HW_STOPPED"));
		MobilityLabView view = MobilityLabServlet.getView();
		assertTrue(view.isConfigured());
		assertEquals(Arrays.asList("MOBILITY_LAB_V2_RESEARCH", "MOBILITY_LAB_KINEMATICS"), FeatureList.getInstance().features);
		for (MetricDefinition definition : MetricDefinitionsUtil.getMetricDefinitions()) {
			// Loaded definitions support MLK Walk exactly where they support Walk.
			assertEquals(definition.getSupportedTests().contains("MLK Walk"), definition.getSupportedTests().contains("Walk"));
		}
		// A definition supporting MLK Walk but not Walk breaks that pairing. Rerunning
		// afterDataReady0 on the UI thread with it in the list is expected to send the view to the
		// fatal error page.
		MetricDefinition fixed = new MetricDefinition();
		fixed.setSupportedTests(Arrays.asList("MLK Walk"));
		MetricDefinitionsUtil.getMetricDefinitions().add(fixed);
		Host.ui(() -> {
			view.afterDataReady0();
			return null;
		});
		// Removing it right after the synchronous call returns the shared list to its loaded state
		// for the other tests.
		MetricDefinitionsUtil.getMetricDefinitions().remove(fixed);
		Host.waitFor(() -> Host.url().endsWith("/static/html/fatal_error.html"));
	}

	@Test
	public void resetReloadsTheBrowser() throws Exception {
		MobilityLabView view = MobilityLabServlet.getView();
		// Waiting for a complete document makes sure the marker below is set on the loaded page,
		// not on one still being replaced.
		Host.waitFor(() -> "complete".equals(Host.ui(() -> view.browser.evaluate("return document.readyState"))));
		Host.ui(() -> view.browser.execute("window.marked = true"));
		view.getClass().getMethod("resetInitialView").invoke(view);
		// A reload gives the page a new window object, so marked becomes undefined only once
		// resetInitialView has reloaded it.
		Host.waitFor(() -> Boolean.TRUE.equals(Host.ui(() -> view.browser.evaluate("return window.marked === undefined"))));
	}
}
