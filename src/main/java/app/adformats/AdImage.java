package app.adformats;

/**
 * Immagine di un annuncio nativo (nessun membro usato).
 */
public class AdImage {
}
