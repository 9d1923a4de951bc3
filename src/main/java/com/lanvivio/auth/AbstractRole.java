/*
 * Gives roles an immutable permission set built at construction, which every permission check
 * reads. Subclasses supply the name and description, which also appear in toString.
 */
package com.lanvivio.auth;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

/**
 * Abstract base class for role implementations.
 *
 * <p>This class stores the role's permissions in an ImmutableSet and provides the
 * permission checking logic and a {@code toString} shared by role implementations.
 *
 * <p>Concrete role implementations should extend this class and provide the name and
 * description methods inherited from {@link Role}.</p>
 */
public abstract class AbstractRole implements Role {

  /**
   * The permissions granted by this role.
   */
  private final ImmutableSet<Permission> permissions;

  /**
   * Creates a new role with the specified permissions.
   *
   * @param permissions the permissions granted by this role, may be empty.
   */
  public AbstractRole(Permission... permissions) {
    // Varargs with no arguments give an empty set that grants nothing. Duplicates collapse to one
    // entry, and a null element throws.
    this.permissions = ImmutableSet.copyOf(permissions);
  }

  @Override
  public boolean hasPermission(Permission permission) {
    // Plain set membership with no hierarchy or wildcards, so a null permission is simply not
    // found.
    return permissions.contains(permission);
  }

  @Override
  public String toString() {
    // Shows only the permission count, not the permissions.
    return MoreObjects.toStringHelper(this)
        .add("name", getName())
        .add("description", getDescription())
        .add("permissionCount", permissions.size())
        .toString();
  }
}
