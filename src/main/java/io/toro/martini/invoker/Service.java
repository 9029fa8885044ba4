/*
 * Declares what the invoker runs: an ordered parameter list, a description of the result, and an
 * execute method that receives its arguments by name.
 */
package io.toro.martini.invoker;

import java.util.List;
import java.util.Map;

/**
 * What a caller implements to offer a service. Its toString() is its name, which is also the key
 * of its access-control list.
 */
public interface Service {

  /**
   * The declared parameters in order; each one's index is its position in this list.
   */
  List<Parameter> parameters();

  Parameter returnType();

  /**
   * Runs the service with the resolved arguments, keyed by parameter name.
   */
  Object execute(Map<String, Object> context) throws Exception;
}
