package app.events;

/**
 * Holds a shared default instance.
 */
public interface Placeholder {
  /**
   * Shared instance with no behavior, since the interface declares no methods.
   */
  Placeholder DEFAULT = new Placeholder(){};
}
