/*
 * Opens an HTTP(S) response body, following redirects itself with one new connection per hop, up
 * to MAX_REDIRECTS. The open connection stays in a field so disconnect, which the caller calls
 * when done reading, can close it; each new hop closes the previous one first. Last-Modified is
 * recorded from every response, so after openStream it holds the value of the last response.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Apre lo stream di una risposta HTTP(S), seguendo i redirect (anche tra http e https) e
 * inviando, se indicati, User-Agent e Referer.
 */
public class HttpStreamLoader {
    /**
     * At most six requests: the first plus five redirects. A sixth redirect response ends in the
     * too-many-redirects error.
     */
    private static final int MAX_REDIRECTS = 5;

    private final URL url;
    private final int connectTimeout;
    private final int readTimeout;
    private final String userAgent;
    private final String referer;
    private HttpURLConnection connection;
    private long lastModified;

    public HttpStreamLoader(URL url, int connectTimeout, int readTimeout) {
        this(url, connectTimeout, readTimeout, null, null);
    }

    public HttpStreamLoader(URL url, int connectTimeout, int readTimeout, String userAgent, String referer) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.userAgent = userAgent;
        this.referer = referer;
    }

    /**
     * Restituisce il corpo della risposta. Un errore di rete, troppi redirect o uno stato HTTP
     * da 400 in su lanciano IOException.
     */
    public InputStream openStream() throws IOException {
        URL current = url;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Closes the previous hop's connection before the next one is opened.
            disconnect();
            URLConnection opened = current.openConnection();
            // URLs whose connection is not HTTP, such as file ones, are rejected.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Protocollo non supportato: " + current);
            }
            connection = (HttpURLConnection) opened;
            // Timeouts are in milliseconds and apply to each hop.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // i redirect si seguono qui, perché HttpURLConnection non passa tra http e https
            connection.setInstanceFollowRedirects(false);
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (referer != null && !referer.isEmpty()) {
                connection.setRequestProperty("Referer", referer);
            }

            int status = connection.getResponseCode();
            lastModified = connection.getLastModified();
            if (isRedirect(status)) {
                String location = connection.getHeaderField("Location");
                if (location == null || location.isEmpty()) {
                    throw new IOException("Redirect senza Location da " + current);
                }
                // Location is resolved against the current URL, so a relative value like /next
                // keeps the scheme and host, while an absolute one may switch between http and
                // https.
                current = new URL(current, location);
                continue;
            }
            // Any status below 400 that is not a redirect, such as 200, returns the body, and the
            // connection stays open for the caller.
            if (status >= 400) {
                disconnect();
                throw new IOException("HTTP " + status + " da " + current);
            }
            return connection.getInputStream();
        }
        disconnect();
        throw new IOException("Troppi redirect da " + url);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Last-Modified dell'ultima risposta in millisecondi, 0 se assente.
     */
    public long getLastModified() {
        // HttpURLConnection reports 0 when the header is missing, and the value is also 0 before
        // openStream has run.
        return lastModified;
    }

    private static boolean isRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
                || status == HttpURLConnection.HTTP_MOVED_TEMP
                || status == HttpURLConnection.HTTP_SEE_OTHER
                || status == 307
                || status == 308;
    }
}
