/*
 * Turns a service's stored access control list into Spring Security config attributes. Each user
 * and group name becomes a SecurityConfig carrying its configured prefix, so a voter can compare
 * it with the caller's authorities. A service with no stored entries gets the single default
 * attribute instead.
 */
package io.toro.martini.invoker;

import io.toro.martini.invocation.AccessControl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.SecurityMetadataSource;

public final class ServiceSecurityMetadataSource implements SecurityMetadataSource {

  private final ServicePermissionRepository repository;
  private final ConfigAttribute defaultConfigAttribute;

  /**
   * Empty by default, leaving names unchanged; with groupConfigPrefix set to ROLE_, the group
   * admin becomes ROLE_admin.
   */
  private String userConfigPrefix = "";
  private String groupConfigPrefix = "";

  public ServiceSecurityMetadataSource(
      ServicePermissionRepository repository,
      ConfigAttribute defaultConfigAttribute) {

    this.repository = Objects.requireNonNull(repository, "null repository");
    this.defaultConfigAttribute =
        Objects.requireNonNull(defaultConfigAttribute, "null defaultConfigAttribute");
  }

  public void setUserConfigPrefix(String userConfigPrefix) {
    this.userConfigPrefix = userConfigPrefix;
  }

  public void setGroupConfigPrefix(String groupConfigPrefix) {
    this.groupConfigPrefix = groupConfigPrefix;
  }

  @Override
  public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {
    if (!(object instanceof ServiceHandlerMethod)) {
      throw new IllegalArgumentException("This metadata source only supports '" + 
          ServiceHandlerMethod.class + "', got: " + object);
    }

    ServiceHandlerMethod service = (ServiceHandlerMethod) object;
    // Looked up by the service's toString and read from storage on every call.
    AccessControl acl = repository.findByName(service.getName());
    if (acl.isEmpty()) {
      // The default applies when the stored list is empty, so services with no entry still get a
      // rule.
      return Collections.singleton(defaultConfigAttribute);
    }

    // A set drops duplicates, so a user listed twice yields one attribute.
    Set<ConfigAttribute> attributes = new HashSet<>();
    for (String user : acl.users()) {
      attributes.add(new UserConfigAttribute(user));
    }
    for (String group : acl.groups()) {
      attributes.add(new GroupConfigAttribute(group));
    }

    return Collections.unmodifiableSet(attributes);
  }

  @Override
  public Collection<ConfigAttribute> getAllConfigAttributes() {
    // A null result means the security interceptor has no full attribute list to validate at
    // startup.
    return null;
  }

  @Override
  public boolean supports(Class<?> clazz) {
    return ServiceHandlerMethod.class.isAssignableFrom(clazz);
  }

  private class UserConfigAttribute extends SecurityConfig {

    UserConfigAttribute(String config) {
      // Inner classes read the current prefix at construction, that is, when getAttributes runs.
      super(userConfigPrefix + config);
    }
  }

  private class GroupConfigAttribute extends SecurityConfig {

    GroupConfigAttribute(String config) {
      super(groupConfigPrefix + config);
    }
  }
}
