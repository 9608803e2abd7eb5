/*
 * Titles the toolbar from the TITOLO extra, loads the URL extra into a WebView with JavaScript
 * enabled, finishes on the up arrow, and destroys the WebView when the activity is destroyed.
 */
package it.mic.rassegnastampalib.custom;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.mic.rassegnastampalib.R;

/**
 * Pagina web personalizzata del menu laterale: titolo (extra TITOLO) e indirizzo (extra URL).
 */
public class CustomWebActivity extends AppCompatActivity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional in the layout. Without it, neither the title nor the up arrow is
        // set.
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            String titolo = getIntent().getStringExtra("TITOLO");
            if (titolo != null) {
                toolbar.setTitle(titolo);
            }
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.webViewCustom);
        webView.getSettings().setJavaScriptEnabled(true);
        // i link si aprono dentro la WebView e non nel browser
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("URL");
        // A missing or empty URL leaves the WebView blank.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the activity's own teardown.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
