/*
 * Lets the user drag rows up or down and hands each step to TestateAdapter.moveItem. The swipe
 * directions are zero, so no swipe is enabled and onSwiped does nothing.
 */
package it.mic.rassegnastampalib.impostazioni.ordine;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Riordina le testate trascinandole (pressione lunga) in su o in giu'.
 */
public class TestateTouchCallback extends ItemTouchHelper.SimpleCallback {
    private final TestateAdapter adapter;

    public TestateTouchCallback(TestateAdapter adapter) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                          @NonNull RecyclerView.ViewHolder to) {
        // Returning true tells ItemTouchHelper the move was made, even when moveItem ignored
        // invalid positions.
        adapter.moveItem(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
