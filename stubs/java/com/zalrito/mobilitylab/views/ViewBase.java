// Stand-in for the host's view base: the composite the view is built in.
package com.zalrito.mobilitylab.views;

import org.eclipse.swt.widgets.Composite;

public abstract class ViewBase {
	public Composite parent;
}
