package app.events;

/**
 * Trasforma un valore di tipo T in uno di tipo U (per esempio un payload in byte).
 */
public interface Transformer<T, U> {
    /**
     * This is the only abstract method, so a lambda can implement it.
     */
    U apply(T input);
}
