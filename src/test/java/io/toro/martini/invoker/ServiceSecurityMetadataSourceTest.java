/*
 * Checks that the metadata source returns the configured default when greet has no saved list.
 * Otherwise it returns one attribute per user and group with the matching prefix, found by the
 * service's toString. Any object other than a ServiceHandlerMethod, such as a plain String, is
 * rejected.
 */
package io.toro.martini.invoker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.martini.invocation.AccessControl;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;

class ServiceSecurityMetadataSourceTest {

  @TempDir
  Path dir;

  @Test
  void turnsTheAclIntoPrefixedAttributesOrTheDefault() {
    ServicePermissionXmlRepository repository =
        new ServicePermissionXmlRepository(dir.resolve("invokers.xml"));
    ServiceSecurityMetadataSource source =
        new ServiceSecurityMetadataSource(repository, new SecurityConfig("ROLE_admins"));
    source.setUserConfigPrefix("USER_");
    source.setGroupConfigPrefix("ROLE_");
    ServiceHandlerMethod greet = new ServiceHandlerMethod(new ExampleServer.Greet());

    // Nothing is saved yet, so only the default attribute comes back.
    assertEquals(Set.of("ROLE_admins"), attributes(source, greet));
    repository.save("greet", AccessControl.builder()
        .users(List.of("alice", "bob")).groups(List.of("staff")).build());
    assertEquals(Set.of("USER_alice", "USER_bob", "ROLE_staff"), attributes(source, greet));
    // The bare name is refused; the source needs a ServiceHandlerMethod.
    assertThrows(IllegalArgumentException.class, () -> source.getAttributes("greet"));
  }

  private static Set<String> attributes(ServiceSecurityMetadataSource source, Object object) {
    // Collected into a set, so the order of the attributes is not checked.
    return source.getAttributes(object).stream()
        .map(ConfigAttribute::getAttribute).collect(Collectors.toSet());
  }
}
