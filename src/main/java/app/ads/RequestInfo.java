package app.ads;

/**
 * Dati della richiesta di un annuncio caricato (nessun membro usato).
 */
public class RequestInfo {
}
