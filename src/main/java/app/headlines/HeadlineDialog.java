/*
 * Lists the labels of the enabled entries in ConflictListManager.selectedEntries, or nothing if
 * the manager has not loaded. The user can pick one, open ImpostazioniTestateActivity, or close
 * the dialog. A pick passes the row position to the selector and dismisses the dialog.
 */
package app.headlines;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.article.ui.HeadlineSelector;

import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.impostazioni.ordine.ImpostazioniTestateActivity;

import java.util.ArrayList;

public class HeadlineDialog extends Dialog {
    private final Context context;
    private final HeadlineSelector selector;

    public HeadlineDialog(Context context, HeadlineSelector selector) {
        super(context);
        this.context = context;
        this.selector = selector;
        setContentView(R.layout.seleziona_testata);
        setCancelable(true);
        // The back button still cancels, but a touch outside the dialog does not.
        setCanceledOnTouchOutside(false);
        setTitle(context.getResources().getString(R.string.selezionatestata_titolo));
        ListView listview = findViewById(R.id.listaTestate);
        ArrayList<String> stringtestate = new ArrayList();
        // The list is read once when the dialog is built, so later changes in the manager appear
        // only in a new dialog.
        if (ConflictListManager.loaded) {
            for (int k = 0; k < ConflictListManager.selectedEntries.size(); k++) {
                if (((ConflictEntry) ConflictListManager.selectedEntries.get(k)).enabled) {
                    stringtestate.add(((ConflictEntry) ConflictListManager.selectedEntries.get(k)).label);
                }
            }
        }
        listview.setAdapter(new ArrayAdapter(context, R.layout.seleziona_testata_lista_riga, stringtestate));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts rows in this label list, which skips any selected entry that is
                // not enabled, so it matches an index in selectedEntries only when nothing was
                // skipped.
                HeadlineDialog.this.selector.select(position);
                HeadlineDialog.this.dismiss();
            }
        });
        findViewById(R.id.button_impostazioni).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HeadlineDialog.this.context, ImpostazioniTestateActivity.class);
                // Starts the activity from the context passed in, then closes the dialog.
                HeadlineDialog.this.context.startActivity(i);
                HeadlineDialog.this.dismiss();
            }
        });
        findViewById(R.id.button_chiudi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadlineDialog.this.dismiss();
            }
        });
    }
}
