/*
 * Presents a Service as a Spring handler method whose target is Service.execute(Map). The
 * service's toString serves as its name for permission lookups.
 */
package io.toro.martini.invoker;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.util.ReflectionUtils;
import org.springframework.web.method.HandlerMethod;

class ServiceHandlerMethod extends HandlerMethod {

  private static final Method EXECUTE =
      ReflectionUtils.findMethod(Service.class, "execute", Map.class);

  public ServiceHandlerMethod(Service service) {
    super(service, EXECUTE);
  }

  @Override
  public final HandlerMethod createWithResolvedBean() {
    // The bean is already an instance, not a bean name, so there is nothing to resolve.
    return this;
  }

  @Override
  public Service getBean() {
    return (Service) super.getBean();
  }

  public String getName() {
    return getBean().toString();
  }

  @Override
  public String toString() {
    return "Handler[" + getBean().toString() + "]";
  }
}
