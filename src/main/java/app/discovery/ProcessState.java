/*
 * Two process states, each carrying a lowercase text label.
 */
package app.discovery;

public enum ProcessState {

  FOREGROUND("foreground"),
  BACKGROUND("background");
  public final String label;

  ProcessState(String label) {
    this.label = label;
  }
}
