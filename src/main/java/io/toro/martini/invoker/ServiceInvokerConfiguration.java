package io.toro.martini.invoker;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;

/**
 * The start: runs every Service bean under /services/{name}, each behind its access-control list
 * in the file named by the property invoker.permissions. Groups are checked as ROLE_ attributes
 * against the user's authorities, users as USER_ attributes against the user's name, and a service
 * without a list is open to the group admins alone. The host supplies the AuthenticationManager.
 */
@Configuration
public class ServiceInvokerConfiguration {

  /**
   * Used by both the metadata source and UserVoter, so the attributes one writes are the ones the
   * other recognises.
   */
  private static final String USER_PREFIX = "USER_";

  @Bean
  public ServicePermissionRepository servicePermissionRepository(
      @Value("${invoker.permissions:invokers.xml}") String permissions) {
    // A relative path, such as the default invokers.xml, resolves against the process's working
    // directory.
    return new ServicePermissionXmlRepository(Paths.get(permissions));
  }

  @Bean
  public ServiceSecurityMetadataSource serviceSecurityMetadataSource(
      ServicePermissionRepository repository) {
    ServiceSecurityMetadataSource source =
        new ServiceSecurityMetadataSource(repository, new SecurityConfig("ROLE_admins"));
    // With these prefixes, an access list naming user alice and group staff becomes USER_alice and
    // ROLE_staff.
    source.setUserConfigPrefix(USER_PREFIX);
    source.setGroupConfigPrefix("ROLE_");
    return source;
  }

  @Bean
  public ServiceSecurityInterceptor serviceSecurityInterceptor(
      ServiceSecurityMetadataSource source, AuthenticationManager authenticationManager) {
    ServiceSecurityInterceptor interceptor = new ServiceSecurityInterceptor(source);
    interceptor.setAuthenticationManager(authenticationManager);
    // AffirmativeBased grants when any voter grants and otherwise denies, including when every
    // voter abstains. For a list that names only users, RoleVoter abstains because there is no
    // ROLE_ attribute, so UserVoter alone decides; members of admins get no implicit access.
    interceptor.setAccessDecisionManager(
        new AffirmativeBased(List.of(new RoleVoter(), new UserVoter())));
    return interceptor;
  }

  @Bean
  ServiceHandlerMapping serviceHandlerMapping(
      List<Service> services, ServiceSecurityInterceptor interceptor) {
    ServiceHandlerMapping mapping =
        new ServiceHandlerMapping(new NamedServiceHandlerMethodResolver(services), "/services/**");
    mapping.setInterceptors(interceptor);
    return mapping;
  }

  @Bean
  ServiceHandlerAdapter serviceHandlerAdapter() {
    return new ServiceHandlerAdapter();
  }

  /**
   * Grants a USER_ attribute that names the authenticated user, and denies the other ones.
   */
  static final class UserVoter implements AccessDecisionVoter<Object> {

    @Override
    public boolean supports(ConfigAttribute attribute) {
      // Attributes with no string form return null from getAttribute and are left to the other
      // voters.
      return attribute.getAttribute() != null && attribute.getAttribute().startsWith(USER_PREFIX);
    }

    @Override
    public boolean supports(Class<?> clazz) {
      return true;
    }

    @Override
    public int vote(Authentication authentication, Object object,
                    Collection<ConfigAttribute> attributes) {
      // Grants at the first attribute equal to USER_ plus the caller's name. Denies if USER_
      // attributes exist but none of them match. Abstains when there are none, which leaves groups
      // to RoleVoter.
      int result = ACCESS_ABSTAIN;
      for (ConfigAttribute attribute : attributes) {
        if (supports(attribute)) {
          if (attribute.getAttribute().equals(USER_PREFIX + authentication.getName())) {
            return ACCESS_GRANTED;
          }
          result = ACCESS_DENIED;
        }
      }
      return result;
    }
  }
}
