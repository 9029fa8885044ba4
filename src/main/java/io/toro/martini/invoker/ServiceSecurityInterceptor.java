/*
 * Applies Spring Security checks to service requests inside the MVC handler chain. preHandle runs
 * the access decision for each ServiceHandlerMethod and keeps the resulting status token in a
 * thread-local. afterCompletion, on the same thread, finishes the invocation with that token and
 * clears it. Other handlers pass through without checks.
 */
package io.toro.martini.invoker;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public final class ServiceSecurityInterceptor
    extends AbstractSecurityInterceptor
    implements HandlerInterceptor {

  /**
   * Per thread because one interceptor instance serves concurrent requests; the token is removed
   * so a pooled thread does not pick up a stale one.
   */
  private static final ThreadLocal<InterceptorStatusToken> TOKEN = new ThreadLocal<>();
  private final SecurityMetadataSource securityMetadataSource;

  public ServiceSecurityInterceptor(SecurityMetadataSource securityMetadataSource) {
    this.securityMetadataSource = Objects.requireNonNull(securityMetadataSource, "null source");
  }

  @Override
  public Class<?> getSecureObjectClass() {
    return ServiceHandlerMethod.class;
  }

  @Override
  public SecurityMetadataSource obtainSecurityMetadataSource() {
    return this.securityMetadataSource;
  }

  @Override
  public boolean preHandle(
      HttpServletRequest request,
      HttpServletResponse response,
      Object handler) {

    if (!(handler instanceof ServiceHandlerMethod)) {
      return true;
    }

    // Throws when access is denied, so the request never reaches the service.
    InterceptorStatusToken token = super.beforeInvocation(handler);
    TOKEN.set(token);
    return true;
  }

  @Override
  public void postHandle(
      HttpServletRequest request,
      HttpServletResponse response,
      Object handler,
      ModelAndView modelAndView) {

  }

  @Override
  public void afterCompletion(
      HttpServletRequest request,
      HttpServletResponse response,
      Object handler,
      Exception ex) {

    // Null when preHandle skipped this handler or threw before storing a token.
    InterceptorStatusToken token = TOKEN.get();
    if (token == null) {
      return;
    }

    super.finallyInvocation(token);
    if (ex == null) {
      // After-invocation checks run only for requests without an exception, with a null return
      // object because the result is not available here.
      super.afterInvocation(token, null);
    }

    TOKEN.remove();
  }
}
