/*
 * Mutable holder for one boxed Long, which is null until assigned.
 */
package app.discovery;

public final class Timestamp {
  public Long value;
}
