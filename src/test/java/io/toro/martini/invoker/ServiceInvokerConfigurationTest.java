/*
 * Runs the whole invoker through MockMvc with Spring Security applied. The permission file sits in
 * a temporary directory and starts out missing, so every service begins under the admins-only
 * default. All tests share the Spring context and its repository, so a test that changes an access
 * list must restore it, as the final delete in checksTheAclBeforeTheServiceRuns does.
 */
package io.toro.martini.invoker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.toro.martini.invocation.AccessControl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;

@SpringJUnitWebConfig({ServiceInvokerConfiguration.class, ExampleServer.class,
                       ServiceInvokerConfigurationTest.Closing.class})
class ServiceInvokerConfigurationTest {

  private static final String GREET = "/services/greet?who=World&times=2";

  // Static because the static DynamicPropertySource reads it before the context is built.
  @TempDir
  static Path dir;

  @Autowired
  WebApplicationContext context;
  @Autowired
  ServicePermissionRepository repository;
  @Autowired
  Closing closing;
  MockMvc mvc;

  @DynamicPropertySource
  static void permissions(DynamicPropertyRegistry registry) {
    // Points the repository bean at the temporary file instead of the invokers.xml default.
    registry.add("invoker.permissions", () -> dir.resolve("invokers.xml").toString());
  }

  @BeforeEach
  void setUp() {
    // springSecurity() puts the security filter chain in front of MockMvc, so httpBasic
    // credentials are authenticated.
    mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
  }

  @Test
  void routesByNameInsideThePattern() throws Exception {
    assertEquals("Hello, World! Hello, World!", body(get(GREET)));
    // No service is named nobody, so the resolver returns null and the answer is 404, even for
    // admin.
    mvc.perform(get("/services/nobody").with(httpBasic("admin", "admin")))
        .andExpect(status().isNotFound());
    mvc.perform(get("/greet").with(httpBasic("admin", "admin")))
        .andExpect(status().isNotFound());
  }

  @Test
  void bindsParametersByNameAndClosesTheService() throws Exception {
    assertEquals("Hello, Form!",
                 body(post("/services/greet").param("who", "Form").param("times", "1")));
    // Same index and type as greet's who, another name.
    assertEquals("shut", body(get("/services/closing?text=shut")));
    // The service is closed once after a successful call.
    assertEquals(1, closing.closed);
    // When execute throws, the exception escapes perform, yet close still runs and the count
    // reaches 2.
    assertThrows(Exception.class, () -> body(get("/services/closing?text=fail")));
    assertEquals(2, closing.closed);
  }

  @Test
  void checksTheAclBeforeTheServiceRuns() throws Exception {
    // With no saved list the default ROLE_admins applies: admin passes, alice holds only
    // ROLE_staff, and a request without credentials gets 401.
    expect("admin", status().isOk());
    expect("alice", status().isForbidden());
    mvc.perform(get(GREET)).andExpect(status().isUnauthorized());

    // A list with only users replaces the default: UserVoter denies bob while RoleVoter abstains.
    repository.save("greet", AccessControl.builder().users(List.of("alice")).build());
    expect("alice", status().isOk());
    expect("bob", status().isForbidden());

    // A list with only groups: bob holds ROLE_guests and passes, while RoleVoter denies alice and
    // UserVoter abstains.
    repository.save("greet", AccessControl.builder().groups(List.of("guests")).build());
    expect("bob", status().isOk());
    expect("alice", status().isForbidden());

    // Deleting restores the admins default, which the other tests rely on.
    repository.deleteByName("greet");
    expect("admin", status().isOk());
    expect("bob", status().isForbidden());
  }

  private String body(MockHttpServletRequestBuilder request) throws Exception {
    // Always authenticates as admin and requires 200, so callers depend on the service's list
    // still being the default.
    return mvc.perform(request.with(httpBasic("admin", "admin")))
        .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
  }

  private void expect(String user, ResultMatcher status) throws Exception {
    mvc.perform(get(GREET).with(httpBasic(user, user))).andExpect(status);
  }

  /**
   * Echoes text, counting how often it is closed; text "fail" makes execute throw.
   */
  @ResponseBody
  static class Closing implements Service, AutoCloseable {

    /**
     * Never reset; only one test calls this service, so its counts start from 0.
     */
    int closed;

    @Override
    public List<Parameter> parameters() {
      return List.of(new Parameter(0, "text", String.class));
    }

    @Override
    public Parameter returnType() {
      return new Parameter(-1, "text", String.class);
    }

    @Override
    public Object execute(Map<String, Object> context) {
      if ("fail".equals(context.get("text"))) {
        throw new IllegalStateException("fail");
      }
      return context.get("text");
    }

    @Override
    public void close() {
      closed++;
    }

    @Override
    public String toString() {
      return "closing";
    }
  }
}
