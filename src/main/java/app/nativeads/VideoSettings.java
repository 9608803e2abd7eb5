package app.nativeads;

/**
 * Opzioni video degli annunci (nessun membro usato).
 */
public class VideoSettings {
}
