/*
 * Exercises ServicePermissionXmlRepository directly on files in a fresh temporary directory for
 * each test. Replacing and deleting one entry leaves the other entries intact. A missing or blank
 * file reads as having no entries yet accepts saves. A malformed file reads as none, is left
 * unchanged by delete and makes save throw. A missing name or list is rejected.
 */
package io.toro.martini.invoker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.invocation.AccessControl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicePermissionXmlRepositoryTest {

  private static final AccessControl ALICE_STAFF =
      AccessControl.builder().users(List.of("alice")).groups(List.of("staff")).build();

  @TempDir
  Path dir;

  @Test
  void savesFindsReplacesAndDeletesAnEntry() {
    ServicePermissionXmlRepository repository =
        new ServicePermissionXmlRepository(dir.resolve("invokers.xml"));
    AccessControl other = AccessControl.builder().groups(List.of("admins")).build();
    // Saved first, to show that the later replace and delete of greet leave it alone.
    repository.save("other", other);

    repository.save("greet", ALICE_STAFF);
    assertEquals(ALICE_STAFF, repository.findByName("greet"));

    AccessControl bob = AccessControl.builder().users(List.of("bob")).build();
    repository.save("greet", bob);
    assertEquals(bob, repository.findByName("greet"));

    repository.deleteByName("greet");
    // After deletion the lookup yields an empty list rather than null.
    assertTrue(repository.findByName("greet").isEmpty());
    assertEquals(other, repository.findByName("other"));
  }

  @Test
  void missingEmptyAndMalformedFiles() throws Exception {
    Path missing = dir.resolve("missing.xml");
    ServicePermissionXmlRepository repository = new ServicePermissionXmlRepository(missing);
    assertEquals(AccessControl.none(), repository.findByName("greet"));
    // Reading alone does not create the file; the save below does.
    assertFalse(Files.exists(missing));
    repository.save("greet", ALICE_STAFF);
    assertEquals(ALICE_STAFF, repository.findByName("greet"));

    // Holds only whitespace, which reads as no entries, so the save below succeeds.
    Path empty = Files.writeString(dir.resolve("empty.xml"), "  \n");
    repository = new ServicePermissionXmlRepository(empty);
    repository.save("greet", ALICE_STAFF);
    assertEquals(ALICE_STAFF, repository.findByName("greet"));

    Path malformed = Files.writeString(dir.resolve("malformed.xml"), "<invokers><invoker");
    repository = new ServicePermissionXmlRepository(malformed);
    assertEquals(AccessControl.none(), repository.findByName("greet"));
    repository.deleteByName("greet");
    assertEquals("<invokers><invoker", Files.readString(malformed));
    // A separate variable, since the lambda can't capture the reassigned repository.
    ServicePermissionXmlRepository broken = repository;
    assertThrows(RuntimeException.class, () -> broken.save("greet", ALICE_STAFF));
  }

  @Test
  void saveRefusesAMissingNameOrAcl() {
    ServicePermissionXmlRepository repository =
        new ServicePermissionXmlRepository(dir.resolve("invokers.xml"));
    assertThrows(IllegalArgumentException.class, () -> repository.save(null, ALICE_STAFF));
    // An empty name counts as missing, the same as null.
    assertThrows(IllegalArgumentException.class, () -> repository.save("", ALICE_STAFF));
    assertThrows(IllegalArgumentException.class, () -> repository.save("greet", null));
  }
}
