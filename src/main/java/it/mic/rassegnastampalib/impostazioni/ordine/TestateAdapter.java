/*
 * Binds a list of ConflictEntry items to checkbox rows and writes each checkbox change back into
 * the entry's enabled flag. It also reorders the list when the drag callback calls moveItem. A
 * real change of enabled and a successful move both set the static
 * ImpostazioniActivity.configurazioniModificate flag. The list reference passed in is stored as
 * is, so every edit shows up in the caller's list.
 */
package it.mic.rassegnastampalib.impostazioni.ordine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.headlines.ConflictEntry;
import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;

/**
 * Elenca tutte le testate con la casella di abilitazione; ogni modifica (scelta o ordine)
 * imposta {@link ImpostazioniActivity#configurazioniModificate}.
 */
public class TestateAdapter extends RecyclerView.Adapter<TestateAdapter.Riga> {
    /**
     * A raw list whose items are cast to ConflictEntry when read. An element of any other type
     * fails with a ClassCastException at bind or check time.
     */
    private final ArrayList entries;

    public TestateAdapter(ArrayList entries) {
        this.entries = entries;
    }

    @NonNull
    @Override
    public Riga onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.impostazioni_testate_riga, parent, false);
        final Riga riga = new Riga(view);
        // The listener is set once per holder and looks up the current position on each change,
        // because a recycled holder shows different entries over time.
        riga.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                int position = riga.getBindingAdapterPosition();
                // NO_POSITION means the row is not bound to a valid position right now, so the
                // change is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ConflictEntry entry = (ConflictEntry) entries.get(position);
                // When the checked value already matches the entry, as when onBindViewHolder sets
                // the box from the entry itself, nothing is flagged as modified.
                if (entry.enabled != checked) {
                    entry.enabled = checked;
                    ImpostazioniActivity.configurazioniModificate = true;
                }
            }
        });
        return riga;
    }

    @Override
    public void onBindViewHolder(@NonNull Riga riga, int position) {
        ConflictEntry entry = (ConflictEntry) entries.get(position);
        riga.check.setText(entry.label);
        riga.check.setChecked(entry.enabled);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /** Sposta la testata da from a to. */
    public void moveItem(int from, int to) {
        // Out-of-range indices or an unchanged position do nothing: no move is notified and no
        // modification is flagged.
        if (from < 0 || to < 0 || from >= entries.size() || to >= entries.size() || from == to) {
            return;
        }
        // Remove, then insert at the target. For example, moving from 0 to 2 in [A,B,C] removes A
        // to leave [B,C], then inserts it at 2, giving [B,C,A].
        entries.add(to, entries.remove(from));
        notifyItemMoved(from, to);
        ImpostazioniActivity.configurazioniModificate = true;
    }

    static class Riga extends RecyclerView.ViewHolder {
        final CheckBox check;

        Riga(View view) {
            super(view);
            check = view.findViewById(R.id.checkTestata);
        }
    }
}
