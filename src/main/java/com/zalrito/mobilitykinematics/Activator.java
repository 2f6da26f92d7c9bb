/*
 * Bundle activator that stores the OSGi bundle context in a static field and, only when the
 * running Eclipse product is the mobility kinematics product, sets shared application state:
 * application name, product name and version, default view, explorer flag and a registry scanner
 * launcher. The launcher runs the registry scan with this bundle's class loader added for the
 * classpath scanner, timing the scan. Other code reads the context through getContext, which
 * returns null before start and after stop.
 */
package com.zalrito.mobilitykinematics;

import cc.alcina.framework.common.client.util.LooseContext;
import cc.alcina.framework.entity.MetricLogging;
import cc.alcina.framework.entity.util.ClasspathScanner;

import com.zalrito.common.util.AppContext;
import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;
import com.zalrito.mobilitylab.handshake.MobilityLabRcpClient;

import java.util.Collections;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
  private static BundleContext context;

  public static final String PLUGIN_ID = "com.zalrito.mobilitykinematics";

  public static final String APPLICATION_NAME = "MOBILITY_KINEMATICS";

  public static final String PRODUCT_NAME = "Moveo Explorer";

  public static final String VIEW_ID = "com.zalrito.mobilitykinematics.MobilityKinematicsView";

  public static BundleContext getContext() {
    return context;
  }

  public void start(BundleContext bundleContext) throws Exception {
    context = bundleContext;
    // For any other product, start only records the context and leaves the shared state untouched.
    if (Platform.getProduct().getId().equals("com.zalrito.mobilitykinematics.product")) {
      com.zalrito.mobilitylab.Activator.setMobilityApplicationState(APPLICATION_NAME);
      com.zalrito.motionstudio.Activator.setProductName(PRODUCT_NAME);
      com.zalrito.motionstudio.Activator
          .setProductVersion(bundleContext.getBundle().getVersion().toString());
      com.zalrito.mobilitylab.Activator.setDefaultViewID(VIEW_ID);
      AppContext.setMoveoExplorer(true);
      MobilityLabRcpClient.registryScannerLauncher = new MobilityLabRcpClient.RegistryScannerLauncher() {
        public void run() {
          try {
            // The finally block pops this push and ends the timing even when the scan throws.
            LooseContext.pushWithKey(ClasspathScanner.CONTEXT_EXTRA_CLASSLOADERS,
                Collections.singletonList(getClass().getClassLoader()));
            MetricLogging.get().start("scan-registry");
            new JvmClientRegistryScanner().run();
          } catch (Throwable e) {
            // Any failure, errors included, is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(e);
          } finally {
            MetricLogging.get().end("scan-registry");
            LooseContext.pop();
          }
        }
      };
    }
  }

  public void stop(BundleContext context) throws Exception {
    Activator.context = null;
  }
}
