/*
 * Hosts one ArticleFragment that shows a single news item. The PAR_NOTIZIA, PAR_TESTATA and
 * PAR_ZOOM extras from the launching intent become the fragment's arguments. When a ConflictEntry
 * masthead is passed, the toolbar shows its label, and its up arrow behaves like back. A back
 * press is first offered to the fragment to leave fullscreen, then to close its zoom menu. Only
 * when neither consumes it does the activity stop MainActivity's shared speech controller and
 * finish. Speech already playing is also stopped when the activity is created.
 */
package it.mic.rassegnastampalib;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.article.ui.ArticleFragment;

import it.mic.rassegnastampalib.main.MainActivity;

import app.headlines.ConflictEntry;

public class TestoNotiziaActivity extends AppCompatActivity {
	private ArticleFragment notiziaFragment = null;
	private void initFragment(Intent intent) {
		Bundle bundle = new Bundle();
		// A missing masthead extra leaves testata null, so the toolbar keeps its default setup. A
		// missing zoom extra is passed on as 0.
		ConflictEntry testata = (ConflictEntry)intent.getSerializableExtra("PAR_TESTATA");
		bundle.putSerializable("PAR_NOTIZIA", intent.getSerializableExtra("PAR_NOTIZIA"));
		bundle.putSerializable("PAR_TESTATA", testata);
		bundle.putInt("PAR_ZOOM", intent.getIntExtra("PAR_ZOOM", 0));
		if ((testata!=null)) {
			Toolbar toolbarTestoNotizia = findViewById(R.id.toolbar);
			if (toolbarTestoNotizia!=null) {
				toolbarTestoNotizia.setTitleTextColor(Color.WHITE);
				toolbarTestoNotizia.setTitle(testata.label);
				setSupportActionBar(toolbarTestoNotizia);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				toolbarTestoNotizia.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
		}
		// After recreation the fragment manager has restored the fragment itself: adding it again
		// would stack a second copy.
		notiziaFragment = (ArticleFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentTestoNotizia);
		if (notiziaFragment != null) return;
		notiziaFragment = new ArticleFragment();
		notiziaFragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentTestoNotizia, notiziaFragment).commit();
	}

	@Override
	public void onBackPressed() {
		// Order matters: each call returns true when it handled the press, so one back press
		// undoes one level, fullscreen before the zoom menu.
		if ((notiziaFragment != null)&&(notiziaFragment.exitFullscreen())) return;
		if ((notiziaFragment != null)&&(notiziaFragment.collapseZoomMenu())) return;
		// Clears the fragment's fullscreen container before the activity goes away.
		if (notiziaFragment != null) notiziaFragment.fullscreenContainer = null;
		if (MainActivity.speechController != null) MainActivity.speechController.stopIfSpeaking(2, true);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testo_notizia);
		if (MainActivity.speechController != null) MainActivity.speechController.stopIfSpeaking(0, true);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initFragment(getIntent());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// The container is cleared only when the fragment reports that it was in fullscreen and
		// has now left it.
		if ((notiziaFragment != null)&&(notiziaFragment.exitFullscreen()))
			notiziaFragment.fullscreenContainer = null;
		super.onStop();
	}
}
