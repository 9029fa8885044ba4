/*
 * Stores access control lists keyed by service name, allowing one list to be read, replaced or
 * removed.
 */
package io.toro.martini.invoker;

import io.toro.martini.invocation.AccessControl;

public interface ServicePermissionRepository {

  AccessControl findByName(String name);

  void save(String name, AccessControl acl);

  void deleteByName(String name);
}
