// Stand-in for PermissionsDispatcher's PermissionRequest: what a rationale goes on with.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
