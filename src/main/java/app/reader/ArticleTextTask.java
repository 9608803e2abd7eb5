/*
 * Downloads an article page in the background with Jsoup and extracts readable text using a
 * semicolon-separated list of selectors. On completion it hands the text to the fragment for
 * speaking. In cssMode each entry is a Jsoup CSS query; otherwise each entry is a dotted
 * type.name.index.value rule. Any failure, including a timeout, yields an empty string, which is
 * still passed to speakSelection.
 */
package app.reader;

import android.os.AsyncTask;
import android.util.Log;

import app.article.ui.ArticleFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.connectivity.ConnectivityChecker;

import java.net.SocketTimeoutException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleTextTask extends AsyncTask<String, Void, String> {
    private final ArticleFragment fragment;
    private final String selectors;
    private final boolean cssMode;

    public ArticleTextTask(ArticleFragment f, String selectors, boolean cssMode) {
        super();
        this.fragment = f;
        this.selectors = selectors;
        this.cssMode = cssMode;
    }

    /**
     * Only urls[0] is used. It is read before the try, so an empty array throws out of
     * doInBackground.
     */
    protected String scrape(String... urls) {
        // get the first URL
        String link = urls[0];

        Document doc;
        Elements elements;
        StringBuilder campiTesto = new StringBuilder();
        try {
            // Uses a 10-second timeout. A timeout lands in the SocketTimeoutException branch and
            // is not reported to Crashlytics.
            doc = Jsoup.connect(link).userAgent("Mozilla").timeout(10000).get();
            //  rimuovo le immagini
            doc.select("img").remove();
            //  rimuovo gli script
            doc.select("script").remove();

            if (!this.cssMode) {
                // split takes a regex, and trailing empty entries from a final semicolon are
                // dropped.
                String campi[] = selectors.split("\\;");
                for (String campo : campi) {
                    // For example, 'cla.article-body.*.x' gives type cla, name article-body, index
                    // * and value x. Every dot splits, so names and values cannot contain dots,
                    // and parts beyond the fourth are ignored.
                    String parts[] = campo.split("\\.");
                    // break, not continue: the first entry with fewer than four parts stops
                    // processing of all later entries.
                    if (parts.length < 4) {
                        break;
                    }
                    String type = parts[0];
                    String name = parts[1];
                    String index = parts[2];
                    String value = parts[3];

                    Log.d("TEST","type: "+type+" name: "+name+" index: "+index+" value: "+value);
                    elements = null;
                    // Unknown types are skipped. Only att reads the value, but all four parts
                    // are still required.
                    if (type.equals("ele")) {
                        elements = doc.getElementsByTag(name);
                    } else if (type.equals("cla")) {
                        elements = doc.getElementsByClass(name);
                    } else if (type.equals("att")) {
                        elements = doc.getElementsByAttributeValueContaining(name, value);
                    } else {
                        continue;
                    }
                    if (elements != null && elements.size() > 0) {
                        // '*' takes every element with text, appended back to back with no
                        // separator. Any other index is parsed as a position. A non-number or
                        // out-of-range position throws, and the catch below discards all text
                        // gathered so far.
                        if (index.equals("*")) {
                            for (int k = 0; k < elements.size(); k++) {
                                if (elements.get(k).hasText()) {
                                    //  posso prendere del testo dall'elemento...
                                    campiTesto.append(elements.get(k).text().trim());
                                }
                            }
                        } else {
                            int position = Integer.parseInt(index);
                            Element elem = elements.get(position);
                            if (elem.hasText())
                                campiTesto.append(elem.text().trim());
                        }
                    }
                    // Checked against the whole builder after every rule once it is non-empty:
                    // text ending in '.' gets a space, anything else gets '. '.
                    if (campiTesto.length() > 0) {
                        if (!campiTesto.toString().endsWith("."))
                            campiTesto.append(". ");
                        else
                            campiTesto.append(" ");
                    }
                }
            }
            else {
                String campi[] = selectors.split("\\;");
                for (String campo : campi) {
                    Log.d("TEST","select: "+campo);
                    // Each entry is a full CSS query, and every matching element with non-blank
                    // text becomes its own sentence.
                    elements = doc.select(campo);
                    if (elements != null && elements.size() > 0) {
                        for (Element e : elements) {
                            if (e.hasText()) {
                                String val = e.text().trim();
                                if (!val.isEmpty()) {
                                    // Text ending in ., ! or ? only gets a space; otherwise '. '
                                    // is added, so 'Headline' becomes 'Headline. '.
                                    if (val.endsWith(".") || val.endsWith("!") || val.endsWith("?"))
                                        campiTesto.append(val).append(" ");
                                    else
                                        campiTesto.append(val).append(". ");
                                }
                            }
                        }
                    }
                }
            }

        } catch (SocketTimeoutException ste) {
            // Partial text is discarded, so a timeout yields an empty string.
            campiTesto = new StringBuilder();
            Log.w("AudioTestoAsyncTask", "doInBackground(): SocketTimeoutException");
        } catch (Exception exc) {
            campiTesto = new StringBuilder();
            // Reported only when fragment is non-null and ConnectivityChecker.isConnected returns
            // true for its context.
            if (this.fragment!=null && ConnectivityChecker.isConnected(this.fragment.getContext())) {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        }
        return campiTesto.toString();
    }

    /**
     * Called from onPostExecute on the UI thread. Nothing is delivered if the task is cancelled or
     * the fragment has no activity. A null fragment throws at getActivity, and the catch records
     * it.
     */
    protected void showResult(String textContent) {
        Log.e("AudioTestoAsyncTask", "POST EXECUTE");

        try {
            if (isCancelled()) {
                return;
            }
            if (this.fragment.getActivity() == null) {
                return;
            }
            this.fragment.speakSelection(textContent);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Runs on AsyncTask's background thread, keeping the network request off the UI thread; the
     * article URL must be the first execute argument.
     */
    protected String doInBackground(String... urls) {
        return scrape(urls);
    }

    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected void onPreExecute() {
        Log.e("AudioTestoAsyncTask", "PRE EXECUTE");
    }
}
