/*
 * Settings screen built from the preferenze XML resource. While resumed it listens to the shared
 * preferences and raises ImpostazioniActivity.configurazioniModificate for a change to any key
 * shown on this screen. Three preferences get click handlers: one opens the ordering screen, and
 * one asks the hosting ImpostazioniActivity to reload the entries. The privacy one, visible only
 * when BannerAdController reports it is needed, opens the privacy options.
 */
package app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.ads.BannerAdController;
import it.mic.rassegnastampalib.R;
import it.mic.rassegnastampalib.impostazioni.ImpostazioniActivity;
import it.mic.rassegnastampalib.impostazioni.ordine.ImpostazioniTestateActivity;

/**
 * Schermata delle impostazioni (res/xml/preferenze.xml). Ogni modifica imposta
 * {@link ImpostazioniActivity#configurazioniModificate}, cosi' MainActivity rilegge tutto.
 */
public class ImpostazioniFragment extends PreferenceFragmentCompat {

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, so a listener created
     * inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // solo le impostazioni di questa schermata, non i valori scritti in background
                    if (findPreference(key) != null) {
                        ImpostazioniActivity.configurazioniModificate = true;
                    }
                }
            };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferenze, rootKey);

        // Each key used here must exist in the XML, because findPreference returns null for an
        // unknown key. Returning true marks the click as handled.
        findPreference("impostazioni_ordine_testate").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(getActivity(), ImpostazioniTestateActivity.class));
                        return true;
                    }
                });
        // The cast requires the hosting activity to be an ImpostazioniActivity.
        findPreference("impostazioni_ricarica_testate").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((ImpostazioniActivity) getActivity()).ricaricaConfigurazioniTestate(getView());
                        return true;
                    }
                });
        Preference privacy = findPreference("impostazioni_privacy");
        // Visibility is read once, when the screen is built.
        privacy.setVisible(BannerAdController.privacyOptionsRequired.get());
        privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BannerAdController.showPrivacyOptions(getActivity(),
                        getPreferenceManager().getSharedPreferences());
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so changes are tracked only while the
        // screen is in front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
        super.onPause();
    }
}
