/*
 * Robolectric tests of the plugin's calls made as the page makes them, through Pagina, which sends
 * bridge messages and reads the replies. Calls whose answer waits on the voice engine or on
 * another activity go out with enviar, and the test then plays that other side: motorListo
 * delivers the engine's onInit, receiveResult returns the recognizer's result,
 * onRequestPermissionsResult delivers the permission answer; only then is respuesta read. Shadow
 * voices, alarm and notification state are set before the Pagina or call that reads them, and
 * disparos is also used by AlarmaTest.
 */
package ar.com.prinevan.buchon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BuchonPluginTest {

    /**
     * Language comes from the first two characters of the name; a voice not installed is marked as
     * needing the network and carries KEY_FEATURE_NOT_INSTALLED, which the plugin reports as
     * "instalada" false and "red" true.
     */
    private static Voice voz(String nombre, String pais, boolean instalada) {
        return new Voice(nombre, new Locale(nombre.substring(0, 2), pais), Voice.QUALITY_HIGH,
            Voice.LATENCY_NORMAL, !instalada,
            instalada ? Set.of() : Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
    }

    /** Plays the phone's voice engine: it tells the plugin it is ready (or that it failed). */
    private static TextToSpeech motorListo(int estado) {
        // The plugin's engine is the last TextToSpeech the shadow saw created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(estado);
        // Runs the work the engine's answer posted to the plugin and main threads.
        Pagina.esperar();
        return tts;
    }

    private static int velocidad(TextToSpeech tts) {
        // TextToSpeech keeps the speech rate in its private mParams bundle as a whole number times
        // 100, so setSpeechRate(1.25f) reads back as 125.
        return ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate");
    }

    @Test
    public void dictarDevuelveLoDichoONullYSinReconocedorRechaza() throws Exception {
        Pagina p = new Pagina();
        // No activity handles ACTION_RECOGNIZE_SPEECH yet, so the call is rejected at once.
        JSONObject r = p.llamar("dictar", "{}");
        assertFalse(r.getBoolean("success"));
        assertEquals("Este teléfono no tiene reconocimiento de voz.",
            r.getJSONObject("error").getString("message"));

        // Registers a recognizer so the speech intent resolves.
        ResolveInfo reconocedor = new ResolveInfo();
        reconocedor.activityInfo = new android.content.pm.ActivityInfo();
        reconocedor.activityInfo.packageName = "com.google.android.googlequicksearchbox";
        reconocedor.activityInfo.name = "Reconocedor";
        shadowOf(p.activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), reconocedor);
        ShadowActivity pantalla = shadowOf(p.activity);

        // Sent without waiting, since the answer only comes back with the activity result.
        p.enviar("dictar", "{}");
        Intent pedido = pantalla.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.getAction());
        // Without "idioma" the request asks for es-AR.
        assertEquals("es-AR", pedido.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> dicho = new ArrayList<>(List.of("dentista el martes a las diez"));
        // The first result string becomes "texto".
        pantalla.receiveResult(pedido, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, dicho));
        assertEquals("dentista el martes a las diez", p.respuesta().getJSONObject("data").getString("texto"));

        p.enviar("dictar", "{\"idioma\":\"es-ES\"}");
        pedido = pantalla.getNextStartedActivityForResult().intent;
        assertEquals("es-ES", pedido.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Cancelling is a success with a null "texto", not an error.
        pantalla.receiveResult(pedido, Activity.RESULT_CANCELED, null);
        r = p.respuesta();
        assertTrue(r.getBoolean("success"));
        assertTrue(r.getJSONObject("data").isNull("texto"));
    }

    @Test
    public void hablarLeeConLaVozGuardadaYPararLaCorta() throws Exception {
        Voice argentina = voz("es-ar-x-sfa", "AR", true);
        ShadowTextToSpeech.addVoice(argentina);
        Pagina p = new Pagina();
        // Saved before the call so hablar uses the stored voice and "rapida", which the test
        // expects as rate 125.
        Voz.guardar(p.activity, "es-ar-x-sfa", "rapida");
        // The call answers success before the engine is ready; speech follows once it is.
        assertTrue(p.llamar("hablar", "{\"texto\":\"Dentista a las diez\"}").getBoolean("success"));
        TextToSpeech tts = motorListo(TextToSpeech.SUCCESS);
        assertEquals("Dentista a las diez", shadowOf(tts).getLastSpokenText());
        assertEquals(argentina, shadowOf(tts).getCurrentVoice());
        assertEquals(125, velocidad(tts));

        // parar stops the engine.
        assertTrue(p.llamar("parar", "{}").getBoolean("success"));
        assertTrue(shadowOf(tts).isStopped());

        // The app closes before the engine is ready: its late answer speaks nothing and crashes nothing.
        Pagina cerrada = new Pagina();
        cerrada.enviar("hablar", "{\"texto\":\"Otra\"}");
        // The activity is destroyed before the engine answers; the late success must speak
        // nothing.
        cerrada.activity.onDestroy();
        assertNull(shadowOf(motorListo(TextToSpeech.SUCCESS)).getLastSpokenText());
    }

    @Test
    public void vocesListaLasDeEspanolYGuardarVozLasRecuerda() throws Exception {
        ShadowTextToSpeech.addVoice(voz("es-ar-x-sfa", "AR", true));
        ShadowTextToSpeech.addVoice(voz("es-es-x-eea", "ES", false));
        // The English voice is offered too, but only the two Spanish ones may be listed.
        ShadowTextToSpeech.addVoice(voz("en-us-x-tpf", "US", true));
        Pagina p = new Pagina();
        p.enviar("voces", "{}");
        TextToSpeech tts = motorListo(TextToSpeech.SUCCESS);
        JSONObject d = p.respuesta().getJSONObject("data");
        assertEquals(2, d.getJSONArray("voces").length());
        // The order is not fixed, so each entry is checked by its name.
        for (int i = 0; i < 2; i++) {
            JSONObject v = d.getJSONArray("voces").getJSONObject(i);
            boolean espana = v.getString("nombre").equals("es-es-x-eea");
            assertEquals(espana ? "ES" : "AR", v.getString("pais"));
            assertEquals(!espana, v.getBoolean("instalada"));
            assertEquals(espana, v.getBoolean("red"));
        }
        // With nothing saved there is no chosen voice and the speed is "normal".
        assertEquals("", d.getString("elegida"));
        assertEquals("normal", d.getString("velocidad"));

        // probarVoz speaks with the given voice and speed without saving them: "lenta" reads back
        // as rate 80 and prefs gain no "voz".
        p.llamar("probarVoz", "{\"voz\":\"es-ar-x-sfa\",\"velocidad\":\"lenta\",\"texto\":\"Prueba\"}");
        assertEquals("Prueba", shadowOf(tts).getLastSpokenText());
        assertEquals("es-ar-x-sfa", shadowOf(tts).getCurrentVoice().getName());
        assertEquals(80, velocidad(tts));
        assertFalse(Voz.prefs(p.activity).contains("voz"));

        // guardarVoz persists voice and speed, and voces then reports them; the engine is already
        // ready, so llamar gets the answer directly.
        p.llamar("guardarVoz", "{\"voz\":\"es-ar-x-sfa\",\"velocidad\":\"lenta\"}");
        d = p.llamar("voces", "{}").getJSONObject("data");
        assertEquals("es-ar-x-sfa", d.getString("elegida"));
        assertEquals("lenta", d.getString("velocidad"));

        // bajarVoces opens the engine's voice-data install screen.
        assertTrue(p.llamar("bajarVoces", "{}").getBoolean("success"));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
            shadowOf(p.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unaVozSinInstalarCaeAlEspanolYSinMotorSeRechazaYSeReintenta() throws Exception {
        ShadowTextToSpeech.addVoice(voz("es-es-x-eea", "ES", false));
        Pagina p = new Pagina();
        p.enviar("voces", "{}");
        // The engine fails to start, so the pending "voces" is rejected.
        TextToSpeech fallido = motorListo(TextToSpeech.ERROR);
        assertEquals("Este teléfono no tiene voz para leer.",
            p.respuesta().getJSONObject("error").getString("message"));

        // The next call starts a new engine instead of reusing the failed one.
        p.enviar("probarVoz", "{\"voz\":\"es-es-x-eea\",\"velocidad\":\"otra\"}");
        TextToSpeech tts = motorListo(TextToSpeech.SUCCESS);
        assertTrue(tts != fallido);
        assertTrue(p.respuesta().getBoolean("success"));
        // The uninstalled voice is not set; the language falls back to Spanish, and the unknown
        // speed "otra" reads back as rate 100.
        assertEquals(null, shadowOf(tts).getCurrentVoice());
        assertEquals("es", shadowOf(tts).getCurrentLanguage().getLanguage());
        assertEquals(100, velocidad(tts));
    }

    /**
     * JSON text for one notice with the given id, base and antes, type "sonido", no repeat and an
     * empty place; the call's options add "evento".
     */
    private static String aviso(String id, long base, int antes) {
        return "{\"id\":\"" + id + "\",\"titulo\":\"Dentista\",\"hora\":\"10:00\",\"lugar\":\"\","
            + "\"antes\":" + antes + ",\"base\":" + base + ",\"tipo\":\"sonido\",\"regla\":{\"tipo\":\"ninguna\"}}";
    }

    /** When each alarm in the AlarmManager fires, earliest first. */
    static long[] disparos(ShadowAlarmManager am) {
        // Sorted so assertions do not depend on the AlarmManager's order.
        return am.getScheduledAlarms().stream().mapToLong(a -> a.triggerAtTime).sorted().toArray();
    }

    @Test
    public void programarPoneUnaAlarmaPorAvisoYReemplazaLasDelEvento() throws Exception {
        Pagina p = new Pagina();
        ShadowAlarmManager am = shadowOf(p.activity.getSystemService(AlarmManager.class));
        // Three hours ahead, so every warning up to 60 minutes early is still in the future.
        long base = System.currentTimeMillis() + 3 * 3600000L;
        // Without "evento" the call is rejected and nothing is scheduled.
        assertEquals("Falta el evento.", p.llamar("programar", "{\"alarmas\":[" + aviso("a1", base, 0) + "]}")
            .getJSONObject("error").getString("message"));
        assertEquals(0, am.getScheduledAlarms().size());

        assertTrue(p.llamar("programar", "{\"evento\":\"e1\",\"alarmas\":["
            + aviso("a1", base, 15) + "," + aviso("a2", base, 60) + "]}").getBoolean("success"));
        // antes 60 and 15 give base minus 3600000 and base minus 900000 ms, earliest first.
        assertArrayEquals(new long[] {base - 3600000L, base - 900000L}, disparos(am));

        // A new call for the same event replaces its earlier notices in both the AlarmManager and
        // prefs.
        p.llamar("programar", "{\"evento\":\"e1\",\"alarmas\":[" + aviso("a3", base, 0) + "]}");
        assertArrayEquals(new long[] {base}, disparos(am));
        assertEquals(Set.of("a3"), Alarmas.prefs(p.activity).getAll().keySet());

        // An empty list clears the event entirely.
        p.llamar("programar", "{\"evento\":\"e1\",\"alarmas\":[]}");
        assertEquals(0, am.getScheduledAlarms().size());
        assertTrue(Alarmas.prefs(p.activity).getAll().isEmpty());

        // An element that is not an object makes the whole call fail with this message prefix.
        assertTrue(p.llamar("programar", "{\"evento\":\"e1\",\"alarmas\":[1]}")
            .getJSONObject("error").getString("message").startsWith("No se pudieron programar los avisos: "));
    }

    @Test
    public void permisosPideLasNotificacionesYAbrirAjustesAbreLaPantallaPedida() throws Exception {
        Pagina p = new Pagina();
        // Exact alarms denied and notifications off before asking.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        NotificationManager nm = p.activity.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        JSONObject d = p.llamar("permisos", "{}").getJSONObject("data");
        assertFalse(d.getBoolean("notificaciones"));
        assertFalse(d.getBoolean("exactas"));
        // Only the presence of "pantalla" is checked.
        assertTrue(d.has("pantalla"));

        // With "pedir" the call requests POST_NOTIFICATIONS and answers after the permission
        // result.
        p.enviar("permisos", "{\"pedir\":true}");
        ShadowActivity.PermissionsRequest pedido = shadowOf(p.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, pedido.requestedPermissions);
        // Grant and enable first, so the state the plugin reads after the result is true.
        shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(true);
        p.activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(p.respuesta().getJSONObject("data").getBoolean("notificaciones"));

        // Each "cual" value paired with the settings action it must open.
        String[][] pantallas = {{"exactas", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM},
            {"pantalla", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT},
            {"notificaciones", Settings.ACTION_APP_NOTIFICATION_SETTINGS}};
        for (String[] pantalla : pantallas) {
            p.llamar("abrirAjustes", "{\"cual\":\"" + pantalla[0] + "\"}");
            assertEquals(pantalla[1], shadowOf(p.activity).getNextStartedActivity().getAction());
        }
    }
}
