/*
 * Masthead list screen: a RecyclerView shows ConflictListManager.allEntries through
 * TestateAdapter, and touch gestures are routed to TestateTouchCallback through an
 * ItemTouchHelper. Changes are persisted with ConflictListManager.saveToStorage when the user
 * leaves with back, but only while ImpostazioniActivity.configurazioniModificate is true. The
 * toolbar's up arrow calls onBackPressed, so both exits reach the same save check.
 */
package it.mic.rassegnastampalib.impostazioni.ordine;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;

import app.headlines.ConflictListManager;

public class ImpostazioniTestateActivity extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		// Skips the write entirely when the shared flag says nothing changed.
		if (ImpostazioniActivity.configurazioniModificate) ConflictListManager.saveToStorage(this);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impostazioni_testate);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar!=null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setSubtitle(R.string.menu_impostazioni_testate_title);
			// Routing up through onBackPressed keeps the save step from being bypassed by the
			// toolbar arrow.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		// data set
		final TestateAdapter adapter = new TestateAdapter(ConflictListManager.allEntries);

		RecyclerView lista = findViewById(R.id.lista);
		LinearLayoutManager manager = new LinearLayoutManager(this);
		lista.setLayoutManager(manager);
		lista.setAdapter(adapter);

		// The callback wraps the same adapter the list uses, so gesture handling acts on the
		// displayed entries.
		TestateTouchCallback callback = new TestateTouchCallback(adapter);
		ItemTouchHelper helper = new ItemTouchHelper(callback);
		helper.attachToRecyclerView(lista);
	}

}
