package app.ads;

/**
 * Errore di caricamento di un annuncio (nessun membro usato).
 */
public class AdLoadError {
}
