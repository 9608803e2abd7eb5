/*
 * Notified with an Exception through its single onFailure method.
 */
package app.events;

public interface FailureCallback {

  void onFailure(Exception e);
}
