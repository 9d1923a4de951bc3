/*
 * Defines the built-in roles, each enum constant wrapping one BuiltInRole created when the enum
 * initialises; getRole always returns that same instance.
 */
package com.lanvivio.auth;

/**
 * Built-in roles. ADMIN grants every {@link Permission}.
 */
public enum SystemRole {
    /**
     * Permission.values() is read at enum initialisation, so any permission added to Permission is
     * granted to ADMIN with no change here.
     */
    ADMIN("admin", "Administrator with every permission", Permission.values());

    private final Role role;

    SystemRole(final String name, final String description, final Permission... permissions) {
        this.role = new BuiltInRole(name, description, permissions);
    }

    public Role getRole() {
        return role;
    }

    private static final class BuiltInRole extends AbstractRole {
        private final String name;
        private final String description;

        BuiltInRole(final String name, final String description, final Permission... permissions) {
            super(permissions);
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
