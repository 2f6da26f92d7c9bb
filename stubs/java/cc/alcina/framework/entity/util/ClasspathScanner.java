// Stand-in for Alcina's ClasspathScanner: only the context key naming extra class loaders to scan.
package cc.alcina.framework.entity.util;

public class ClasspathScanner {
	public static final String CONTEXT_EXTRA_CLASSLOADERS = "ClasspathScanner.CONTEXT_EXTRA_CLASSLOADERS";
}
