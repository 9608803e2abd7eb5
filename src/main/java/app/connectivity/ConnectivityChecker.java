package app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Dice se il dispositivo ha una connessione di rete funzionante.
 */
public final class ConnectivityChecker {

    /**
     * Only static methods; no instances.
     */
    private ConnectivityChecker() {
    }

    /**
     * True se c'è una rete attiva e connessa; false senza rete o con un context null.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Connected means a link is up, not that a server answers, so callers still handle
        // download errors.
        return info != null && info.isConnected();
    }
}
