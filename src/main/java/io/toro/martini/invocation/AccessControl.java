/*
 * Holds the user and group names allowed to run one service, built through the canonical
 * constructor or the Builder, whose lists both default to empty. The compact constructor stores
 * List.copyOf copies, so the record never changes afterwards, and a null list or name throws
 * NullPointerException.
 */
package io.toro.martini.invocation;

import java.util.List;

/**
 * The users and groups allowed to run one service.
 */
public record AccessControl(List<String> users, List<String> groups) {

  private static final AccessControl NONE = new AccessControl(List.of(), List.of());

  public AccessControl {
    users = List.copyOf(users);
    groups = List.copyOf(groups);
  }

  public static AccessControl none() {
    return NONE;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * True only when the record names no user and no group, as with none().
   */
  public boolean isEmpty() {
    return users.isEmpty() && groups.isEmpty();
  }

  public static final class Builder {

    private List<String> users = List.of();
    private List<String> groups = List.of();

    public Builder users(List<String> users) {
      this.users = users;
      return this;
    }

    public Builder groups(List<String> groups) {
      this.groups = groups;
      return this;
    }

    public AccessControl build() {
      return new AccessControl(users, groups);
    }
  }
}
