/*
 * Downloads an image off the main thread, decodes it, and puts it in an ImageView only if the
 * view's tag still equals the requested URL. onPreExecute registers the task in a shared static
 * set. onPostExecute or onCancelled removes it, so cancelAll reaches every task still registered.
 * The view is held weakly, so a pending download does not keep a closed screen's view alive.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.http.HttpStreamLoader;

/**
 * Scarica e decodifica un'immagine in background e la mostra nella ImageView solo se il tag
 * della vista contiene ancora lo stesso URL (le righe della lista vengono riciclate).
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Shared by all tasks and guarded by synchronizing on the set itself, because the callbacks
     * and any caller of cancelAll touch it.
     */
    private static final Set<ImageLoadTask> runningTasks = new HashSet<ImageLoadTask>();

    private final WeakReference<ImageView> imageViewRef;
    private String url;

    public ImageLoadTask(ImageView imageView) {
        this.imageViewRef = new WeakReference<ImageView>(imageView);
    }

    /**
     * Annulla i caricamenti ancora in corso.
     */
    public static void cancelAll() {
        List<ImageLoadTask> tasks;
        synchronized (runningTasks) {
            // The set is copied and emptied under the lock, and the copy is cancelled outside it.
            // This keeps the set from changing while it is iterated, since each task removes
            // itself when it finishes or is cancelled.
            tasks = new ArrayList<ImageLoadTask>(runningTasks);
            runningTasks.clear();
        }
        for (ImageLoadTask task : tasks) {
            task.cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        synchronized (runningTasks) {
            runningTasks.add(this);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // The URL is kept in a field so onPostExecute can compare it with the view's tag. A
        // missing or empty URL, or an already cancelled task, yields null, which onPostExecute
        // ignores.
        url = params.length > 0 ? params[0] : null;
        if (url == null || url.isEmpty() || isCancelled()) {
            return null;
        }
        HttpStreamLoader loader = null;
        try {
            loader = new HttpStreamLoader(new URL(url), 10000, 15000);
            // The stream is closed before the outer finally disconnects the loader. An IOException
            // only logs and returns null, so a failed image leaves the view as it was.
            InputStream input = loader.openStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            Log.d("ImageLoadTask", "immagine non caricata: " + url + " - " + e.getMessage());
            return null;
        } finally {
            if (loader != null) {
                loader.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        removeFromRunning();
        ImageView imageView = imageViewRef.get();
        // Recycled rows may now carry another URL in their tag. The bitmap is set only when the
        // view still exists and its tag equals the URL this task downloaded.
        if (bitmap != null && imageView != null && url != null && url.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        removeFromRunning();
    }

    private void removeFromRunning() {
        synchronized (runningTasks) {
            runningTasks.remove(this);
        }
    }
}
