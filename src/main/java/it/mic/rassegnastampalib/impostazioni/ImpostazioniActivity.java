/*
 * Settings screen: it sets up the toolbar, places ImpostazioniFragment in content_frame, and logs
 * an analytics "activity" event each time it starts. The static configurazioniModificate flag is
 * shared with ImpostazioniTestateActivity, which saves the masthead list on back only when the
 * flag is true. This class only declares the flag, starting at false.
 * ricaricaConfigurazioniTestate takes a View, so it can serve as a click handler: it zeroes the
 * stored data_testate_online value and shows a confirmation dialog.
 */
package it.mic.rassegnastampalib.impostazioni;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.mic.rassegnastampalib.R;

import app.settings.ImpostazioniFragment;

public class ImpostazioniActivity extends AppCompatActivity {
	public static boolean configurazioniModificate = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.impostazioni);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar!=null) {
            toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,new ImpostazioniFragment()).commit();
    }
	@Override
	public void onStart() {
		super.onStart();
		Bundle bundle = new Bundle();
    	bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "impostazioni");
		FirebaseAnalytics.getInstance(this).logEvent("activity", bundle);
	 }

	public void ricaricaConfigurazioniTestate(View v) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// apply writes asynchronously, so the dialog shows without waiting for the write.
		settings.edit().putLong("data_testate_online", 0).apply();
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_ricarica_testate);
		final Button buttonOk = dialog.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
