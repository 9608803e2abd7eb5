package app.values;

/**
 * Sorgente da cui ValueProvider legge i valori (nessun membro usato).
 */
public interface ValueSource {
}
