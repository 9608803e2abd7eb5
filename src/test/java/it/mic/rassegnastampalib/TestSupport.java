package it.mic.rassegnastampalib;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import dataserver.DataServer;
import it.mic.rassegnastampalib.main.MainActivity;

/** What the tests and the start share: the data server stand-in and waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the data server stand-in on the port of the app's own data address. */
    public static DataServer startServer() {
        String dati = RuntimeEnvironment.getApplication().getString(R.string.custom_path_http_dati);
        return DataServer.start(Uri.parse(dati).getPort());
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15 s cap, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles first, so work that background threads posted to the main looper runs before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condizione non raggiunta entro 15 s");
            }
            try {
                // Real threads need wall-clock time, and the 20 ms pause keeps the loop from
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity and waits until the first newspaper's headlines are in view. */
    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerview_listatitoli);
            // The list or its adapter may still be null. The wait ends at the first headline.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return activity;
    }
}
