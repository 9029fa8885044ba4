/*
 * Adapts a service's Parameter (index, name, type) to Spring's MethodParameter so that standard
 * argument and return-value resolvers can handle service inputs and outputs. The superclass needs
 * a real method, so it points at the static placeholder. Each override answers from the Parameter
 * instead, and every method and parameter annotation lookup reports nothing.
 */
package io.toro.martini.invoker;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Objects;

import org.springframework.core.MethodParameter;
import org.springframework.util.ReflectionUtils;

final class ServiceMethodParameter extends MethodParameter {

  /**
   * placeholder takes one String, so index 0 passed to the superclass refers to an existing
   * parameter.
   */
  static final Method PLACEHOLDER = ReflectionUtils.findMethod(
      ServiceMethodParameter.class, "placeholder", String.class);
  private final Parameter parameter;

  ServiceMethodParameter(Parameter parameter) {
    super(PLACEHOLDER, 0);
    this.parameter = Objects.requireNonNull(parameter, "null parameter");
  }

  static void placeholder(String message) {
    // Exists only to be referenced; reaching it means something invoked the placeholder instead of
    // the service.
    throw new AssertionError("This method is not supposed to be called, but got '" + message + "'");
  }

  @Override
  public int getParameterIndex() {
    return parameter.index();
  }

  @Override
  public String getParameterName() {
    return parameter.name();
  }

  @Override
  public Class<?> getParameterType() {
    return parameter.type();
  }

  @Override
  public Type getGenericParameterType() {
    // No generic information is kept, so a List<String> parameter reports just List.
    return parameter.type();
  }

  @Override
  public Method getMethod() {
    return PLACEHOLDER;
  }

  @Override
  public Constructor<?> getConstructor() {
    // Null tells Spring the parameter belongs to a method, not a constructor.
    return null;
  }

  @Override
  public <A extends Annotation> A getMethodAnnotation(Class<A> annotationType) {
    return null;
  }

  @Override
  public Annotation[] getMethodAnnotations() {
    return new Annotation[0];
  }

  @Override
  public <A extends Annotation> A getParameterAnnotation(Class<A> annotationType) {
    return null;
  }

  @Override
  public Annotation[] getParameterAnnotations() {
    return new Annotation[0];
  }

  @Override
  public Class<?> getDeclaringClass() {
    // Resolvers that inspect the declaring class see the Service type.
    return Service.class;
  }

  @Override
  public String toString() {
    return "param[" + parameter + "]";
  }

  /**
   * Equality uses index, name and type. Spring caches resolver state, such as the request parameter
   * name, per MethodParameter, so parameters that differ only in name must not be equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof ServiceMethodParameter)) {
      return false;
    }

    ServiceMethodParameter that = (ServiceMethodParameter) other;
    return this.parameter.index() == that.parameter.index() &&
           this.parameter.name().equals(that.parameter.name()) &&
           this.parameter.type() == that.parameter.type();
  }
}
