// Stand-in for Alcina's Registration: marks a class to be registered under the type given.
package cc.alcina.framework.common.client.logic.reflection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Registration {
	Class<?> value();
}
