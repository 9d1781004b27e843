/*
 * Stores the chosen voice name and speed label in their own preferences file and applies them to a
 * TextToSpeech instance. aplicar uses an installed voice with the requested or saved name when one
 * exists, otherwise Argentine Spanish falling back to plain Spanish, and then sets the rate from
 * factor.
 */
package ar.com.prinevan.buchon;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/** La voz con la que Buchon te avisa: cuál del teléfono y a qué velocidad. */
public final class Voz {
    static final String PREFS = "buchon_ajustes";

    private Voz() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void guardar(Context c, String voz, String velocidad) {
        // Null values are stored as the defaults that readers use, "" and "normal".
        prefs(c).edit().putString("voz", voz == null ? "" : voz)
            .putString("velocidad", velocidad == null ? "normal" : velocidad).apply();
    }

    /**
     * Any label other than "lenta" or "rapida", including null and "normal", gives the normal rate
     * 1.0.
     */
    static float factor(String velocidad) {
        if ("lenta".equals(velocidad)) return 0.8f;
        if ("rapida".equals(velocidad)) return 1.25f;
        return 1.0f;
    }

    /** Pone la voz pedida (o la guardada) si está instalada; si no, español. Y la velocidad. */
    static void aplicar(Context c, TextToSpeech t, String nombre, String velocidad) {
        // Null arguments mean use the saved values; an empty name skips the voice search.
        if (nombre == null) nombre = prefs(c).getString("voz", "");
        if (velocidad == null) velocidad = prefs(c).getString("velocidad", "normal");
        boolean puesta = false;
        if (nombre != null && !nombre.isEmpty()) {
            try {
                Set<Voice> all = t.getVoices();
                if (all != null) for (Voice v : all) {
                    if (nombre.equals(v.getName()) && !v.getFeatures().contains(
                        TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                        puesta = t.setVoice(v) == TextToSpeech.SUCCESS;
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }
        // puesta stays false when the voice is absent or not installed, setVoice rejects it, or
        // getVoices throws.
        if (!puesta) {
            // es-AR is tried first; missing data or no support falls back to generic Spanish.
            int r = t.setLanguage(new Locale("es", "AR"));
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                t.setLanguage(new Locale("es"));
            }
        }
        t.setSpeechRate(factor(velocidad));
    }
}
