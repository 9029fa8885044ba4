package io.toro.martini.invoker;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Picks the service whose name (its toString) is the part of the path inside the matched pattern;
 * an unknown name resolves to null, which Spring answers with 404.
 */
final class NamedServiceHandlerMethodResolver implements ServiceHandlerMethodResolver {

  private final AntPathMatcher pathMatcher = new AntPathMatcher();
  private final Map<String, Service> services = new HashMap<>();

  NamedServiceHandlerMethodResolver(Iterable<? extends Service> services) {
    for (Service service : services) {
      // Services with equal names overwrite one another, so the last one iterated wins.
      this.services.put(service.toString(), service);
    }
  }

  @Override
  public ServiceHandlerMethod resolve(HttpServletRequest request) {
    String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
    String path =
        (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
    Service service = services.get(pathMatcher.extractPathWithinPattern(pattern, path));
    return service == null ? null : new ServiceHandlerMethod(service);
  }
}
