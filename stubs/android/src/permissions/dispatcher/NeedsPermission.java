// Stand-in for PermissionsDispatcher's @NeedsPermission: marks the method a dispatcher guards.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface NeedsPermission {
    String[] value();
}
