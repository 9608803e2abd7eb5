/*
 * Background task that fetches an article page with Jsoup and looks for its first link
 * rel=amphtml. It hands the absolute address of that link, or null, to the fragment's
 * setArticleText on the UI thread.
 */
package app.article.ui;

import android.os.AsyncTask;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Cerca in background la versione AMP della pagina di un articolo ({@code <link rel="amphtml">})
 * e la passa al fragment come indirizzo alternativo (null se non c'è).
 */
public class ArticleUrlLoader extends AsyncTask<String, Void, String> {
    private final ArticleFragment fragment;

    public ArticleUrlLoader(ArticleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected String doInBackground(String... params) {
        // A missing or empty URL gives null without any network call.
        String url = params.length > 0 ? params[0] : null;
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            Document page = Jsoup.connect(url).userAgent("Mozilla").timeout(10000).get();
            Element amp = page.selectFirst("link[rel=amphtml]");
            if (amp == null) {
                return null;
            }
            // absUrl resolves a relative href against the page URL and returns an empty string
            // when it cannot, which becomes null here.
            String ampUrl = amp.absUrl("href");
            return ampUrl.isEmpty() ? null : ampUrl;
        } catch (Exception e) {
            Log.d("ArticleUrlLoader", "pagina AMP non trovata per " + url + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A cancelled task delivers nothing, not even null.
        if (!isCancelled() && fragment != null) {
            fragment.setArticleText(result);
        }
    }
}
