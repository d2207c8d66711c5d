/*
 * Names the two states a request can be in: pending or accepted.
 */
package app.discovery;

public enum RequestState {
  PENDING("pending"), ACCEPTED("accepted");

  RequestState(String value) {}
}
