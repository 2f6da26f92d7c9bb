// Stand-in for the host platform's client, the start: boots Equinox with the plug-in bundle, serves its servlet
// with Jetty and opens its view in an SWT shell.
package com.zalrito.mobilitylab.handshake;

import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.mobilitylab.views.MobilityLabView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MobilityLabRcpClient {
	public interface RegistryScannerLauncher {
		void run();
	}

	public static RegistryScannerLauncher registryScannerLauncher;

	public static void main(String[] args) throws Exception {
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.configuration.area", Files.createTempDirectory("osgi").toUri().toString());
		properties.put("osgi.parentClassloader", "app");
		properties.put("eclipse.ignoreApp", "true");
		properties.put("org.osgi.framework.bootdelegation", "com.zalrito.common.*,com.zalrito.mobilitylab,"
				+ "com.zalrito.mobilitylab.*,com.zalrito.motionstudio,com.zalrito.motionstudio.*,cc.alcina.*,ncsa.hdf.*,"
				+ "javax.servlet.*,org.eclipse.swt.*,com.fasterxml.jackson.*");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(args, null);
		List<Bundle> bundles = new ArrayList<>();
		String plugin = null;
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (new File(path, "plugin.xml").isFile()) {
				plugin = path;
			} else if (path.matches(".*/org\\.(eclipse\\.core|eclipse\\.equinox|osgi\\.service)\\.[^/]*\\.jar")) {
				bundles.add(context.installBundle(new File(path).toURI().toString()));
			}
		}
		bundles.add(context.installBundle("reference:" + new File(plugin).toURI()));
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		if (registryScannerLauncher != null) {
			registryScannerLauncher.run();
		}

		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("jetty_port", 0)));
		ServletContextHandler handler = new ServletContextHandler();
		for (Object[] declared : declared(context, "org.eclipse.equinox.http.registry.servlets", "servlet")) {
			Element servlet = (Element) declared[1];
			handler.addServlet(new ServletHolder((Servlet) create(declared, servlet)), servlet.getAttribute("alias") + "/*");
		}
		ServletHolder hostPages = new ServletHolder(new MobilityLabServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				serveUrl(response, MobilityLabRcpClient.class.getResource(request.getRequestURI()));
			}
		});
		handler.addServlet(hostPages, "/mobility_clinic/html/loading.html");
		handler.addServlet(hostPages, "/static/html/fatal_error.html");
		server.setHandler(handler);
		server.start();
		com.zalrito.motionstudio.Activator.jettyPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText(new StringBuilder(String.valueOf(com.zalrito.motionstudio.Activator.productName)).append(' ')
				.append(com.zalrito.motionstudio.Activator.productVersion).toString());
		shell.setSize(1024, 768);
		for (Object[] declared : declared(context, "org.eclipse.ui.views", "view")) {
			Element view = (Element) declared[1];
			if (view.getAttribute("id").equals(com.zalrito.mobilitylab.Activator.defaultViewID)) {
				MobilityLabServlet.view = (MobilityLabView) create(declared, view);
				MobilityLabServlet.view.createPartControl(shell);
			}
		}
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		server.stop();
		EclipseStarter.shutdown();
	}

	// The elements named tag of the extensions to point in the plug-in manifests of the started bundles, each
	// with its bundle.
	private static List<Object[]> declared(BundleContext context, String point, String tag) throws Exception {
		List<Object[]> found = new ArrayList<>();
		for (Bundle bundle : context.getBundles()) {
			URL manifest = bundle.getEntry("plugin.xml");
			if (bundle.getState() != Bundle.ACTIVE || manifest == null) {
				continue;
			}
			NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.openStream())
					.getElementsByTagName("extension");
			for (int i = 0; i < extensions.getLength(); i++) {
				Element extension = (Element) extensions.item(i);
				NodeList elements = extension.getElementsByTagName(tag);
				for (int j = 0; j < elements.getLength() && extension.getAttribute("point").equals(point); j++) {
					found.add(new Object[] { bundle, elements.item(j) });
				}
			}
		}
		return found;
	}

	private static Object create(Object[] declared, Element element) throws Exception {
		return ((Bundle) declared[0]).loadClass(element.getAttribute("class")).getDeclaredConstructor().newInstance();
	}
}
