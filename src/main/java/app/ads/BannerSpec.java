package app.ads;

/**
 * Caratteristiche di un banner richiesto (nessun membro usato).
 */
public class BannerSpec {
}
