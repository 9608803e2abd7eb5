package app.adformats;

/**
 * Opzioni degli annunci nativi (nessun membro usato).
 */
public class NativeAdSettings {
}
