/*
 * Builds one annotation-based web context from the invoker configuration and this class. The same
 * context goes to both ContextLoaderListener and DispatcherServlet, so the security filter chain
 * and the service mapping share beans. The test suite also loads this class for its users, its
 * authentication manager and the greet service.
 */
package io.toro.martini.invoker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Stands in for the host that loads the invoker: embedded Jetty with a DispatcherServlet on
 * ServiceInvokerConfiguration, Spring Security's filter chain with HTTP Basic in front, an
 * in-memory user store in place of the host's sign-in, and one example service, greet.
 */
@Configuration
@EnableWebSecurity
public class ExampleServer {

  public static void main(String[] args) throws Exception {
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.register(ServiceInvokerConfiguration.class, ExampleServer.class);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.addEventListener(new ContextLoaderListener(context));
    // The proxy looks up the bean named springSecurityFilterChain, which @EnableWebSecurity
    // defines, and applies it to every path on direct requests only. Because filters run before
    // the servlet, credentials are read before a service is resolved.
    handler.addFilter(new FilterHolder(new DelegatingFilterProxy("springSecurityFilterChain")),
                      "/*", EnumSet.of(DispatcherType.REQUEST));
    handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
    // The port comes from the first argument, else 8080; a non-numeric argument throws
    // NumberFormatException.
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    server.setHandler(handler);
    server.start();
    server.join();
  }

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
    // Sets no URL rules, so the ServiceSecurityInterceptor alone decides access. HTTP Basic
    // supplies the credentials, and with CSRF checks off a form POST needs no token.
    return http.httpBasic(Customizer.withDefaults()).csrf(csrf -> csrf.disable()).build();
  }

  @Bean
  public InMemoryUserDetailsManager users() {
    // roles() adds the ROLE_ prefix, so admin holds ROLE_admins and matches the default attribute.
    // {noop} makes each password compare as plain text, and here every password equals its user
    // name.
    return new InMemoryUserDetailsManager(
        User.withUsername("admin").password("{noop}admin").roles("admins").build(),
        User.withUsername("alice").password("{noop}alice").roles("staff").build(),
        User.withUsername("bob").password("{noop}bob").roles("guests").build());
  }

  @Bean
  public AuthenticationManager authenticationManager(AuthenticationConfiguration configuration)
      throws Exception {
    // Publishes the manager built from the in-memory users as a bean, so
    // serviceSecurityInterceptor can inject it.
    return configuration.getAuthenticationManager();
  }

  @Bean
  public Service greet() {
    return new Greet();
  }

  /**
   * Greets who, times times.
   */
  @ResponseBody
  static final class Greet implements Service {

    @Override
    public List<Parameter> parameters() {
      return List.of(new Parameter(0, "who", String.class), new Parameter(1, "times", int.class));
    }

    @Override
    public Parameter returnType() {
      return new Parameter(-1, "greeting", String.class);
    }

    @Override
    public Object execute(Map<String, Object> context) {
      // times is declared int and the cast expects an Integer; a missing value makes the unboxing
      // throw NullPointerException.
      int times = (Integer) context.get("times");
      // With who=World and times=2 this gives "Hello, World! Hello, World!". times 0 gives an
      // empty string, and a negative value makes nCopies throw IllegalArgumentException.
      return String.join(" ", Collections.nCopies(times, "Hello, " + context.get("who") + "!"));
    }

    @Override
    public String toString() {
      // This name is the path segment after /services/ and also the access-list key.
      return "greet";
    }
  }
}
