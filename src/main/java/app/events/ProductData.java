/*
 * Abstract holder of an optional product id; of builds the ProductIdData implementation.
 */
package app.events;

import androidx.annotation.Nullable;

public abstract class ProductData {

  public static ProductData of(@Nullable Integer productId) {
    return new ProductIdData(productId);
  }

  @Nullable
  public abstract Integer getProductId();
}
