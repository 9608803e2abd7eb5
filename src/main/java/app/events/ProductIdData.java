/*
 * ProductData implementation created by ProductData.of, holding a nullable product id. Equality
 * and hashing depend on that id alone, and two null ids count as equal.
 */
package app.events;

import androidx.annotation.Nullable;

final class ProductIdData extends ProductData {

  private final Integer productId;

  ProductIdData(@Nullable Integer productId) {
    this.productId = productId;
  }

  @Override
  @Nullable
  public Integer getProductId() {
    return productId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ProductData) {
      ProductData that = (ProductData) o;
      return (this.productId == null)
          ? (that.getProductId() == null)
          : this.productId.equals(that.getProductId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null id contributes 0, giving a hash of 1000003. An id of 5 gives 1000003 ^ 5 = 1000006.
    h$ ^= (productId == null) ? 0 : productId.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "ProductData{" + "productId=" + productId + "}";
  }
}
