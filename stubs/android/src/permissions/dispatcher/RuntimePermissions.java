// Stand-in for PermissionsDispatcher's @RuntimePermissions: marks a class that has a dispatcher.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface RuntimePermissions {
}
