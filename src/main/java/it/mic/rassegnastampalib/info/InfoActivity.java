/*
 * Information screen: it shows the installed version and wires four actions: email, a web page,
 * sharing the app and rating it. The email subject and the version label both come from the
 * package manager, each with its own fallback when the lookup fails. The web button takes its URL
 * from the view's tag. Sharing logs an analytics "share" event and then sends a plain-text message
 * built by createShareIntent. RatingHelper is consulted on every start and may show its prompt
 * then.
 */
package it.mic.rassegnastampalib.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.mic.rassegnastampalib.R;

import app.settings.AppSettings;

import rating.RatingHelper;

public class InfoActivity extends AppCompatActivity {
	private Intent createShareIntent() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// The final share text is this message followed by AppSettings.shareText.
		String testo = "Ciao,\n ho scaricato " + AppSettings.appName + " sul mio Android.\n\n"+
			        "Ci sono tutte le ultime notizie delle migliori testate giornalistiche. E' anche possibile farsi leggere in automatico i titoli e il testo delle notizie.\n"
					+"E' completamente GRATUITO e disponibile per Android 2.3 e successivo.\n\n";
		// The intent is started directly, not through a chooser, so the system decides how to
		// offer the targets.
		share.putExtra(Intent.EXTRA_TEXT, testo+AppSettings.shareText);
		share.putExtra(Intent.EXTRA_SUBJECT, AppSettings.appName);
		return share;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar!=null) {
			toolbar.setTitleTextColor(Color.WHITE);
			toolbar.setSubtitleTextColor(Color.WHITE);
			toolbar.setTitle("Informazioni");
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		String versione = null;
		{
			// mostro la versione corrente
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The label falls back to "<indefinita>" both when the package lookup throws and when
			// versionName is null, so setText never receives "Versione null".
			if (pInfo!=null) versione = pInfo.versionName;
			if (versione == null) {
				versione = "<indefinita>";
			}
			((TextView)findViewById(R.id.textViewVersione)).setText("Versione " + versione);
		}

		findViewById(R.id.buttonInfoMail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The
				// recipient goes in EXTRA_EMAIL instead of the URI.
				Intent email = new Intent(Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:"));
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@mail.example"});
				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				// Here the fallback is "nd", so the subject reads, for example, "<app name> - ver.
				// nd" when the lookup fails.
				String versione = pInfo!=null?pInfo.versionName:"nd";
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.custom_nome_app) + " - ver. " + versione);
				email.putExtra(Intent.EXTRA_TEXT, "");
				try {
					startActivity(Intent.createChooser(email, "Invia una mail..."));
				} catch (android.content.ActivityNotFoundException ex) {
					// Reached when no email app can handle the chooser. A toast replaces a crash.
					Toast.makeText(InfoActivity.this, "No hai installato un client di posta.",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.buttonInfoWeb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The URL comes from the button's tag, so the layout must set one there.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag().toString()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A fixed browser package is tried first. The catch below clears the package so
				// that any app that handles ACTION_VIEW can open the link.
				intent.setPackage("com.android.chrome");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// Chrome browser presumably not installed so allow user to choose instead
					intent.setPackage(null);
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.textViewCondividi).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
		    	bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "App");
				FirebaseAnalytics.getInstance(getBaseContext()).logEvent("share", bundle);
				startActivity(createShareIntent());
			}
		});

		findViewById(R.id.textViewVota).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the rating page is delegated entirely to RatingHelper, and it works from
				// this activity as its context.
				RatingHelper.openRatingPage(InfoActivity.this);
			}
		});
	}

	@Override
    public void onStart() {
        super.onStart();
		// Runs on every start, so RatingHelper decides each time whether its prompt is due.
		RatingHelper.showIfDue(this);
    }

}
