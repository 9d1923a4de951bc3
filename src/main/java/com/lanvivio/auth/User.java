package com.lanvivio.auth;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents a user in the LanviVio authentication system.
 *
 * <p>This interface defines the contract for user objects that can be authenticated
 * and authorized. It extends {@link PermissionChecker} to provide permission checks.
 */
public interface User extends PermissionChecker {

  /**
   * Returns the unique identifier for this user.
   * 
   * @return The unique UUID identifier for this user.
   */
  UUID getId();

  /**
   * Returns the username for this user.
   * 
   * @return The username string for this user.
   */
  String getUsername();

  /**
   * Returns the email address for this user.
   * 
   * @return The email address string for this user.
   */
  String getEmail();

  /**
   * Returns the time when this user was created.
   * 
   * @return The time when this user was created.
   */
  Instant getCreatedTime();

  /**
   * Returns the time when this user was last updated.
   * 
   * @return The time when this user was last updated.
   */
  Instant getUpdatedTime();

  /**
   * Returns the time when this user was last active.
   * 
   * @return The time when this user was last active.
   */
  Instant getLastActiveTime();

  /**
   * Returns a JSON representation of this user object.
   * 
   * @return A JsonObject containing the user's data.
   */
  JsonObject toJson();

  /**
   * Checks whether this user was active at the given time.
   * 
   * @param time The point in time to check against.
   * @return true if this user was active at the given time, false otherwise.
   */
  boolean isActiveAt(Instant time);

  /**
   * Checks whether this user is currently active.
   * 
   * @return true if this user is currently active, false otherwise.
   */
  boolean isActive();
}
