// Stand-in for the host's browser factory: a plain SWT browser.
package com.zalrito.motionstudio.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class BrowserUtil {
	public static Browser getBrowser(Composite parent) {
		return new Browser(parent, SWT.NONE);
	}
}
