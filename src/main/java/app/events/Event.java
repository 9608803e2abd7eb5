package app.events;

import androidx.annotation.Nullable;

/**
 * These factories always leave code null and pass payload and priority on to EventImpl, which
 * rejects a null payload.
 */
public abstract class Event {

  /**
   * Creates an {@link Event} with the given payload and {@link Priority#DEFAULT} priority.
   */
  public static Event ofPayload(Object data) {
    return new EventImpl(null, data, Priority.DEFAULT, null);
  }

  /**
   * Creates an {@link Event} with the given payload, product data and {@link Priority#DEFAULT}
   * priority.
   */
  public static Event ofPayloadAndProductData(Object data, ProductData productData) {
    return new EventImpl(null, data, Priority.DEFAULT, productData);
  }

  /**
   * Creates an {@link Event} with the given payload and {@link Priority#HIGHEST} priority.
   */
  public static Event ofPayloadHighestPriority(Object data) {
    return new EventImpl(null, data, Priority.HIGHEST, null);
  }

  /**
   * An optional integer to describe this {@link Event}.
   */
  @Nullable
  public abstract Integer getCode();

  /**
   * Never null, because EventImpl rejects a null payload when it is built.
   */
  public abstract Object getPayload();

  /**
   * The priority of this {@link Event}.
   *
   * @see Priority
   */
  public abstract Priority getPriority();

  /**
   * Optional {@link ProductData}.
   */
  @Nullable
  public abstract ProductData getProductData();
}
