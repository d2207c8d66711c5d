/*
 * Ordinals run 0 to 2, while value holds -1, 0 or 1.
 */
package app.discovery;

public enum VideoQuality {
  UNKNOWN(-1), SD(0), HD(1);
  public final int value;

  VideoQuality(int value) {
    this.value = value;
  }
}
