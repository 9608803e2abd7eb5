/*
 * Reads the stored theme choice into AppSettings.themeMode when the process starts and pushes it
 * to the platform night mode. The value 0 means light, 1 means dark, and any other number follows
 * the system. Before reading, it migrates an older boolean dark-theme key into the numeric one.
 * Below Android S the mode goes through AppCompatDelegate, and from S on it goes through
 * UiModeManager's per-application night mode.
 */
package it.mic.rassegnastampalib;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.settings.AppSettings;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
        super.onCreate();
        applyTheme();
	}

    /** Applies impostazioni_tema: at process start and, from MainActivity, when it changes. */
    public void applyTheme() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // The choice is stored as a string, so a value that is not numeric throws
            // NumberFormatException here and lands in the catch below.
            AppSettings.themeMode = Integer.parseInt(settings.getString("impostazioni_tema", "0"));
            // migrazione: vecchia impostazione di tema scuro
            if (settings.contains("impostazioni_tema_scuro")) {
                boolean scuro = settings.getBoolean("impostazioni_tema_scuro", false);
                // A true old flag becomes "1", and the old key is removed in the same edit. A
                // false flag only drops the old key, so the existing impostazioni_tema value
                // stands.
                if (scuro) {
                    AppSettings.themeMode = 1;
                    settings.edit().putString("impostazioni_tema","1").remove("impostazioni_tema_scuro").apply();
                } else {
                    settings.edit().remove("impostazioni_tema_scuro").apply();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing falls back to light and is reported to
            // Crashlytics.
            AppSettings.themeMode = 0;
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            if (AppSettings.themeMode==0) {
                // setDefaultNightMode applies to running activities, so it is called only when the
                // mode actually differs.
                if (nightMode != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            } else if (AppSettings.themeMode==1) {
                if (nightMode != AppCompatDelegate.MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
            } else {
                if (nightMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
            }
        } else {
            // From S on, the mode is set on every call. Values other than 0 and 1 map to
            // MODE_NIGHT_AUTO.
            UiModeManager manager = (UiModeManager) getApplicationContext().getSystemService(Context.UI_MODE_SERVICE);
            int nightMode = manager.getNightMode();
            if (AppSettings.themeMode == 0) {
                manager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
            } else if (AppSettings.themeMode == 1) {
                manager.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES);
            } else {
                manager.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO);
            }
        }
	}

}
