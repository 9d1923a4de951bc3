package com.lanvivio.auth;

/**
 * Interface for checking user permissions.
 * 
 * <p>Provides methods to check whether a user has specific permissions
 * or combinations of permissions.
 */
public interface PermissionChecker {
    
    /**
     * Checks if the current user has the specified permission.
     *
     * @param permission The permission to check for
     * @return true if the user has the permission, false otherwise
     */
    boolean hasPermission(Permission permission);
    
    /**
     * Checks if the current user has any of the specified permissions.
     *
     * @param permissions The permissions to check for
     * @return true if the user has at least one of the permissions, false otherwise
     */
    default boolean hasAnyPermission(Permission... permissions) {
        // This returns false for an empty argument list and stops at the first granted permission.
        // A null array throws NullPointerException.
        for (Permission permission : permissions) {
            if (hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if the current user has all of the specified permissions.
     *
     * @param permissions The permissions to check for
     * @return true if the user has all of the permissions, false otherwise
     */
    default boolean hasAllPermissions(Permission... permissions) {
        // This returns true for an empty argument list and stops at the first missing permission.
        for (Permission permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }
}
