package io.toro.martini.invoker;

/**
 * One declared parameter, or the result, of a Service.
 */
public record Parameter(int index, String name, Class<?> type) {
}
