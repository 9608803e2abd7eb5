/*
 * Drives text-to-speech reading of either headlines or an article's text, and relays speech
 * progress to the matching fragment. It can also hold a partial wake lock while speaking. The
 * constructor starts the engine with this object as init listener, and onInit picks Italian when
 * available and only then attaches the progress listener. A static mode records whether headlines
 * (1) or text (2) were last requested, and canRead and stopIfSpeaking compare against it. Public
 * speech methods are synchronized, while the progress callbacks post fragment updates through
 * runOnUiThread.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import app.article.ui.ArticleFragment;
import app.article.ui.HeadlineSelector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.settings.AppSettings;

import java.util.HashMap;
import java.util.Locale;

public class ActivityTracker implements TextToSpeech.OnInitListener {
    //  variabile che indica cosa posso fare ora: leggere i titoli o il testo...
    //  1 --> titoli
    //  2 --> text
    private static int mode = 1;

    /**
     * Parameter maps passed to TextToSpeech.speak. The utterance ids they carry are what the
     * progress listener compares to decide which fragment to update.
     */
    private static final HashMap titleParams = new HashMap<>();
    private static final HashMap textParams = new HashMap<>();

    /**
     * titleFragment is fixed at construction. textFragment is replaced by each speak call that
     * passes a non-null fragment and is cleared by shutdown.
     */
    private HeadlineSelector titleFragment = null;
    private ArticleFragment textFragment = null;

    static {
        titleParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "IT.MIC.RS.LEGGI.TITOLI");
        textParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "IT.MIC.RS.LEGGI.TESTO");
    }

    private TextToSpeech tts = null;
    private PowerManager.WakeLock wakeLock = null;

    public ActivityTracker(HeadlineSelector titleFragment,Context context) {

        //  inizializzo il tts
        this.titleFragment = titleFragment;
        // tts is assigned only after the TextToSpeech constructor returns, and onInit returns
        // early while tts is still null.
        this.tts = new TextToSpeech(context, this);

        // Creates the wake lock now when background reading is on and the API level allows it.
        updateWakeLock(context);
    }

    private void attachListener() {
        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
                // The lock is acquired at every utterance start, including each chunk of a split
                // text. onDone, onError and onStop release it only while isHeld reports true.
                if (AppSettings.backgroundReading) {
                    if (wakeLock != null) {
                        wakeLock.acquire();
                    }
                }
                // All chunks of one text share the same utterance id, so this branch runs once per
                // chunk, not once per text.
                if(utteranceId.equals("IT.MIC.RS.LEGGI.TITOLI"))
                {
                    if(titleFragment != null) {
                        Activity activity = titleFragment.getActivity();
                        if (activity != null) {
                            // The update runs on the UI thread, and titleFragment is checked again
                            // inside run before use.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (titleFragment != null)
                                        titleFragment.setSpeaking(Boolean.TRUE);
                                }
                            });
                        }
                    }
                }
                else if(utteranceId.equals("IT.MIC.RS.LEGGI.TESTO"))
                {
                    // Copied to a local so the activity lookup uses one fragment even if speak or
                    // shutdown replaces the field meanwhile. run re-reads the field and can find
                    // null after shutdown.
                    final ArticleFragment fragment = textFragment;
                    if(fragment != null)
                    {
                        Activity activity = fragment.getActivity();
                        if(activity != null)
                        {
                            // Audio state 1 is set on start; onDone, onError and onStop all set
                            // state 2.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(textFragment != null)
                                        textFragment.setAudioState(1);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if (AppSettings.backgroundReading) {
                    // Releasing only a held lock avoids the RuntimeException that
                    // PowerManager.WakeLock.release throws on an under-locked lock.
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                if(utteranceId.equals("IT.MIC.RS.LEGGI.TITOLI"))
                {
                    if(titleFragment != null)
                    {
                        Activity activity = titleFragment.getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(titleFragment != null)
                                        titleFragment.setSpeaking(Boolean.FALSE);
                                }
                            });
                        }
                    }
                }
                else if(utteranceId.equals("IT.MIC.RS.LEGGI.TESTO"))
                {
                    final ArticleFragment fragment = textFragment;
                    if(fragment != null)
                    {
                        Activity activity = fragment.getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(textFragment != null)
                                        textFragment.setAudioState(2);
                                }
                            });
                        }
                    }
                }
            }

            // An error ends the utterance the same way completion does: the lock is released and
            // the fragment is told speaking stopped.
            @Override
            public void onError(String utteranceId) {
                if (AppSettings.backgroundReading) {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                if(utteranceId.equals("IT.MIC.RS.LEGGI.TITOLI"))
                {
                    if(titleFragment != null)
                    {
                        Activity activity = titleFragment.getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(titleFragment != null)
                                        titleFragment.setSpeaking(Boolean.FALSE);
                                }
                            });
                        }
                    }
                }
                else if(utteranceId.equals("IT.MIC.RS.LEGGI.TESTO"))
                {
                    final ArticleFragment fragment = textFragment;
                    if(fragment != null)
                    {
                        Activity activity = fragment.getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(textFragment != null)
                                        textFragment.setAudioState(2);
                                }
                            });
                        }
                    }
                }
            }

            // The engine calls onStop when stop() interrupts an utterance or a QUEUE_FLUSH drops
            // it, and it resets the same UI state as completion.
            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                if (AppSettings.backgroundReading) {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
                if(utteranceId.equals("IT.MIC.RS.LEGGI.TITOLI"))
                {
                    if(titleFragment != null)
                    {
                        Activity activity = titleFragment.getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(titleFragment != null)
                                        titleFragment.setSpeaking(Boolean.FALSE);
                                }
                            });
                        }
                    }
                }
                else if(utteranceId.equals("IT.MIC.RS.LEGGI.TESTO"))
                {
                    final ArticleFragment fragment = textFragment;
                    if(fragment != null)
                    {
                        Activity activity = fragment.getActivity();
                        if(activity != null)
                        {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(textFragment != null)
                                        textFragment.setAudioState(2);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Speaks the text in chunks of at most 3999 characters under the utterance id for the
     * requested mode.
     * Returns false only when the engine is gone.
     */
    public synchronized boolean speak(String text, int requestedMode, ArticleFragment textFragment) {
        // After shutdown the engine is gone; the failure is recorded to Crashlytics instead of
        // thrown.
        if (this.tts == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("LettoreTesto: leggi: s_tts null"));
            return false;
        }
        // The mode is set before speaking, so canRead and stopIfSpeaking compare against the new
        // request.
        ActivityTracker.mode = requestedMode;
        // A null fragment keeps the previously stored textFragment, so headline reads leave it in
        // place.
        if(textFragment != null)
            this.textFragment = textFragment;
        // the text is spoken in chunks of at most 3999 characters
        int totalLen = text.length();
        String finalText = text;
        String remaining = "";
        // For 9000 characters, the first 3999 flush the queue, then the loop queues 3999 and 1002
        // more with QUEUE_ADD.
        if (totalLen > 3999) {
            finalText = text.substring(0, 3999);
            remaining = text.substring(finalText.length());
        }

        // A mode other than 1 or 2 speaks nothing, yet the loop still runs and true is still
        // returned.
        if (requestedMode == 1) {
            // QUEUE_FLUSH drops whatever is queued or speaking, so a new request replaces the old
            // one.
            this.tts.speak(finalText, TextToSpeech.QUEUE_FLUSH, titleParams);
        } else if (requestedMode == 2) {
            this.tts.speak(finalText, TextToSpeech.QUEUE_FLUSH, textParams);
        }

        // Each pass takes at most 3999 more characters and appends them behind the earlier chunks.
        while (remaining.length() > 0) {
            text = remaining;
            totalLen = text.length();
            finalText = text;
            remaining = "";
            if (totalLen > 3999) {
                finalText = text.substring(0, 3999);
                remaining = text.substring(finalText.length());
            }

            if (requestedMode == 1) {
                this.tts.speak(finalText, TextToSpeech.QUEUE_ADD, titleParams);
            } else if (requestedMode == 2) {
                this.tts.speak(finalText, TextToSpeech.QUEUE_ADD, textParams);
            }
        }

        // The result codes from tts.speak are not checked, so true only means the engine existed.
        return true;
    }

    public void updateWakeLock(Context context) {
        // Below API 23 no lock is ever created, so every wakeLock check on those devices sees
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // While background reading is on a lock is created once and kept, since an utterance may
        // hold it. When it is off, any held lock is released and dropped.
        if (AppSettings.backgroundReading) {
            // The PowerManager is fetched on each call but used only when no lock exists yet.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (this.wakeLock == null)
                this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RS:TTS:WakelockTag");
        } else if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            this.wakeLock = null;
        }
    }

    /**
     * tts is assigned only in the constructor, so after shutdown speak and canRead return false
     * and onInit returns early. A new tracker is needed to read again.
     */
    public synchronized void shutdown() {
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
            this.tts = null;
            this.textFragment = null;
            // the stop callback may never arrive after shutdown, so the lock is released here
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
    }

    /**
     * A toggle. If the requested mode is already speaking, speech stops and false is returned, so
     * a second request acts as stop; speech in the other mode is stopped and true returned.
     * Example: with mode 1 speaking, canRead(1) stops and returns false, while canRead(2) stops
     * and returns true. The mode itself is not changed here.
     */
    public synchronized boolean canRead(int requestedMode) {
        if (this.tts == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("LettoreTesto: siPuoLeggere: s_tts null"));
            return false;
        }
        if (ActivityTracker.mode == requestedMode) {
            //  questo è il fragment che sta già avendo il focus
            if (this.tts.isSpeaking()) {
                //  dunque lo fermo
                this.tts.stop();
                return false;
            } else {
                return true;
            }
        } else {
            if (this.tts.isSpeaking())
                this.tts.stop();
            return true;
        }
    }

    /**
     * fragmentCode 0 matches any mode. Speech stops when forced, or when performShutdown is true;
     * otherwise speech keeps playing.
     */
    public synchronized void stopIfSpeaking(int fragmentCode, boolean forced) {

        if (fragmentCode == 0 || ActivityTracker.mode == fragmentCode) {
            boolean keepAlive = AppSettings.backgroundReading;
            // With background reading on at API 23 or above, performShutdown is false and only a
            // forced call stops speech. On API 22 it is always true.
            boolean performShutdown = !keepAlive || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

            if (!forced && !performShutdown) {
                return;
            }
            if (this.tts != null) {
                // Engine exceptions are recorded rather than propagated to the caller.
                try {
                    if (this.tts.isSpeaking()) {
                        this.tts.stop();
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }

    @Override
    public void onInit(int initStatus) {

        // Skips setup once shutdown has cleared tts.
        if (this.tts == null)
            return;

        if (initStatus == TextToSpeech.SUCCESS) {
            int status = this.tts.isLanguageAvailable(Locale.ITALIAN);
            // isLanguageAvailable returns negative codes for missing data or an unsupported
            // language, and 0 or above when the language is available. Otherwise the engine's
            // default language stays.
            if (status >= 0) {
                try {
                    tts.setLanguage(Locale.ITALIAN);
                } catch (Exception exc) {
                    FirebaseCrashlytics.getInstance().recordException(exc);
                }
            }
            // The progress listener is attached only after a successful init. After a failure, the
            // fragments receive no progress updates and onStart never acquires the wake lock.
            this.attachListener();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("TTS: Inizializzaione fallita."));
            Log.e("TTS", "TTS: Inizializzaione fallita.");
        }
    }
}
