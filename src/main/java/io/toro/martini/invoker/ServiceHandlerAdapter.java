/*
 * Lets Spring MVC run service handlers: it claims only handler methods whose bean is a Service and
 * wraps them so they are invoked with service-specific parameters.
 */
package io.toro.martini.invoker;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod;

final class ServiceHandlerAdapter extends RequestMappingHandlerAdapter {

  @Override
  protected boolean supportsInternal(HandlerMethod handlerMethod) {
    return handlerMethod.getBean() instanceof Service;
  }

  @Override
  protected ServletInvocableHandlerMethod createInvocableHandlerMethod(HandlerMethod handlerMethod) {
    // Requires every Service-backed handler method to be a ServiceHandlerMethod.
    return new ServletInvocableServiceHandlerMethod((ServiceHandlerMethod) handlerMethod);
  }
}
