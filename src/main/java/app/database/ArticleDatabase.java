package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import app.headlines.Article;

/**
 * Archivio SQLite degli articoli aperti dall'utente (guid, ora, selezionato, segnalato): serve a
 * segnare come già visti i titoli ricaricati dai feed.
 */
public class ArticleDatabase {
    private static final String DB_NAME = "articoli.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "articoli";
    /**
     * Matches the per-headline keys <key>_millisecondi that cleanCache removes.
     */
    private static final String CACHE_KEY_SUFFIX = "_millisecondi";

    private final Context context;
    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    /**
     * Crea e aggiorna lo schema della tabella degli articoli.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "guid TEXT PRIMARY KEY, "
                    + "timestamp INTEGER NOT NULL, "
                    + "selected INTEGER NOT NULL DEFAULT 0, "
                    + "flagged INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every stored row, so the read history starts empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public ArticleDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        // getApplicationContext() can return null for some contexts; the given context is then
        // used.
        this.context = appContext != null ? appContext : context;
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * Apre il database; se è già aperto non fa nulla.
     */
    public synchronized void open() {
        // This also reopens after close(), which leaves database null.
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    public synchronized void close() {
        helper.close();
        database = null;
    }

    /**
     * Registra l'articolo aperto: ora corrente, selezionato, non segnalato.
     */
    public synchronized void store(String guid) {
        if (guid == null) {
            return;
        }
        open();
        // Opening an article again resets selected to 1 and flagged to 0 and renews the time.
        database.execSQL("INSERT OR REPLACE INTO " + TABLE
                        + " (guid, timestamp, selected, flagged) VALUES (?, ?, 1, 0)",
                new Object[]{guid, System.currentTimeMillis()});
    }

    /**
     * Restituisce l'articolo registrato con quel guid (solo ora, selezionato e segnalato), o null.
     */
    public synchronized Article findArticle(String guid) {
        if (guid == null) {
            return null;
        }
        open();
        Cursor cursor = database.rawQuery("SELECT timestamp, selected, flagged FROM " + TABLE
                + " WHERE guid = ?", new String[]{guid});
        try {
            // An unknown guid yields null, not an empty Article.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Article article = new Article();
            article.setTimestamp(cursor.getLong(0));
            // Flags are stored as integers: 0 is false, anything else is true.
            article.setSelected(cursor.getInt(1) != 0);
            article.setFlagged(cursor.getInt(2) != 0);
            return article;
        } finally {
            cursor.close();
        }
    }

    /**
     * Svuota la tabella degli articoli (apre il database se serve).
     */
    public synchronized void cleanArticles() {
        open();
        database.delete(TABLE, null, null);
    }

    /**
     * Svuota lo stato di aggiornamento della cache dei titoli: toglie dalle SharedPreferences di
     * default ogni chiave {@code <key>_millisecondi} (ora dell'ultimo scaricamento di ogni
     * testata), così al prossimo avvio i feed vengono scaricati di nuovo invece di leggere i
     * titoli salvati.
     */
    public void cleanCache() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Matching keys are gathered first and then removed in one editor; apply() writes
        // asynchronously.
        List<String> keys = new ArrayList<String>();
        for (String key : preferences.getAll().keySet()) {
            if (key.endsWith(CACHE_KEY_SUFFIX)) {
                keys.add(key);
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
        Log.d("ArticleDatabase", "cache titoli svuotata: " + keys.size() + " testate");
    }
}
