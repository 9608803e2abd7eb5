/*
 * Fills three text views from the DATI_LIVE_TITOLO, DATI_LIVE_SOTTOTITOLO and DATI_LIVE_MESSAGGIO
 * extras of its intent, and closes itself on the toolbar's up arrow.
 */
package it.mic.rassegnastampalib.push;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.rassegnastampalib.R;

/**
 * Mostra una notizia live ricevuta come notifica: titolo, sottotitolo e messaggio.
 */
public class LiveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // If the layout has no toolbar, the texts are still filled but the screen has no up arrow.
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.textLiveTitolo)).setText(extra("DATI_LIVE_TITOLO"));
        ((TextView) findViewById(R.id.textLiveSottotitolo)).setText(extra("DATI_LIVE_SOTTOTITOLO"));
        ((TextView) findViewById(R.id.textLiveMessaggio)).setText(extra("DATI_LIVE_MESSAGGIO"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Un extra assente si mostra vuoto.
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value != null ? value : "";
    }
}
