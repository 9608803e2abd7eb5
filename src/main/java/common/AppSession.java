package common;

import android.content.Context;

import app.headlines.Article;
import app.headlines.ConflictListManager;

/**
 * Stato di processo della sessione (testate caricate e selezionate, articolo corrente): clear()
 * lo azzera all'uscita, così un nuovo avvio nello stesso processo riparte da zero.
 */
public class AppSession {

    /**
     * Il context non serve: lo stato della sessione è tutto in campi statici.
     */
    public AppSession(Context context) {
    }

    public void clear() {
        // All three fields change under the class lock, so code that takes the same lock sees them
        // cleared together.
        synchronized (ConflictListManager.class) {
            ConflictListManager.selectedEntries.clear();
            if (ConflictListManager.allEntries != null) {
                ConflictListManager.allEntries.clear();
            }
            // With loaded false, the next NewspaperListLoader reads the list again.
            ConflictListManager.loaded = false;
        }
        Article.instance = null;
    }
}
