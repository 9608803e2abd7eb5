/*
 * Keeps two preferences: a counter of showIfDue calls and a flag set once the user answers.
 * Together they decide when the vote dialog appears. Vote and No thanks set the flag, so the
 * dialog does not come back. Later and cancelling reset the counter, so three more calls are
 * needed. openRatingPage tries the store app, then the web page, then shows a toast.
 */
package rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import it.mic.rassegnastampalib.R;

/**
 * Apre la pagina dell'app sullo store e, ogni tanto, chiede all'utente di votarla.
 */
public final class RatingHelper {
    private static final String PREF_CONTATORE = "rating_contatore";
    private static final String PREF_RISPOSTO = "rating_risposto";
    /**
     * With 3, the first and second calls only count and the third shows the dialog.
     */
    private static final int AVVII_PRIMA_DELLA_RICHIESTA = 3;

    private RatingHelper() {
    }

    /**
     * Apre la pagina dell'app nello store; senza un'app dello store usa la pagina web di Google
     * Play.
     */
    public static void openRatingPage(Activity activity) {
        String packageName = activity.getPackageName();
        // A device with no store app throws ActivityNotFoundException and falls back to the web
        // URL. If nothing handles that either, a toast is shown.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, R.string.rating_store_assente, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Conta le chiamate; alla terza, se l'utente non ha ancora risposto, chiede di votare l'app.
     * "Più tardi" (o la chiusura del dialogo) fa ripartire il conteggio.
     */
    public static void showIfDue(final Activity activity) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // An answered user or a finishing activity returns before the counter is touched, so
        // closing screens do not advance it.
        if (preferences.getBoolean(PREF_RISPOSTO, false) || activity.isFinishing()) {
            return;
        }
        // Once the count reaches 3, every later call shows the dialog again until a button or a
        // cancel sets the flag or resets the count. For example, a stored 3 becomes 4 and the
        // dialog shows once more.
        int contatore = preferences.getInt(PREF_CONTATORE, 0) + 1;
        preferences.edit().putInt(PREF_CONTATORE, contatore).apply();
        if (contatore < AVVII_PRIMA_DELLA_RICHIESTA) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rating_titolo)
                .setMessage(activity.getString(R.string.rating_messaggio,
                        activity.getString(R.string.custom_nome_app)))
                .setPositiveButton(R.string.rating_vota, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before opening the store, so the prompt is not
                        // repeated even when no store or browser opens.
                        preferences.edit().putBoolean(PREF_RISPOSTO, true).apply();
                        openRatingPage(activity);
                    }
                })
                .setNeutralButton(R.string.rating_piu_tardi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting to zero means three more showIfDue calls before the next
                        // prompt.
                        preferences.edit().putInt(PREF_CONTATORE, 0).apply();
                    }
                })
                .setNegativeButton(R.string.rating_no_grazie, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(PREF_RISPOSTO, true).apply();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog counts as Later and restarts the count from zero.
                        preferences.edit().putInt(PREF_CONTATORE, 0).apply();
                    }
                })
                .show();
    }
}
