/*
 * Keeps per-service access control lists in one XML file. Its root holds invoker elements, each
 * with a name attribute and optional users and groups lists of text entries. Every operation
 * passes the name through the normalization strategy first, so find, save and delete agree on
 * keys. findByName turns a missing file, a blank name or unreadable XML into AccessControl.none().
 * save and deleteByName parse the whole file, edit it in memory and rewrite it.
 */
package io.toro.martini.invoker;

import io.toro.martini.invocation.AccessControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.joox.JOOX;
import org.joox.Match;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ServicePermissionXmlRepository implements ServicePermissionRepository {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(ServicePermissionXmlRepository.class);
  private final Path configPath;
  private NormalizationStrategy normalizationStrategy;

  ServicePermissionXmlRepository(Path configPath) {
    this.configPath = Objects.requireNonNull(configPath, "null configPath");
    this.normalizationStrategy = NormalizationStrategy.None.INSTANCE;
  }

  public void setNormalizationStrategy(NormalizationStrategy normalizationStrategy) {
    this.normalizationStrategy = normalizationStrategy;
  }

  @Override
  public AccessControl findByName(String name) {
    // Blank names and missing files return before any parsing.
    if (!Files.isRegularFile(configPath) || name == null || name.isEmpty()) {
      return AccessControl.none();
    }

    try (InputStream source = Files.newInputStream(configPath)) {
      Match root = JOOX.$(source);
      String normalized = normalizationStrategy.normalize(name);
      // The name is bound as an XPath variable, not concatenated into the expression
      Match found = root.xpath("invoker[@name=$1]", normalized);
      if (found.isEmpty()) {
        return AccessControl.none();
      } else {
        List<String> users = new LinkedList<>();
        // A missing users or groups element gives an empty list; an invoker with only groups, for
        // example, yields no users.
        Match userMatch = found.child("users");
        if (!userMatch.isEmpty()) {
          for (Element e : userMatch.children()) {
            // Entries are trimmed, so pretty-printed files give clean names.
            users.add(e.getTextContent().trim());
          }
        }
        List<String> groups = new LinkedList<>();
        Match groupMatch = found.child("groups");
        if (!groupMatch.isEmpty()) {
          for (Element e : groupMatch.children()) {
            groups.add(e.getTextContent().trim());
          }
        }
        return AccessControl.builder().users(users).groups(groups).build();
      }
    } catch (Exception e) {
      // Any failure, including malformed XML or a failing normalization, is logged and treated as
      // no permissions.
      LOGGER.warn("The config path '{}' is invalid, so no tracking config was read", configPath, e);
      return AccessControl.none();
    }
  }

  /**
   * Like getRoot, but a file holding only whitespace is treated as an empty invokers document so
   * save can start over; any other parse error is rethrown.
   */
  private Match getSavableRoot() throws SAXException, IOException {
    try {
      return getRoot();
    } catch (SAXParseException saxException) {
      // Matches the parser's message for empty input.
      if (saxException.getMessage().equals("Premature end of file.")) {
        try {
          if (new String(Files.readAllBytes(configPath)).trim().isEmpty()) {
            return JOOX.$("invokers");
          }
        } catch (IOException ignored) {
          // The original exception is what matters.
        }
      }

      throw saxException;
    }
  }

  @Override
  public void save(String name, AccessControl acl) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("name is required");
    } else if (acl == null) {
      throw new IllegalArgumentException("acl is required");
    }

    Match root;
    try {
      root = getSavableRoot();
    } catch (Exception e) {
      throw new RuntimeException(
          "Could not save access control list of '" + name + "' to " + configPath, e);
    }

    // Forces the root name, so a file with any other root element is rewritten with invokers as
    // its root.
    root.rename("invokers");
    String normalized = normalizationStrategy.normalize(name);
    // Removing an existing entry first makes save a replace: saving the same name twice leaves one
    // invoker element.
    Match found = root.xpath("invoker[@name=$1]", normalized);
    if (!found.isEmpty()) {
      found.remove();
    }

    Match invoker = JOOX.$("invoker").attr("name", normalized);
    // Empty user or group lists are left out, and findByName reads them back as empty lists.
    if (!acl.users().isEmpty()) {
      Match users = JOOX.$("users");
      for (String user : acl.users()) {
        users.append(JOOX.$("user", user));
      }
      invoker.append(users);
    }
    if (!acl.groups().isEmpty()) {
      Match groups = JOOX.$("groups");
      for (String group : acl.groups()) {
        groups.append(JOOX.$("group", group));
      }
      invoker.append(groups);
    }

    root.append(invoker);

    // The whole document is written back, replacing the file's contents.
    try (OutputStream sink = Files.newOutputStream(configPath)) {
      root.write(sink);
    } catch (IOException e) {
      throw new RuntimeException("Could not save access control list of '" + name +
                                 "' to " + configPath, e);
    }
  }

  @Override
  public void deleteByName(String name) {
    // Without a file or a name there is nothing to delete, so it returns silently.
    if (!Files.isRegularFile(configPath) || name == null || name.isEmpty()) {
      return;
    }

    String normalized = normalizationStrategy.normalize(name);
    Match root;
    try {
      // Unlike save, a malformed or empty file is logged and left untouched.
      root = getRoot();
    } catch (SAXException | IOException e) {
      LOGGER.warn("The config path '{}' is invalid, so no tracking config was deleted", configPath, e);
      return;
    }

    Match found = root.xpath("invoker[@name=$1]", normalized);
    if (!found.isEmpty()) {
      found.remove();
    }

    // The file is rewritten even when no entry matched.
    try (OutputStream sink = Files.newOutputStream(configPath)) {
      root.write(sink);
    } catch (IOException e) {
      throw new RuntimeException("Could not remove access control list of '" + name + "' from " +
                                 configPath, e);
    }
  }

  private Match getRoot() throws SAXException, IOException {
    // A missing file starts a fresh invokers document, which exists only in memory until save
    // writes it.
    if (Files.notExists(configPath)) {
      return JOOX.$("invokers");
    } else {
      try (InputStream inputStream = Files.newInputStream(configPath)) {
        return JOOX.$(inputStream);
      }
    }
  }
}
