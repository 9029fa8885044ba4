/*
 * Gives the mapping one no-op invoke method to register against.
 */
package io.toro.martini.invoker;

final class ServiceHandler {

  public void invoke() {
  }
}
