/*
 * Returns an Object for an untyped key and a given ValueSource.
 */
package app.callbacks;

import app.values.ValueSource;

public interface ValueProvider {
  Object getValue(Object key, ValueSource valueSource);
}
