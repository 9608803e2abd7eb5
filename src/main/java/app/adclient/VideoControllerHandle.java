package app.adclient;

/**
 * Riferimento al controller video di un annuncio (nessun membro usato).
 */
public class VideoControllerHandle {
}
