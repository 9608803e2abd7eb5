/*
 * Builds the headline list for one feed in the background and hands it to a HeadlineFragment.
 * doInBackground takes a feed URL and a cache file name. It either returns the list serialized in
 * that file or downloads and parses the feed through parsingFileXml and RssItemParser. A non-empty
 * download stores a last-update time in shared preferences and overwrites the cache; an empty one
 * falls back to the cache. onPostExecute, on the UI thread, copies stored flags from
 * ArticleDatabase into each article, refills config.sourceIds with the articles' sections and
 * installs a new HeadlineAdapter. config is shared: sourceIds is cleared in the background before
 * the download and filled on the UI thread afterwards.
 */
package app.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.article.ui.HeadlineAdapter;
import app.article.ui.HeadlineFragment;

import app.connectivity.ConnectivityChecker;
import app.database.ArticleDatabase;
import app.headlines.Article;
import app.headlines.ConflictEntry;
import app.http.HttpStreamLoader;

import it.mic.rassegnastampalib.main.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssService extends AsyncTask<String, Void, ArrayList<Article>> {

    /**
     * Wrapper written to the cache file; loadListFromFile accepts no other top-level type.
     */
    static class SavedItems implements Serializable {
        public ArrayList items;
    }

    /**
     * Provides the Context for assets, private files and the database, and receives the adapter.
     * Operations that need a Context are skipped when getContext returns null.
     */
    private final HeadlineFragment m_titoliFragment;
    private ConflictEntry config;
    /**
     * When false, the cache file is read first and the network is used only if it yields nothing.
     */
    private boolean m_bScaricaDaRete;
    /**
     * Preferences key under which the time of the last non-empty download is stored in
     * milliseconds.
     */
    private String m_sLastUpdateKey="";

    public RssService(HeadlineFragment listener,boolean scaricaDaRete,String lastUpdateKey,ConflictEntry configurazione) {
        super();
        m_titoliFragment=listener;
        m_bScaricaDaRete = scaricaDaRete;
        m_sLastUpdateKey=lastUpdateKey;
        config=configurazione;
    }

    /**
     * Transforms the feed stream with the asset stylesheet nomeXSL into output.xml in the private
     * "dati" directory and returns that file. It returns null without a Context or after any
     * transformation or I/O error. Every call overwrites the same file.
     */
    private File applicaXSL(InputStream stream,String nomeXSL) {
        Log.d("TEST RssService","RssService::applicaXSL");
        File fileXML = null;
        Transformer trasformatore;

        try {
            final Context contesto = m_titoliFragment.getContext();
            if (contesto == null) {
                return null;
            }
            final Templates foglioStile;
            try (InputStream streamXSL = contesto.getAssets().open(nomeXSL)) {
                foglioStile = TransformerFactory.newInstance().newTemplates(new StreamSource(streamXSL));
            }
            trasformatore = foglioStile.newTransformer();

            final File cartellaDati = contesto.getDir("dati",Context.MODE_PRIVATE);
            final File uscita = new File(cartellaDati.getAbsoluteFile() + File.separator + "output.xml");

            // A non-empty config.comment is used as the charset name for decoding the input.
            if (config.comment.length()>0) {
                trasformatore.transform(new StreamSource(new InputStreamReader(stream, config.comment)), new StreamResult(uscita));
            } else {
                trasformatore.transform(new StreamSource(stream), new StreamResult(uscita));
            }
            // solo una trasformazione riuscita restituisce il file: dopo un errore resta null
            fileXML = uscita;

        } catch(TransformerConfigurationException ex) {
            ex.printStackTrace();
            Log.e("ASYNC","ERRORE: applicaXSL(), TransformerConfigurationException");
        } catch(TransformerFactoryConfigurationError ex) {
            ex.printStackTrace();
            Log.e("ASYNC","ERRORE: applicaXSL(), TransformerFactoryConfigurationError");
        } catch(TransformerException ex) {
            ex.printStackTrace();
            Log.e("ASYNC","ERRORE: applicaXSL(), TransformerException");
        } catch(IOException ex) {
            ex.printStackTrace();
            Log.e("ASYNC","ERRORE: applicaXSL(), IOException");
        }

        return fileXML;
    }

    // da usare per leggere la lista salvata nel file.
    synchronized private void loadListFromFile(ArrayList listaNotizie, String fileName)
    {
        Log.d("TEST RssService","caricaListaTitoli " + fileName);
        FileInputStream streamLettura = null;
        ObjectInputStream objInStream = null;
        try {
            final Context contesto = m_titoliFragment.getContext();
            if (contesto == null) {
                return;
            }
            streamLettura = contesto.openFileInput(fileName);
            objInStream = new ObjectInputStream(streamLettura);
            listaNotizie.clear();
            final Object oggettoRilettura = objInStream.readObject();
            if (oggettoRilettura instanceof SavedItems) {
                listaNotizie.addAll(((SavedItems)oggettoRilettura).items);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("caricaListaTitoli(): oggetto letto non di tipo ListaNotiziePerLetturaScritturaFile"));
            }
        } catch (FileNotFoundException ex) {
            // rimane vuota
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            try {
                if(objInStream != null)
                {
                    objInStream.close();
                }
                if(streamLettura != null)
                {
                    streamLettura.close();
                }
            } catch (IOException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Returns the items parsed from url, partial ones included, or null on a socket timeout.
     */
    private ArrayList parsingFileXml(String url)
    {
        Log.d("TEST","RssService:parsingFileXml " + url);
        InputStream stream = null;
        HttpStreamLoader loader = null;
        RssItemParser parser = null;

        try {
            if(config.shown)
            {
                if (url.contains("?")) {
                    url += "&ddd=";
                }
                else {
                    url += "?ddd=";
                }
                url += Calendar.getInstance().getTimeInMillis();
            }

            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            // Android's parser reports local names by default; the JVM's must be asked for them.
            spf.setNamespaceAware(true);

            final SAXParser sp = spf.newSAXParser();

            final XMLReader xr = sp.getXMLReader();

            final URL feedUrl = new URL(url);
            parser = new RssItemParser(config,feedUrl.getProtocol() + "://" + feedUrl.getAuthority());

            xr.setContentHandler(parser);

            loader = new HttpStreamLoader(feedUrl,10000,15000,config.overrideText,config.overrideLink);
            stream = loader.openStream();
            PushbackInputStream eliminaPrefazioneStream = new PushbackInputStream(stream);

            // se ci sono caratteri prima del tag "<", cambiamo lo stream...
            int valoreLetto;
            // Bytes before the first '<' are consumed and discarded, such as a byte-order mark or
            // leading whitespace. The loop also stops at a zero byte or end of stream. The '<' is
            // then pushed back so the parser sees the document start.
            while ((valoreLetto = eliminaPrefazioneStream.read()) > 0) {
                if (valoreLetto == '<') {
                    break;
                }
            }
            eliminaPrefazioneStream.unread('<');

            // The whole body is read as text with lines joined by '\n'. Seven HTML named entities
            // that XML does not define are rewritten as numeric references so the parser accepts
            // them. With an empty config.comment, the platform default charset decodes the input.
            if (config.archived) {
                // sistemare entità
                BufferedReader reader = new BufferedReader(config.comment.length() > 0
                        ? new InputStreamReader(eliminaPrefazioneStream, config.comment)
                        : new InputStreamReader(eliminaPrefazioneStream));
                StringBuilder out = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                    out.append('\n');
                }
                String testo = out.toString();
                testo = testo.replaceAll("&rsquo;","&#8217;") // apostrofo di chiusura
                             .replaceAll("&lsquo;","&#8216;") // virgoletta semplice di apertura
                             .replaceAll("&rdquo;","&#8221;") // virgolette a destra
                             .replaceAll("&ldquo;","&#8220;") // virgolette a sinistra
                             .replaceAll("&mdash;","&#8212;") // trattini
                             .replaceAll("&ndash;","&#8211;")
                             .replaceAll("&deg;"  ,"&#176;" ); // gradi
                xr.parse(new InputSource(new StringReader(testo)));
            } else if (config.draft) {
                // The stylesheet asset is chosen by config.key; the parser then reads the
                // transformed file.
                File fileTempo = applicaXSL(eliminaPrefazioneStream,config.key + ".xsl");
                try (FileInputStream streamTrasformato = new FileInputStream(fileTempo)) {
                    xr.parse(new InputSource(streamTrasformato));
                }
            } else {
                InputSource iSource = new InputSource(eliminaPrefazioneStream);
                if (config.comment.length() > 0) {
                    // permette di leggere gli stream che contengono quell'encoding...
                    iSource.setEncoding(config.comment);
                }
                xr.parse(iSource);
            }
            Log.e("ASYNC","PARSING FINISHED");
        } catch (SocketTimeoutException e) {
            Log.e("RssService","SocketTimeoutException: " + e.getMessage());
            // Clearing parser makes the method return null, discarding any items read before the
            // timeout.
            parser = null;
        } catch (IOException e) {
            // Other I/O failures are reported only while a connection exists; offline failures are
            // just logged.
            if (ConnectivityChecker.isConnected(m_titoliFragment.getContext())) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("RssService","parsingFileXml(): " + e.getMessage() + " - " + e.toString());
            } else {
                Log.i("RssService","parsingFileXml(): Connessione internet assente");
            }
        } catch (SAXException e) {
            // parser stays set, so the items read before the error, such as the 20-item stop, are
            // still returned.
            Log.e("RssService", "SAXException: " + e.getMessage());
        } catch (ParserConfigurationException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            try {
                // Runs after both success and failure: the stream is closed and the loader is
                // disconnected.
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            if (loader != null) {
                loader.disconnect();
            }
        }
        // anche dopo un errore di parsing si restituiscono gli articoli letti fin lì
        if (parser == null) {
            return null;
        }
        return parser.getItems();
    }

    /**
     * Overwrites the cache file with the list wrapped in SavedItems. Any failure, including a
     * non-serializable element, is reported and not rethrown.
     */
    synchronized private void saveListToFile(ArrayList listaNotizie, String nomeFileLettura)
    {
        Log.d("TEST RssService","salvaListaTitoli " + nomeFileLettura);
        FileOutputStream fileStream = null;
        ObjectOutputStream osStream = null;

        try {
            Context contesto = m_titoliFragment.getContext();
            if(contesto != null) {
                fileStream = contesto.openFileOutput(nomeFileLettura, Context.MODE_PRIVATE);
                osStream = new ObjectOutputStream(fileStream);
                SavedItems listaArticoli = new SavedItems();

                listaArticoli.items = listaNotizie;
                osStream.writeObject(listaArticoli);
            }
        } catch(Exception ex) {
            // problemi gravi: il file non esiste; problemi con lo stream; ...
            // ...comunque, prosegui
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            try {
                if (osStream != null) {
                    osStream.close();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
            } catch (IOException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    // in background. Cross thread: cosa fare...
    @Override
    protected ArrayList<Article> doInBackground(String ... parametri) {
        // in generale: rileggiamo l'XML tramite parsing.
        String link = parametri[0];
        // parametri[1] names the cache file. When it is null, the downloaded list is neither saved
        // nor reloaded at the end.
        String fileLista = parametri[1];
        ArrayList<Article> listaNotizie = new ArrayList<Article>();

        Log.d("TEST",link);
        try {
            // controllo se esiste già un file da cui leggere...
            if(m_bScaricaDaRete == false) {
                // A non-empty cache ends the task without any network access.
                loadListFromFile(listaNotizie, fileLista);
                if (listaNotizie.size() > 0) {
                    return listaNotizie;
                }
            }

            // Cleared before the download; deliverResult refills it from the new list.
            config.sourceIds.clear();

            listaNotizie = parsingFileXml(link);
            //    errori: vedi log.
            if(listaNotizie==null) {
                // A timeout yields null here, which becomes an empty list.
                listaNotizie = new ArrayList<Article>();
            } else if (listaNotizie.size() > 0) {
                // The update time is recorded only when at least one item was parsed.
                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.putLong(m_sLastUpdateKey, Calendar.getInstance().getTimeInMillis());
                editor.apply();
            }
            // salviamo la lista dei titoli...(tutti)
            if(fileLista != null)
            {
                if((listaNotizie.size()>0))
                {
                    saveListToFile(listaNotizie,fileLista);
                }
                else
                {
                    // An empty download falls back to the saved list, so a failed refresh still
                    // shows the last saved headlines.
                    loadListFromFile(listaNotizie,fileLista);
                }
            }

        } catch (Exception ex) {
            // Any unexpected failure is reported and whatever list has been built so far is
            // returned.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        if (listaNotizie==null) {
            listaNotizie = new ArrayList<Article>();
        }

        return listaNotizie;
    }

    // QUANDO HO FINITO... SCRITTURA SU UI THREAD (Main)...
    protected void deliverResult(ArrayList<Article> listaNotizie)
    {
        // Runs on the UI thread through onPostExecute. Nothing is delivered once the task is
        // cancelled.
        Log.d("TEST RssService","POST EXECUTE");
        if (isCancelled()) {
            return;
        }
        if (listaNotizie != null) {
            final Context contesto = m_titoliFragment.getContext();
            if (contesto != null) {
                // implementa tracking...
                ArticleDatabase trackingDB = null;
                try {
                    trackingDB = new ArticleDatabase(contesto);
                    trackingDB.open();
                    for(Article notizia : listaNotizie) {
                        // Looked up by getAuthors, which holds the guid or the display-title
                        // fallback. A match passes its timestamp, flagged and selected state to
                        // the fresh article so they survive a refresh.
                        Article vecchia = trackingDB.findArticle(notizia.getAuthors());
                        if (!notizia.getSection().trim().isEmpty()) {
                            // Non-blank sections are added trimmed, rebuilding the list that
                            // doInBackground cleared.
                            config.sourceIds.add(notizia.getSection().trim());
                        }
                        if ((vecchia != null)) {
                            notizia.setTimestamp(vecchia.getTimestamp());
                            notizia.setFlagged(vecchia.isFlagged());
                            notizia.setSelected(vecchia.isSelected());
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } finally {
                    if (trackingDB != null) {
                        // The database is closed on every path once it has been created.
                        trackingDB.close();
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("RssService: context null"));
            }
        }
        // Cancellation is checked again because the database pass may take time.
        if(isCancelled())
        {
            return;
        }
        try
        {
            if(m_titoliFragment!=null)
            {
                // Each delivery builds a new adapter over the list and replaces the fragment's
                // current one.
                HeadlineAdapter adattatore = new HeadlineAdapter(listaNotizie, m_titoliFragment);
                m_titoliFragment.applyAdapter(adattatore);
            }
            else
            {
                FirebaseCrashlytics.getInstance().recordException(new Exception("RssService:onPostExecute(): m_titoliFragment null."));
            }
        }
        catch(Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    protected void onPreExecute() {
        // Only logs; all work starts in doInBackground.
        Log.d("TEST RssService","PRE EXECUTE");
    }

    @Override
    protected void onPostExecute(final ArrayList<Article> listaNotizie)
    {
        // All delivery logic lives in deliverResult.
        deliverResult(listaNotizie);
    }
}
