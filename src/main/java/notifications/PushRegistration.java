package notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import app.http.HttpStreamLoader;
import it.mic.rassegnastampalib.R;

/**
 * Registra o cancella il dispositivo sul server delle notifiche per la squadra dell'app.
 */
public final class PushRegistration {
    private static final String PREF_TOKEN = "push_token";

    private PushRegistration() {
    }

    /**
     * Invia in background {@code azione=registra} (enable) o {@code azione=cancella} con la
     * squadra e il token del dispositivo; gli errori vanno a Crashlytics.
     */
    public static void register(Context context, final boolean enable) {
        // The background thread keeps only the application context, not the calling Activity. The
        // given context is the fallback when there is no application context.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Resources and the token are read on the calling thread, before the request thread
        // starts.
        final String pushUrl = appContext.getString(R.string.custom_url_push);
        final String squadra = appContext.getString(R.string.custom_id_squadra);
        final String token = getToken(appContext);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpStreamLoader loader = null;
                try {
                    // The parameters join with "&" when the base URL already has a query. For
                    // example, a base ending in "?a=1" becomes
                    // "?a=1&azione=registra&squadra=…&token=…".
                    String address = pushUrl + (pushUrl.contains("?") ? "&" : "?")
                            + "azione=" + (enable ? "registra" : "cancella")
                            + "&squadra=" + URLEncoder.encode(squadra, "UTF-8")
                            + "&token=" + URLEncoder.encode(token, "UTF-8");
                    loader = new HttpStreamLoader(new URL(address), 10000, 15000);
                    InputStream input = loader.openStream();
                    try {
                        byte[] buffer = new byte[1024];
                        while (input.read(buffer) != -1) {
                            // la risposta non serve: si legge solo per chiudere la richiesta
                        }
                    } finally {
                        input.close();
                    }
                    Log.d("PushRegistration", (enable ? "registrato" : "cancellato") + " sul server push");
                } catch (Exception e) {
                    // Any failure (encoding, URL, connection, read) is only recorded. Nothing is
                    // retried and the caller is not told.
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    if (loader != null) {
                        loader.disconnect();
                    }
                }
            }
        }, "PushRegistration");
        // A daemon thread does not keep the process alive, so the request may be cut short if the
        // process ends.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Il token salvato in "push_token"; se manca (nessun SDK push qui ne fornisce uno) ne crea
     * uno casuale e lo salva, così il server riconosce sempre il dispositivo con lo stesso token.
     */
    private static synchronized String getToken(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String token = preferences.getString(PREF_TOKEN, null);
        if (token == null || token.isEmpty()) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_TOKEN, token).apply();
        }
        return token;
    }
}
