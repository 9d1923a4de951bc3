package com.lanvivio.auth;

import com.google.errorprone.annotations.Immutable;

/**
 * Represents a role in the LanviVio authorization system.
 *
 * <p>Roles are named collections of permissions that can be assigned to users.
 * Each role defines a set of {@link Permission}s that grant access to specific
 * operations in the system.
 */
@Immutable
public interface Role extends PermissionChecker {

  /**
   * Returns the name of this role.
   *
   * @return the role name.
   */
  String getName();

  /**
   * Returns the human-readable description of this role.
   *
   * @return the role description.
   */
  String getDescription();
}
