package app.ads;

/**
 * Controllo della riproduzione video di un annuncio nativo (nessun membro usato).
 */
public class VideoPlayback {
}
