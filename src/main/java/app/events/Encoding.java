/*
 * Value type wrapping a non-null name, built through of and compared by name alone. Two Encodings
 * with equal names are therefore equal and hash alike.
 */
package app.events;

public final class Encoding {
  private final String name;

  private Encoding(String name) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }
    this.name = name;
  }

  public static Encoding of(String name) {
    return new Encoding(name);
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    Encoding rhs = (Encoding) o;
    return name.equals(rhs.name);
  }

  @Override
  public int hashCode() {
    int result = 1;
    // With one field the hash is 1 * 1000003 = 1000003, xored with name.hashCode(), the same
    // multiply-and-xor scheme the event classes use.
    result = (result * 1000003) ^ name.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "Encoding{" + "name=\"" + name + "\"" + "}";
  }
}
