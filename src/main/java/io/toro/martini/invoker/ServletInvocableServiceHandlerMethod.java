/*
 * Invokes a Service through Spring MVC's normal argument-resolution pipeline. Spring resolves one
 * argument for each ServiceMethodParameter built from the service's declared parameters. doInvoke
 * then gathers those arguments into a map keyed by name and calls execute, in place of a
 * reflective method call.
 */
package io.toro.martini.invoker;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod;

final class ServletInvocableServiceHandlerMethod extends ServletInvocableHandlerMethod {

  private final MethodParameter[] methodParameters;
  private final ServiceMethodParameter returnType;

  ServletInvocableServiceHandlerMethod(ServiceHandlerMethod handlerMethod) {
    super(handlerMethod);
    this.methodParameters = initMethodParameters(handlerMethod.getBean());
    this.returnType = new ServiceMethodParameter(handlerMethod.getBean().returnType());
  }

  @Override
  public Service getBean() {
    return (Service) super.getBean();
  }

  @Override
  public MethodParameter[] getMethodParameters() {
    return methodParameters;
  }

  @Override
  public MethodParameter getReturnType() {
    return returnType;
  }

  @Override
  protected Object doInvoke(Object... args) throws Exception {
    Map<String, Object> context = new LinkedHashMap<>();
    for (MethodParameter parameter : methodParameters) {
      if (parameter.getParameterIndex() >= 0) {
        // For example, parameters id at index 0 and q at index 1 with args [7, x] give {id=7,
        // q=x}; a parameter with a negative index is skipped.
        context.put(parameter.getParameterName(), args[parameter.getParameterIndex()]);
      }
    }

    Service bean = getBean();
    try {
      return bean.execute(context);
    } finally {
      // Closes the service after each call, even when execute throws.
      if (bean instanceof AutoCloseable) {
        ((AutoCloseable) bean).close();
      }
    }
  }

  private MethodParameter[] initMethodParameters(Service service) {
    return service.parameters().stream()
        .map(ServiceMethodParameter::new)
        .toArray(MethodParameter[]::new);
  }
}
