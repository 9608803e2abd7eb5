/*
 * Concrete Event holding an optional code, a required payload and priority, and optional
 * ProductData. The constructor rejects a null payload or priority with NullPointerException, so
 * equals and hashCode use them without null checks, while code and productData are null-guarded.
 * equals accepts any Event and reads it through its getters, so it can match another Event
 * subclass that has the same four values.
 */
package app.events;

import androidx.annotation.Nullable;

final class EventImpl extends Event {

  private final Integer code;
  private final Object payload;
  private final Priority priority;
  private final ProductData productData;

  EventImpl(
      @Nullable Integer code,
      Object payload,
      Priority priority,
      @Nullable ProductData productData) {
    this.code = code;
    // Both checks run in the constructor, so an EventImpl with a null payload or priority can
    // never exist.
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
    this.productData = productData;
  }

  @Override
  @Nullable
  public Integer getCode() {
    return code;
  }

  @Override
  public Object getPayload() {
    return payload;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  @Nullable
  public ProductData getProductData() {
    return productData;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Event) {
      Event that = (Event) o;
      return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
          && (this.payload.equals(that.getPayload()))
          && (this.priority.equals(that.getPriority()))
          && ((this.productData == null)
              ? (that.getProductData() == null)
              : this.productData.equals(that.getProductData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in declaration order, by multiplying by 1000003 and then xoring its
    // hash, with a null field contributing 0. For example, with code null the first step gives
    // 1000003 ^ 0 = 1000003 before the payload hash is mixed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (code == null) ? 0 : code.hashCode();
    h$ *= 1000003;
    h$ ^= payload.hashCode();
    h$ *= 1000003;
    h$ ^= priority.hashCode();
    h$ *= 1000003;
    h$ ^= (productData == null) ? 0 : productData.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "Event{"
        + "code=" + code
        + ", "
        + "payload=" + payload
        + ", "
        + "priority=" + priority
        + ", "
        + "productData=" + productData
        + "}";
  }
}
