/*
 * Capacitor plugin named Buchon that gives the web layer speech dictation, text-to-speech, alarm
 * scheduling and permission checks. Dictation launches the system recognizer and answers through
 * dictadoResultado. hablar, voces and probarVoz share one lazily created TextToSpeech engine
 * through conVoz, which queues their work in alListo until initialisation finishes and tracks
 * waiting calls in esperando; parar and handleOnDestroy clear or shut down that shared state.
 * programar delegates to Alarmas.programarEvento, while permisos and abrirAjustes report and open
 * notification and alarm permissions.
 */
package ar.com.prinevan.buchon;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Puente Capacitor ↔ web para todo lo que el webview no alcanza solo: dictar,
 * hablar con voz de este teléfono, programar las alarmas en el AlarmManager del
 * sistema y leer/abrir los permisos que hacen falta.
 */
@CapacitorPlugin(
    name = "Buchon",
    permissions = { @Permission(alias = "notificaciones",
        strings = { Manifest.permission.POST_NOTIFICATIONS }) })
public class BuchonPlugin extends Plugin {

    // Created on first demand by conVoz and dropped on failed initialisation or in
    // handleOnDestroy.
    private TextToSpeech tts;
    // True only after initialisation reported SUCCESS; queued work runs only then.
    private boolean ttsListo;
    // Work requested before the engine is ready; emptied by the init listener and by parar.
    private final List<Runnable> alListo = new ArrayList<>();
    private final List<PluginCall> esperando = new ArrayList<>(); // calls answered by alListo

    @Override
    public void load() {
        // Runs when the plugin loads, passing the context to AlarmaReceiver.crearCanales.
        AlarmaReceiver.crearCanales(getContext());
    }

    // --- DICTADO: el reconocimiento de voz del teléfono, en español ---

