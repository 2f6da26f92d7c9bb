// Stand-in for Alcina's Reflected: marks a class as created by reflection.
package cc.alcina.framework.common.client.logic.reflection.reachability;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Reflected {
}
