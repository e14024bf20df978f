// Stand-in for PermissionsDispatcher's GrantableRequest: a request run once its permission is granted.
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
