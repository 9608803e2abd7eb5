package app.article.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.database.ArticleDatabase;
import app.headlines.Article;
import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import app.connectivity.ConnectivityChecker;
import app.rss.RssService;
import app.settings.AppSettings;

import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.main.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Visualizza una lista di titoli, interfacciato a {@link MainActivity}.<br>
 * {@link #reload()} ricarica i titoli attivando un {@link RssService}.<br>
 * Comunica con l'activity tramite {@link HeadlineFragmentListener}.<br>
 */
public class HeadlineFragment extends Fragment {

    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this interface.
     */
    public interface HeadlineFragmentListener {
        void onHeadlinesLoaded(HeadlineFragment fragment, int headlineCount);
        void onLoadStarted(HeadlineFragment fragment);
        void onUpdateRequested(HeadlineFragment fragment, int iFirstVisible, int iCount);
        void onBannerVisibilityChanged(int visibility);
        void onPositionChanged(HeadlineFragment fragment, int iFirstVisible);
        void onHeadlineSelected(Article headline, int iCurrentPage);
    }

    /** Listener dell'activity */
    private HeadlineFragmentListener listener;
    private ArticleDatabase articleDatabase;
    /** Lista Headline da visualizzare */
    public RecyclerView recyclerView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /** Argomento con cui e' stato chiamato, indica la testata di provenienza */
    private ConflictEntry newspaper = null;
    /**
     * Posizione Fragment: 0, 1, ... o -1 in caso di errore<br>
     * Viene settato in onCreate e poi e' solo passato in onHeadlineSelected
     */
    public int sectionNumber = -1;
    /** Task di caricamento dei titoli */
    private RssService loadTask = null;

    private boolean loading = false;
    /**
     * Secondo filtro della lista, confrontato con la sezione dei titoli
     */
    public String searchFilter = "";

    /**
     * Selects the first filtered headline, if any. It does nothing when the list has no adapter
     * yet.
     */
    private void selectFirstItem() {
        HeadlineAdapter adapter = (HeadlineAdapter)recyclerView.getAdapter();
        if(adapter == null) {
            return;
        }

        ArrayList objects = adapter.getFilteredItems();
        if(objects != null && objects.size() > 0 && objects.get(0) != null) {
            selectHeadline((Article) adapter.getFilteredItems().get(0));
        }
    }

    /**
     * Joins all filtered titles into one text for speech. A ". " separator is added unless the
     * text so far ends with a period. Example: "A" and "B." become "A. B.".
     */
    public void readTitles(){
        StringBuilder sbAllLines = new StringBuilder();
        HeadlineAdapter adapter = (HeadlineAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Article head = (Article) adapter.getFilteredItems().get(i);
                sbAllLines.append(head.getText());
                String sLine = sbAllLines.toString();
                if(!sLine.endsWith(".")) {
                    sbAllLines.append(". ");
                }
            }
        }

        if(MainActivity.speechController != null){
            if(MainActivity.speechController.speak(sbAllLines.toString(),
                    1, null)){
                // Messaggio appena avviato
                if(!AppSettings.noStats) {
                    Bundle params = new Bundle();
                    params.putString("content_type", newspaper.label);
                    FragmentActivity parentActivity = getActivity();
                    if(parentActivity != null) {
                        FirebaseAnalytics.getInstance(parentActivity).logEvent("audio_leggi_titoli", params);
                    }
                }
            }
        }
        else {
            FirebaseCrashlytics.getInstance().recordException(
                    new Exception("TitoliFragment: ascoltaTitoli: MainActivity.m_lettoreTesto NULL"));
        }
    }

    /**
     * Imposta il titolo corrente in Article.
     */
    public void selectHeadline(Article article) {

        // Salva l'articolo selezionato
        articleDatabase.open();
        articleDatabase.store(article.getAuthors());

        article.setSelected(true);
        Article.instance = article;
        HeadlineAdapter adapter = (HeadlineAdapter)recyclerView.getAdapter();
        adapter.notifyDataSetChanged();
        listener.onHeadlineSelected(article, sectionNumber);
        if(!AppSettings.noStats) {
            Bundle params = new Bundle();
            params.putString("item_id", newspaper.key);
            params.putString("content_type", newspaper.label);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(
                    "select_content", params);
        }
    }

    /**
     * Chiamato al termine del caricamento: applica il filtro
     * all'adapter e notifica il listener.
     */
    public void onLoadFinished(){
        // Re-applies the current filters, because the adapter may be new. The resulting count goes
        // to the listener.
        int iSize = filterAdapter(HeadlineSelector.searchText, searchFilter);

        loading = false;

        swipeRefresh.setRefreshing(false);
        listener.onHeadlinesLoaded(this, iSize);
        // In doppia vista seleziona il primo titolo se richiesto
        if(AppSettings.dualViewAvailable && AppSettings.dualPane && AppSettings.autoSelectFirst) {
            // The flag is consumed once, by the page in view, so later loads do not move the selection.
            if (HeadlineSelector.selectFirstPending && isResumed()) {
                // Una volta usato, resetta il flag
                HeadlineSelector.selectFirstPending = false;
                selectFirstItem();
            }
        }
    }

    /**
     * Aggiorna la lista titoli e notifica il listener
     * con il primo elemento visibile.
     */
    public synchronized void updateHeadlines() {
        
        if(MainActivity.speechController != null) {
            MainActivity.speechController.stopIfSpeaking(1,true);
        }

        int iFirstVisible = 0;
        // Trovo il primo visibile
        if(recyclerView != null) {
            // Child 0 is the topmost attached row. Position 0 is used when no row is attached.
            View vListFirst = recyclerView.getChildAt(0);
            if(vListFirst != null) {
                iFirstVisible = recyclerView.getChildAdapterPosition(vListFirst);
            }
        }

        // While a load is running, only the start is reported; the count is reported when the load
        // finishes.
        if(loading) {
            listener.onLoadStarted(this);
        }
        else {
            int iSize = filterAdapter(HeadlineSelector.searchText,searchFilter);
            listener.onUpdateRequested(this, iFirstVisible, iSize);
        }
    }

    /**
     * Ritorna l'insieme delle categorie della testata
     */
    public HashSet getCategorySet() {
        return newspaper.sourceIds;
    }
    /**
     * Applica l'adapter alla lista se contiene titoli o se
     * la lista non ha ancora un adapter, poi termina il caricamento.
     *
     * @param adapter L'adapter da applicare alla lista
     */
    public synchronized void applyAdapter(HeadlineAdapter adapter){
        // A new empty adapter does not replace one already set, so a failed reload keeps the old
        // list. The first adapter is always set.
        if(adapter != null &&
            (adapter.getItemCount() > 0 || recyclerView.getAdapter() == null)
        ) {
            recyclerView.setAdapter(adapter);
            if(!ConnectivityChecker.isConnected(getContext())) {
                // NON c e' internet
                Toast.makeText(getContext(), "Connessione internet assente", Toast.LENGTH_SHORT).show();
            }
        }

        // Called even when the adapter is not applied, so the refresh indicator and loading flag
        // are always reset.
        onLoadFinished();
    }

    /**
     * Inoltra al listener la visibilita' del banner (View.VISIBLE o View.GONE).
     */
    public void forwardBannerVisibility(int visibility){
        listener.onBannerVisibilityChanged(visibility);
    }

    /**
     * Chiama {@link HeadlineFragmentListener#onPositionChanged}
     * con la posizione del primo elemento visibile della lista.
     */
    public void onListScrolled(){

        // Trova il primo visibile
        int iFirstVisible = 0;
        if(recyclerView != null) {
            if(recyclerView.getAdapter() != null &&
                    recyclerView.getAdapter().getItemCount() > 0) {
                View vListFirst = recyclerView.getChildAt(0);
                if(vListFirst != null) {
                    iFirstVisible = recyclerView.getChildAdapterPosition(vListFirst);
                }
            }
        }

        listener.onPositionChanged(this, iFirstVisible);
    }

    /**
     * Filtra l'adapter associato alla lista.
     * @param sFilter Stringa parziale da confrontare col titolo
     */
    synchronized public int filterAdapter(String sFilter, String sSezione) {
        if(recyclerView == null){
            // -1 means there is no view or adapter, which is different from a count of 0.
            return -1;
        }
        int iResult = -1;
        HeadlineAdapter adapter = (HeadlineAdapter)recyclerView.getAdapter();
        if(adapter != null){
            iResult = adapter.applyFilter(sFilter,sSezione);
        }
        return iResult;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity=null;
        if (context instanceof Activity){
            activity=(Activity) context;
            try {
                // The listener is set only when the context is an Activity.
                listener = (HeadlineFragment.HeadlineFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " occorre implementare OnTestateFragmentListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleDatabase = new ArticleDatabase(getActivity());
        // Ricevi la testata dalla sezione che ti ha creato
        newspaper = (ConflictEntry)getArguments().getSerializable("ARG_TESTATA");

        if(newspaper == null){
            FirebaseCrashlytics.getInstance().recordException(
                    new Exception("TitoliFragment:onCreate(): m_testata null"));
        }
        // In modo da sapere da dove viene chiamato
        sectionNumber = getArguments().getInt("section_number",-1);
        if(sectionNumber < 0){
            FirebaseCrashlytics.getInstance().recordException(
                    new Exception("TitoliFragment:onCreate(): m_iTestata < 0"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inizializza il layout statico del fragment
        View rootView = inflater.inflate(R.layout.fragment_titoli_lista, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview_listatitoli);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layout);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onListScrolled();
            }
        });

        swipeRefresh = rootView.findViewById(R.id.listatitoli_swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            reload();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops a running load so it does not deliver results to a destroyed fragment.
        if(loadTask != null) {
            loadTask.cancel(true);
        }
        if(recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        articleDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(MainActivity.speechController != null) {
            MainActivity.speechController.stopIfSpeaking(1,false);
        }

        super.onPause();
    }

    /**
     * Al termine della creazione della view avvia il caricamento dei titoli.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadHeadlines(false);
    }

    public void scrollToTop(){
        if(recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void reload(){
        loadHeadlines(true);
    }

    /**
     * Avvia il caricamento dei titoli; se non e' forzato e la lista ha
     * gia' un adapter termina subito, altrimenti usa la cache se
     * aggiornata negli ultimi 15 minuti.
     */
    private synchronized void loadHeadlines(boolean reload) {

        loading = true;

        swipeRefresh.setRefreshing(true);
        listener.onLoadStarted(this);

        // A non-forced load with an adapter already set keeps the current list, for example when
        // the view is recreated.
        if(!reload && recyclerView.getAdapter() != null){
            onLoadFinished();
            return;
        }

        if(newspaper == null){
            FirebaseCrashlytics.getInstance().recordException(new Exception(
                    "TitoliFragment:caricaTitoli(): m_testata null, GestoreTestate.s_listaTestate: " +
                            ConflictListManager.selectedEntries.size())
            );
        }

        // Una testata e' idonea alla cache se e solo se
        // aggiornata negli ultimi 15 minuti
        String keyMillis = newspaper.key + "_millisecondi";
        boolean getNetContent = true;
        if(!reload) {
            // Verifica se hai una cache valida
            long cacheTime = MainActivity.preferences.getLong(keyMillis, -1);
            if (cacheTime > 0) {
                // 60 * 1000 * 15 = 900000 ms, i.e. 15 minutes. The stored time is under the key
                // keyMillis, and -1 means no cache, which fails the check above.
                if (Calendar.getInstance().getTimeInMillis() - cacheTime < 60 * 1000 * 15) {
                    // Evita di rileggere
                    getNetContent = false;
                }
            }
        }

        // The task runs on the thread pool and is told whether to fetch from the network or use
        // the cache stored under keyMillis.
        loadTask = new RssService(this, getNetContent, keyMillis, newspaper);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                newspaper.feedUrl, newspaper.feedOptions);
    }
}
