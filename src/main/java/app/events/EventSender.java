package app.events;

import androidx.annotation.Nullable;

/**
 * Sends events. A null callback is allowed in sendWithCallback.
 */
public interface EventSender {
  /**
   * Send an event without a {@link FailureCallback}.
   */
  void send(Event event);

  /**
   * Send an event with a {@link FailureCallback}.
   */
  void sendWithCallback(Event event, @Nullable FailureCallback callback);
}
