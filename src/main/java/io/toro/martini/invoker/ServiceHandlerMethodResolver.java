/*
 * Chooses the service handler for a request after a URL match.
 */
package io.toro.martini.invoker;

import javax.servlet.http.HttpServletRequest;

public interface ServiceHandlerMethodResolver {

  ServiceHandlerMethod resolve(HttpServletRequest request);
}
