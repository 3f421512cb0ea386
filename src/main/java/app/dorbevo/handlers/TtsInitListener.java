/*
 * Sets up the activity's text-to-speech engine once it reports ready, preferring Mexican Spanish.
 */
package app.dorbevo.handlers;

import android.speech.tts.TextToSpeech;

import app.dorbevo.provisioner.MainActivity;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;

    public TtsInitListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(final int status) {
        // 0 is TextToSpeech.SUCCESS. On any other status, or when there is no engine, nothing is
        // configured.
        if (status == 0) {
            if (this.activity.voiceEngine != null) {
                final Locale locale = new Locale("es", "MX");
                final int language = this.activity.voiceEngine.setLanguage(locale);
                // -1 and -2 are LANG_MISSING_DATA and LANG_NOT_SUPPORTED, and either one switches
                // to Spain Spanish.
                if (language == -1 || language == -2) {
                    this.activity.voiceEngine.setLanguage(new Locale("es", "ES"));
                }
                // Rate 0.95 and pitch 1.0 are applied whichever language was accepted.
                this.activity.voiceEngine.setSpeechRate(0.95f);
                this.activity.voiceEngine.setPitch(1.0f);
            }
        }
    }
}
