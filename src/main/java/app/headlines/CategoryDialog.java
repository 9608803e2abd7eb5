/*
 * Shows the fragment's categories as a list and passes the choice back to it. Picking a row sets
 * the fragment's searchFilter to that category; the show-all button sets it to the empty string.
 * Either path then calls onLoadFinished and closes the dialog. The fragment's banner stays hidden
 * while the dialog is open.
 */
package app.headlines;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.article.ui.HeadlineFragment;

import it.mic.rassegnastampalib.R;

import java.util.ArrayList;

public class CategoryDialog extends Dialog {
    private final HeadlineFragment fragment;

    public CategoryDialog(HeadlineFragment fragment) {
        super(fragment.getContext());
        this.fragment = fragment;
        // Hides the banner while the dialog is open and shows it again when it is dismissed,
        // however it is closed.
        fragment.forwardBannerVisibility(View.GONE);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CategoryDialog.this.fragment.forwardBannerVisibility(View.VISIBLE);
            }
        });
        setContentView(R.layout.seleziona_categoria);
        setCancelable(true);
        // Cancelling and outside taps also go through the dismiss listener, so the banner comes
        // back in those cases too.
        setCanceledOnTouchOutside(true);
        setTitle(fragment.getResources().getString(R.string.selezionatestata_titolo));
        final ListView listview = findViewById(R.id.listViewCategorie);
        // The set is copied into a list so that the adapter's row positions and the positions
        // looked up on click refer to the same order.
        final ArrayList<String> categories = new ArrayList(fragment.getCategorySet());
        listview.setAdapter(new ArrayAdapter(fragment.getContext(), R.layout.seleziona_categoria_lista_riga, categories));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CategoryDialog.this.fragment.searchFilter = categories.get(position);
                // Called after the filter changes, so it sees the new value.
                CategoryDialog.this.fragment.onLoadFinished();
                CategoryDialog.this.dismiss();
            }
        });
        findViewById(R.id.buttonMostraTutto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryDialog.this.fragment.searchFilter = "";
                CategoryDialog.this.fragment.onLoadFinished();
                CategoryDialog.this.dismiss();
            }
        });
    }
}
