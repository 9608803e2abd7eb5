/*
 * Hosts a tabbed ViewPager with one HeadlineFragment page per selected entry of
 * ConflictListManager, plus a position counter, a progress bar and a menu of actions on the page
 * in view. If the entry list is not loaded yet, onViewCreated starts a NewspaperListLoader, whose
 * onNewspapersLoaded callback builds the pages; otherwise they are built at once. The page in view
 * is kept in current, set both by the pager's selection listener and by the adapter's
 * setPrimaryItem. The pages' callbacks (updatePosition, updateProgress, startLoading) act only
 * when they come from that page, and the static searchText reaches the pages through
 * filterAdapter.
 */
package app.article.ui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import app.headlines.CategoryDialog;
import app.headlines.ConflictEntry;
import app.headlines.ConflictListManager;
import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.main.MainActivity;

/**
 * Mostra una pagina ({@link HeadlineFragment}) per ogni testata selezionata, con le schede,
 * la posizione nella lista e il menu dei titoli (audio, categorie, inizio, ricerca).
 */
public class HeadlineSelector extends Fragment {

    /** Testo cercato nei titoli. */
    public static String searchText = "";
    /** In doppio pannello il primo titolo caricato va aperto. */
    public static boolean selectFirstPending = false;

    private ViewPager pager;
    private TabLayout tabs;
    private TextView positionText;
    private ProgressBar progressBar;
    private LinearLayout menu;
    private FloatingActionButton fabAudio;
    /**
     * Set only while the entry list is being loaded, so onDestroyView can cancel the running task
     * through it.
     */
    private NewspaperListLoader loader;
    /** Pagina in vista. */
    private HeadlineFragment current;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_testate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pagerTestate);
        tabs = view.findViewById(R.id.tabsTestate);
        positionText = view.findViewById(R.id.textViewPosizione);
        progressBar = view.findViewById(R.id.progressBarTestate);
        menu = view.findViewById(R.id.menuTitoli);
        fabAudio = view.findViewById(R.id.fabAudioTitoli);

        // Each tap flips the menu between VISIBLE and GONE; collapseMenu closes it from outside.
        view.findViewById(R.id.fabMenuTitoli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        fabAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap reads titles only when a page is in view, the shared speech controller
                // exists and it accepts canRead(1); otherwise it does nothing.
                if (current != null && MainActivity.speechController != null
                        && MainActivity.speechController.canRead(1)) {
                    current.readTitles();
                }
            }
        });
        view.findViewById(R.id.buttonCategorie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current != null) {
                    // The dialog is built on the page in view, so a tap before any page exists is
                    // ignored.
                    new CategoryDialog(current).show();
                }
            }
        });
        view.findViewById(R.id.buttonInizio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current != null) {
                    current.scrollToTop();
                }
            }
        });
        ((EditText) view.findViewById(R.id.editTextCerca)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // searchText is stored before onLoadFinished runs, so any code reading the static
                // field during that call sees the new text; a page without a view is not called.
                searchText = s.toString();
                if (current != null && current.getView() != null) {
                    current.onLoadFinished();
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // after a swipe setPrimaryItem comes only once the scroll settles
                current = (HeadlineFragment) pager.getAdapter().instantiateItem(pager, position);
                // instantiateItem returns the page already made for this position, or creates one
                // in a transaction the adapter commits later, so a new page may not be added yet;
                // only an attached page gets updateHeadlines.
                if (current.isAdded()) {
                    current.updateHeadlines();
                }
            }
        });

        // A list loaded earlier is reused at once. Otherwise the spinner shows and the loader runs
        // on the thread-pool executor, in parallel with other AsyncTasks instead of queued behind
        // them on the default serial executor.
        if (ConflictListManager.loaded) {
            buildPages();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            loader = new NewspaperListLoader(this);
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps the loader from building pages into this destroyed view, and clearing
        // current makes each later callback from any page fail the f != current test.
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        current = null;
        super.onDestroyView();
    }

    /** Chiamato da {@link NewspaperListLoader} quando la lista testate e' pronta. */
    void onNewspapersLoaded() {
        // The task has finished, so the reference is dropped before the pages are built.
        loader = null;
        buildPages();
    }

    private void buildPages() {
        // Set on every build, including when the view is created again; nothing in this class
        // clears it.
        selectFirstPending = true;
        progressBar.setVisibility(View.GONE);
        // The adapter gets its own copy of selectedEntries, so later edits to the shared list do
        // not change the page count it reports. The child FragmentManager ties the pages to this
        // fragment, and setupWithViewPager then makes one tab per page, titled by getPageTitle.
        pager.setAdapter(new PagesAdapter(getChildFragmentManager(),
                new ArrayList(ConflictListManager.selectedEntries)));
        tabs.setupWithViewPager(pager);
    }

    /** Mostra la pagina della testata in posizione position. */
    public void select(int position) {
        // Does nothing before the pages exist or for a position out of range, for example 5 with 5
        // pages, where only 0 to 4 are valid.
        if (pager != null && pager.getAdapter() != null
                && position >= 0 && position < pager.getAdapter().getCount()) {
            pager.setCurrentItem(position);
        }
    }

    /** Ridisegna le liste delle pagine aperte (cambiata l'impostazione immagini). */
    public void refreshImages() {
        // getChildFragmentManager needs an attached fragment, hence the early return;
        // notifyDataSetChanged makes each open page rebind its rows with the current settings.
        if (!isAdded()) {
            return;
        }
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof HeadlineFragment) {
                HeadlineFragment page = (HeadlineFragment) f;
                if (page.recyclerView != null && page.recyclerView.getAdapter() != null) {
                    page.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    /** La lista della pagina f e' stata fatta scorrere. */
    public void updatePosition(HeadlineFragment f, int firstVisible) {
        // Only the page in view drives the counter; the count is the value filterAdapter returns
        // for the current search text and the page's searchFilter.
        if (f != current) {
            return;
        }
        showPosition(firstVisible, f.filterAdapter(searchText, f.searchFilter));
    }

    /** La lista della pagina f e' stata contata. */
    public void updateProgress(HeadlineFragment f, int firstVisible, int count) {
        // Same guard as updatePosition, but here the caller supplies the count.
        if (f != current) {
            return;
        }
        showPosition(firstVisible, count);
    }

    /** La pagina f sta caricando i titoli. */
    public void startLoading(HeadlineFragment f) {
        // The spinner shows only for the page in view, and only once the view exists.
        if (f == current && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** Chiude il menu dei titoli se aperto; true se lo ha chiuso. */
    public boolean collapseMenu() {
        // The boolean tells the caller whether this call changed anything.
        if (menu != null && menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** Anima il pulsante audio mentre i titoli sono letti. */
    public void setSpeaking(Boolean speaking) {
        // Before the view exists there is no button to animate.
        if (fabAudio == null) {
            return;
        }
        // The animated image is set on every call, and the state below is applied only if the
        // resulting drawable is an AnimationDrawable.
        fabAudio.setImageResource(R.drawable.pulsante_audio_animazione);
        Drawable drawable = fabAudio.getDrawable();
        if (!(drawable instanceof AnimationDrawable)) {
            return;
        }
        AnimationDrawable animation = (AnimationDrawable) drawable;
        // A null argument counts as not speaking. Setting the button as callback lets frame
        // changes redraw it, and setVisible(true, true) restarts from the first frame; stopping
        // selects frame 0 so the button rests on its first image.
        if (Boolean.TRUE.equals(speaking)) {
            animation.setCallback(fabAudio);
            animation.setVisible(true, true);
            animation.start();
        } else {
            animation.stop();
            animation.selectDrawable(0);
        }
    }

    private void showPosition(int firstVisible, int count) {
        // progressBar is null until onViewCreated runs, and positionText is set in the same step,
        // so this one check covers both.
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Shows a one-based position: firstVisible 4 with count 20 gives 5/20; a negative
        // firstVisible such as -1 counts as 0 and gives 1/20; a count of 0 clears the text.
        positionText.setText(count > 0 ? (Math.max(firstVisible, 0) + 1) + "/" + count : "");
    }

    /** Una pagina per testata; tiene traccia della pagina in vista. */
    private class PagesAdapter extends FragmentStatePagerAdapter {
        private final ArrayList entries;

        PagesAdapter(FragmentManager fm, ArrayList entries) {
            // With this behaviour only the page in view reaches resumed; the other pages stop at
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.entries = entries;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each page receives its entry under ARG_TESTATA and its index under section_number;
            // the raw list is cast back to ConflictEntry.
            Bundle args = new Bundle();
            args.putSerializable("ARG_TESTATA", (ConflictEntry) entries.get(position));
            args.putInt("section_number", position);
            HeadlineFragment fragment = new HeadlineFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ((ConflictEntry) entries.get(position)).label;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The pager calls this with the page it treats as current, which keeps current right
            // after adapter changes and after a scroll settles.
            super.setPrimaryItem(container, position, object);
            current = (HeadlineFragment) object;
        }
    }
}
