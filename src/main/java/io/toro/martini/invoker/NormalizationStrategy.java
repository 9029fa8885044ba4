/*
 * Maps service names to permission lookup keys; None returns each name unchanged.
 */
package io.toro.martini.invoker;

@FunctionalInterface
interface NormalizationStrategy {

  String normalize(String name);

  enum None implements NormalizationStrategy {

    INSTANCE;

    @Override
    public String normalize(String name) {
      return name;
    }
  }
}
