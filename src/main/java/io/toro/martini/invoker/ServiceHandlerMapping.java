/*
 * Routes HTTP requests to services in two steps. At startup, afterPropertiesSet builds the shared
 * mapping options, then registers the same no-op ServiceHandler.invoke placeholder under GET,
 * PATCH, POST, PUT and DELETE for each configured path pattern. At request time Spring matches the
 * URL and method against those patterns. On a match, lookupHandlerMethod drops the placeholder and
 * asks the resolver for the real ServiceHandlerMethod. Setters take effect only if called before
 * afterPropertiesSet, because the options are copied into each RequestMappingInfo when it is
 * built.
 */
package io.toro.martini.invoker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

final class ServiceHandlerMapping extends RequestMappingHandlerMapping {

  /**
   * Resolved once; every pattern is registered against this same method.
   */
  private static final Method INVOKE_METHOD =
      ReflectionUtils.findMethod(ServiceHandler.class, "invoke");
  private final ServiceHandlerMethodResolver resolver;
  private final Set<String> patterns;

  /**
   * The bean of every registered mapping; lookupHandlerMethod compares against it by identity to
   * confirm that a match came from this mapping.
   */
  private final ServiceHandler fakeHandlerObject = new ServiceHandler();

  private ContentNegotiationManager contentNegotiationManager;
  private RequestMappingInfo.BuilderConfiguration config;
  private boolean useTrailingSlashMatch;
  private boolean useSuffixPatternMatch;
  private boolean useRegisteredSuffixPatternMatch;

  ServiceHandlerMapping(ServiceHandlerMethodResolver resolver) {
    // With no pattern given, a single empty pattern is registered.
    this(resolver, "");
  }

  ServiceHandlerMapping(ServiceHandlerMethodResolver resolver, String pattern) {
    this(resolver, Collections.singleton(pattern));
  }

  ServiceHandlerMapping(ServiceHandlerMethodResolver resolver, Set<String> patterns) {
    this.contentNegotiationManager = new ContentNegotiationManager();
    this.config = new RequestMappingInfo.BuilderConfiguration();
    this.useTrailingSlashMatch = true;
    this.useSuffixPatternMatch = true;
    this.useRegisteredSuffixPatternMatch = false;
    this.resolver = Objects.requireNonNull(resolver, "null requestServiceResolver");
    this.patterns = Objects.requireNonNull(patterns, "null patterns");
  }

  public void setContentNegotiationManager(ContentNegotiationManager contentNegotiationManager) {
    Assert.notNull(contentNegotiationManager, "ContentNegotiationManager must not be null");
    this.contentNegotiationManager = contentNegotiationManager;
  }

  public void setUseSuffixPatternMatch(boolean useSuffixPatternMatch) {
    this.useSuffixPatternMatch = useSuffixPatternMatch;
  }

  public void setUseRegisteredSuffixPatternMatch(boolean useRegisteredSuffixPatternMatch) {
    this.useRegisteredSuffixPatternMatch = useRegisteredSuffixPatternMatch;
    // Turning registered suffix matching on also turns plain suffix matching on, but turning it
    // off leaves plain matching as it was: setting true and then false keeps useSuffixPatternMatch
    // true.
    this.useSuffixPatternMatch = (useRegisteredSuffixPatternMatch || this.useSuffixPatternMatch);
  }

  public void setUseTrailingSlashMatch(boolean useTrailingSlashMatch) {
    this.useTrailingSlashMatch = useTrailingSlashMatch;
  }

  @Override
  public void afterPropertiesSet() {
    // The config is rebuilt here, not only in the constructor, so it picks up the path helper, the
    // matcher and any setter values applied since construction.
    this.config = new RequestMappingInfo.BuilderConfiguration();
    this.config.setUrlPathHelper(this.getUrlPathHelper());
    this.config.setPathMatcher(this.getPathMatcher());
    this.config.setSuffixPatternMatch(this.useSuffixPatternMatch);
    this.config.setTrailingSlashMatch(this.useTrailingSlashMatch);
    this.config.setRegisteredSuffixPatternMatch(this.useRegisteredSuffixPatternMatch);
    this.config.setContentNegotiationManager(this.contentNegotiationManager);
    // Must run after config is filled, since createMappingInfo reads it for every pattern.
    this.initHandlerMethods();
  }

  @Override
  protected void initHandlerMethods() {
    // Replaces Spring's bean scanning: only the configured patterns are registered, never
    // annotated controllers.
    for (String pattern : patterns) {
      registerHandlerMethod(fakeHandlerObject, INVOKE_METHOD, createMappingInfo(pattern));
    }
  }

  @Override
  protected void detectHandlerMethods(Object handler) {
    // This and the other scanning hooks are reached only from the superclass's initHandlerMethods,
    // which this class replaces.
    throw new UnsupportedOperationException("Intentionally unimplemented");
  }

  @Override
  protected HandlerMethod lookupHandlerMethod(String lookupPath, HttpServletRequest request)
      throws Exception {
    HandlerMethod handlerMethod = super.lookupHandlerMethod(lookupPath, request);
    // Null means no pattern or HTTP method matched, so other handler mappings can try.
    if (handlerMethod == null) {
      return null;
    } else if (fakeHandlerObject != handlerMethod.getBean()) {
      throw new AssertionError(
          "Unexpected bean contained in HandlerMethod - " + handlerMethod);
    } else {
      // The placeholder only signals a URL match; the resolver picks the service from the request,
      // and a null result means no handler.
      return resolver.resolve(request);
    }
  }

  @Override
  protected boolean isHandler(Class<?> beanType) {
    throw new UnsupportedOperationException("Intentionally unimplemented");
  }

  @Override
  protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
    throw new UnsupportedOperationException("Intentionally unimplemented");
  }

  @Override
  protected Set<String> getMappingPathPatterns(RequestMappingInfo mapping) {
    return mapping.getPatternsCondition().getPatterns();
  }

  @Override
  protected RequestMappingInfo getMatchingMapping(RequestMappingInfo mapping,
                                                  HttpServletRequest request) {
    return mapping.getMatchingCondition(request);
  }

  @Override
  protected Comparator<RequestMappingInfo> getMappingComparator(HttpServletRequest request) {
    // When several patterns match, Spring sorts them with this request-aware comparison and uses
    // the most specific one.
    return (info1, info2) -> info1.compareTo(info2, request);
  }

  private RequestMappingInfo createMappingInfo(String path) {
    // HEAD and OPTIONS are not listed, so requests using them do not match here.
    return RequestMappingInfo
        .paths(path)
        .methods(RequestMethod.GET, RequestMethod.PATCH, RequestMethod.POST,
                 RequestMethod.PUT, RequestMethod.DELETE)
        .options(this.config)
        .build();
  }
}
