/*
 * Background task that fills ConflictListManager. It loads the stored list, then, when online,
 * downloads the list and parses it only if no Last-Modified value is saved under
 * data_testate_online or the new one differs. The parsed map, or null, goes to mergeEntries; a
 * non-null map is also saved to storage with its Last-Modified. parse builds one ConflictEntry per
 * JSON object by setting public fields through setField, and onPostExecute calls back the selector
 * while it still has its view.
 */
package app.article.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.connectivity.ConnectivityChecker;
import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import app.http.HttpStreamLoader;

/**
 * Carica la lista delle testate: quella salvata e, se la copia online e' cambiata
 * (preferenza "data_testate_online"), quella scaricata da {@link ConflictListManager#listUrl}.
 * Al termine passa il controllo a {@link HeadlineSelector}.
 */
public class NewspaperListLoader extends AsyncTask<Void, Void, Void> {
    private static final String PREF_DATA = "data_testate_online";

    private final HeadlineSelector selector;
    private final Context context;

    public NewspaperListLoader(HeadlineSelector selector) {
        this.selector = selector;
        // Keeps the application context so the task does not hold the activity; requireContext
        // throws if the selector is not attached, so the task must be created while it is.
        this.context = selector.requireContext().getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A list loaded meanwhile is not loaded again, and the merge and save steps are skipped as
        // well.
        if (ConflictListManager.loaded) {
            return null;
        }
        ConflictListManager.loadFromStorage(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LinkedHashMap fresh = null;
        long lastModified = 0;
        if (!isCancelled() && ConnectivityChecker.isConnected(context)) {
            HttpStreamLoader loader = null;
            try {
                URL base = new URL(ConflictListManager.listUrl);
                loader = new HttpStreamLoader(base, 10000, 15000);
                InputStream stream = loader.openStream();
                lastModified = loader.getLastModified();
                long stored = prefs.getLong(PREF_DATA, 0);
                // A saved 0 always leads to a parse, and a saved value equal to the new one skips
                // it and leaves fresh null. A server without Last-Modified gives 0, which is then
                // saved, so stored stays 0 and the list is parsed on every run.
                if (stored == 0 || stored != lastModified) {
                    fresh = parse(readText(stream), base);
                }
            } catch (Exception e) {
                Log.e("NewspaperListLoader", "Lista testate non scaricata: " + e);
                fresh = null;
            } finally {
                // Runs on every path, so the connection is closed even after an exception.
                if (loader != null) {
                    loader.disconnect();
                }
            }
        }
        ConflictListManager.mergeEntries(fresh);
        // The date is saved only after a successful parse, so a failed download is tried again on
        // the next run.
        if (fresh != null) {
            ConflictListManager.saveToStorage(context);
            prefs.edit().putLong(PREF_DATA, lastModified).apply();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Pages are built only into a live view; a cancelled task or a detached selector does
        // nothing.
        if (!isCancelled() && selector.isAdded() && selector.getView() != null) {
            selector.onNewspapersLoaded();
        }
    }

    /**
     * Legge la lista testate (array JSON): ogni chiave che e' il nome di un campo pubblico
     * String, boolean o int di ConflictEntry lo imposta; feedUrl e' risolto rispetto a base.
     */
    static LinkedHashMap parse(String json, URL base) throws JSONException, MalformedURLException {
        LinkedHashMap entries = new LinkedHashMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ConflictEntry entry = new ConflictEntry();
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                setField(entry, object, names.next());
            }
            // A relative feedUrl such as feeds/a.xml is resolved against the list's own URL; an
            // absolute one stays as it is.
            if (!entry.feedUrl.isEmpty()) {
                entry.feedUrl = new URL(base, entry.feedUrl).toString();
            }
            // Without options, an entry with key abc gets titoli_abc.dat.
            if (entry.feedOptions.isEmpty()) {
                entry.feedOptions = "titoli_" + entry.key + ".dat";
            }
            // A repeated key replaces the earlier entry but keeps that entry's original position
            // in the LinkedHashMap.
            entries.put(entry.key, entry);
        }
        return entries;
    }

    private static void setField(ConflictEntry entry, JSONObject object, String name) throws JSONException {
        Field field;
        try {
            // getField sees only public fields, inherited ones included.
            field = ConflictEntry.class.getField(name);
        } catch (NoSuchFieldException e) {
            return; // chiave sconosciuta
        }
        int modifiers = field.getModifiers();
        // Static and final fields and JSON nulls are left with their default values.
        if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || object.isNull(name)) {
            return;
        }
        try {
            // Fields of other types are skipped. org.json coerces values where it can, for example
            // "3" for an int field, and otherwise throws JSONException, which aborts the whole
            // parse.
            Class type = field.getType();
            if (type == String.class) {
                field.set(entry, object.getString(name));
            } else if (type == boolean.class) {
                field.setBoolean(entry, object.getBoolean(name));
            } else if (type == int.class) {
                field.setInt(entry, object.getInt(name));
            }
        } catch (IllegalAccessException e) {
            Log.e("NewspaperListLoader", "Campo non impostabile: " + name);
        }
    }

    /**
     * A null stream counts as no response. Otherwise the body is read to its end, closed and
     * decoded as UTF-8, all in memory.
     */
    private static String readText(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException("Nessuna risposta");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        stream.close();
        return out.toString("UTF-8");
    }
}
