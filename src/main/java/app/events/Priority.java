package app.events;

/**
 * Priorità di invio di un Event.
 */
public enum Priority {
    /**
     * ordinal() gives DEFAULT 0 and HIGHEST 1; reordering changes both.
     */
    DEFAULT,
    HIGHEST
}