    @PluginMethod
    public void dictar(PluginCall call) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("idioma", "es-AR"))
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Decí tu evento")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Without a recognizer activity, starting the intent would throw, so the call is rejected
        // up front.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Este teléfono no tiene reconocimiento de voz.");
            return;
        }
        // The string must match the name of the @ActivityCallback method that receives the result.
        startActivityForResult(call, intent, "dictadoResultado");
    }

    // Devuelve lo dicho como texto (o null si no hubo resultado)
    @ActivityCallback
    private void dictadoResultado(PluginCall call, ActivityResult r) {
        // call can be null when Capacitor no longer holds the saved call.
        if (call == null) return;
        JSObject out = new JSObject();
        ArrayList<String> resultados = r.getData() == null
            ? null : r.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // texto is null when the user cancelled or the recognizer returned nothing.
        out.put("texto", resultados != null && !resultados.isEmpty() ? resultados.get(0) : null);
        call.resolve(out);
    }

    // --- VOZ: leer lo dicho con una voz de este teléfono ---

    private void conVoz(Runnable accion, PluginCall call) {
        if (tts != null && ttsListo) { accion.run(); return; }
        alListo.add(accion);
        if (call != null) esperando.add(call);
        // Only the first request creates the engine; later ones just queue while it initialises.
        if (tts != null) return; // ya se está inicializando
        tts = new TextToSpeech(getContext(), status -> {
            if (tts == null) return; // handleOnDestroy ran before initialisation finished
            ttsListo = status == TextToSpeech.SUCCESS;
            // The queue is copied and emptied before anything runs.
            List<Runnable> pendientes = new ArrayList<>(alListo);
            alListo.clear();
            if (!ttsListo) {
                // Resetting tts lets the next request try to start the engine again; queued
                // actions are dropped and every call waiting on them is rejected.
                tts = null;
                for (PluginCall c : esperando) c.reject("Este teléfono no tiene voz para leer.");
            } else {
                // Each queued action resolves its own call, so esperando is only cleared
                // afterwards.
                for (Runnable r : pendientes) r.run();
            }
            esperando.clear();
        });
    }

    @PluginMethod
    public void hablar(PluginCall call) {
        String texto = call.getString("texto", "");
        // Passing null keeps this call out of esperando: it is resolved right away, before speech
        // starts, and is not rejected if the engine fails.
        conVoz(() -> {
            // Null name and speed make Voz.aplicar use the saved voice and speed.
            Voz.aplicar(getContext(), tts, null, null);
            // QUEUE_FLUSH drops anything still being spoken.
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "ayuda");
        }, null);
        call.resolve();
    }

    @PluginMethod
    public void voces(PluginCall call) {
        conVoz(() -> {
            JSArray lista = new JSArray();
            try {
                // Only Spanish voices are listed; an exception keeps whatever was collected before
                // it.
                Set<Voice> all = tts.getVoices();
                if (all != null) for (Voice v : all) {
                    Locale l = v.getLocale();
                    if (l == null || !"es".equals(l.getLanguage())) continue;
                    JSObject o = new JSObject();
                    o.put("nombre", v.getName());
                    o.put("pais", l.getCountry());
                    o.put("instalada", !v.getFeatures().contains(
                        TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
                    o.put("red", v.isNetworkConnectionRequired());
                    lista.put(o);
                }
            } catch (Exception ignored) {}
            JSObject out = new JSObject();
            out.put("voces", lista);
            // The saved choices are returned too, defaulting to "" and "normal".
            out.put("elegida", Voz.prefs(getContext()).getString("voz", ""));
            out.put("velocidad", Voz.prefs(getContext()).getString("velocidad", "normal"));
            call.resolve(out);
        }, call);
    }

    @PluginMethod
    public void probarVoz(PluginCall call) {
        String nombre = call.getString("voz", "");
        String vel = call.getString("velocidad", "normal");
        String texto = call.getString("texto", "Buchon te avisa: Dentista, a las 10:00.");
        conVoz(() -> {
            // The requested voice and speed are applied without being saved; guardarVoz stores
            // them.
            Voz.aplicar(getContext(), tts, nombre, vel);
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "prueba");
            // Resolved once speech is queued, not when it ends.
            call.resolve();
        }, call);
    }

    @PluginMethod
    public void guardarVoz(PluginCall call) {
        // The saved values are what hablar applies later.
        Voz.guardar(getContext(),
            call.getString("voz", ""), call.getString("velocidad", "normal"));
        call.resolve();
    }

    @PluginMethod
    public void bajarVoces(PluginCall call) {
        Context c = getContext();
        try { // instalar los datos de voz; si no se puede, abrir los ajustes de voz
            // If the install intent cannot be started, the text-to-speech settings screen is
            // opened instead.
            c.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            c.startActivity(new Intent("com.android.settings.TTS_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    @PluginMethod
    public void parar(PluginCall call) {
        // Dropping queued actions keeps speech requested before the engine was ready from starting
        // later; the calls waiting on them are rejected.
        alListo.clear();
        for (PluginCall c : esperando) c.reject("Se paró la voz.");
        esperando.clear();
        // stop interrupts current speech but keeps the engine for later requests.
        if (tts != null) tts.stop();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) { tts.shutdown(); tts = null; }
    }

    // --- ALARMAS: programar los avisos de un evento en el sistema ---

    @PluginMethod
    public void programar(PluginCall call) {
        String evento = call.getString("evento");
        // evento is required because it identifies the set of alarms being replaced.
        if (evento == null) { call.reject("Falta el evento."); return; }
        try {
            // A missing list defaults to empty, which just cancels the event's existing alarms.
            JSArray avisos = call.getArray("alarmas", new JSArray());
            Alarmas.programarEvento(getContext(), evento, avisos);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudieron programar los avisos: " + e.getMessage());
        }
    }

    // --- PERMISOS: estado real, pedido explícito y atajo a los ajustes ---

    @PluginMethod
    public void permisos(PluginCall call) {
        // The system prompt appears only when pedir is true, on API 33 or later, and the
        // permission is not yet granted; otherwise the current state is returned at once.
        if (Boolean.TRUE.equals(call.getBoolean("pedir", false))
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notificaciones") != PermissionState.GRANTED) {
            // permisosRespuesta gets the call after the user answers and reports the state
            // whatever the choice.
            requestPermissionForAlias("notificaciones", call, "permisosRespuesta");
            return;
        }
        call.resolve(estadoPermisos());
    }

    @PermissionCallback
    private void permisosRespuesta(PluginCall call) {
        call.resolve(estadoPermisos());
    }

    private JSObject estadoPermisos() {
        Context c = getContext();
        JSObject out = new JSObject();
        out.put("notificaciones", NotificationManagerCompat.from(c).areNotificationsEnabled());
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no grant, so this reports true.
        out.put("exactas", Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Full-screen intents need a separate grant only from API 34, so older versions report
        // true.
        out.put("pantalla", Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent());
        return out;
    }

    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        String cual = call.getString("cual", "");
        Context c = getContext();
        Intent intent;
        Uri app = Uri.parse("package:" + c.getPackageName());
        // Example: cual "pantalla" on API 33 fails its check and falls through to the notification
        // settings screen.
        if ("exactas".equals(cual) && Build.VERSION.SDK_INT >= 31) {
            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, app);
        } else if ("pantalla".equals(cual) && Build.VERSION.SDK_INT >= 34) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, app);
        } else if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the chosen screen cannot be opened, the app details screen is used instead.
        try { c.startActivity(intent); }
        catch (Exception e) {
            c.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }
}
