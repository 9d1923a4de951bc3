/*
 * Presents a UserRecord plus a fixed set of roles as a User. Only the id, email and display name
 * come from the record. The time bounds are constants, so isActive is true whenever it is called.
 * A permission is granted when any one role grants it.
 */
package com.lanvivio.auth;

import com.lanvivio.store.UserRecord;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable authenticated principal derived from a USER record.
 */
public class AuthenticatedPrincipal implements User {

    private final UserRecord user;
    private final Set<Role> roles;

    public AuthenticatedPrincipal(final UserRecord user, final Set<Role> roles) {
        this.user = user;
        // copyOf builds an immutable copy, so later changes to the caller's set do not affect this
        // principal. Guava rejects null elements here.
        this.roles = ImmutableSet.copyOf(roles);
    }

    public AuthenticatedPrincipal(final UserRecord user, final Role role) {
        this.user = user;
        this.roles = ImmutableSet.of(role);
    }

    @Override
    public UUID getId() {
        return user.userId();
    }

    @Override
    public String getUsername() {
        return user.email();
    }

    @Override
    public String getEmail() {
        return user.email();
    }

    @Override
    public Instant getCreatedTime() {
        // Paired with Instant.MAX, this bound makes isActiveAt true for every instant strictly
        // between the two extremes.
        return Instant.MIN;
    }

    @Override
    public Instant getUpdatedTime() {
        return Instant.MAX;
    }

    @Override
    public Instant getLastActiveTime() {
        // Computed on each call rather than stored, so two calls can return different values.
        return Instant.now();
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject();
    }

    @Override
    public boolean isActiveAt(final Instant instant) {
        // Both comparisons are strict, so isActiveAt(Instant.MIN) and isActiveAt(Instant.MAX)
        // return false.
        return this.getCreatedTime().isBefore(instant) && this.getUpdatedTime().isAfter(instant);
    }

    @Override
    public boolean isActive() {
        return isActiveAt(Instant.now());
    }

    @Override
    public boolean hasPermission(final Permission permission) {
        // With no roles the loop does not run and the result is false.
        for (final Role role : roles) {
            if (role.hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", this.getId())
                .add("email", this.getUsername())
                .add("displayName", user.displayName())
                .add("active", this.isActive())
                .add("roleCount", roles.size())
                .toString();
    }
}
