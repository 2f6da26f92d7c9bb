// Stand-in for the host's registry scanner: registers the protocol handlers found in the scanned bundles.
package com.zalrito.mobilitylab.handshake;

import cc.alcina.framework.common.client.logic.reflection.Registration;
import cc.alcina.framework.common.client.util.LooseContext;
import cc.alcina.framework.entity.util.ClasspathScanner;

import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

public class JvmClientRegistryScanner {
	public static final Map<ModelProtocol, ModelProtocolHandler> handlers = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		for (ClassLoader loader : (List<ClassLoader>) LooseContext.get(ClasspathScanner.CONTEXT_EXTRA_CLASSLOADERS)) {
			Bundle bundle = ((BundleReference) loader).getBundle();
			for (URL entry : Collections.list(bundle.findEntries("/", "*.class", true))) {
				String path = entry.getPath();
				Class<?> type = Class.forName(path.substring(1, path.length() - 6).replace('/', '.'), false, loader);
				Registration registration = type.getAnnotation(Registration.class);
				if (registration != null && registration.value() == ModelProtocolHandler.class) {
					ModelProtocolHandler handler = (ModelProtocolHandler) type.getDeclaredConstructor().newInstance();
					handlers.put(handler.handlesRequest(), handler);
				}
			}
		}
	}
}
