/*
 * Robolectric tests that drive the alarm path end to end: a notice is stored as JSON in
 * Alarmas.prefs, Alarmas.programarSistema puts it in the shadow AlarmManager, the test fires it by
 * hand and drains the main looper so the receiver's work runs. Depending on the notice's "tipo",
 * firing either posts a plain notification on the "avisos" channel or starts AlarmaServicio, which
 * the helpers then build and start so its foreground notification, sound, vibration, speech and
 * the AlarmaActivity opened from that notification can be checked. Every helper shares c and am,
 * and the @Before method must register the default alarm sound before any service tries to play
 * it.
 */
package ar.com.prinevan.buchon;

import static ar.com.prinevan.buchon.Alarmas.MIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmaTest {
    /**
     * Application context through which prefs, system services and broadcasts all go.
     */
    private final Application c = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager: tests read what was scheduled from it and fire alarms
     * through it.
     */
    private final ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));

    /** The phone's alarm sound, long enough that looping it leaves the clock free to run. */
    @Before
    public void sonidoDeAlarma() {
        // The second MediaInfo argument is a zero preparation delay, so the player is ready as
        // soon as the service prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Settings.System.DEFAULT_ALARM_ALERT_URI),
            new ShadowMediaPlayer.MediaInfo(10 * 60000, 0));
    }

    /**
     * Builds a notice with a fixed title, time and place, "antes" 0 and both "base" and "cuando"
     * at the given instant, and commits it under its id; commit writes synchronously, so Alarmas
     * sees it on the very next call. The JSON is returned so a test can compare it with
     * Alarmas.texto.
     */
    private JSONObject guardar(String id, String tipo, long cuando, String regla) throws Exception {
        JSONObject a = new JSONObject().put("id", id).put("evento", "e1").put("titulo", "Dentista")
            .put("hora", "10:00").put("lugar", "Consultorio").put("antes", 0).put("base", cuando)
            .put("cuando", cuando).put("tipo", tipo).put("regla", new JSONObject().put("tipo", regla));
        Alarmas.prefs(c).edit().putString(id, a.toString()).commit();
        return a;
    }

    /** The system fires the alarm that Alarmas put in the AlarmManager for this notice. */
    private void sonar(String id) {
        // Goes through the app's own scheduling code; peekNextScheduledAlarm takes the earliest
        // pending alarm, so any alarm scheduled sooner would be fired instead of this one.
        Alarmas.programarSistema(c, id, System.currentTimeMillis());
        am.fireAlarm(am.peekNextScheduledAlarm());
        // The fired broadcast is handled on the main looper, so it only runs once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores notice "s1" due now with no repeat, fires it, then builds the service from the intent
     * the receiver started and runs onCreate and onStartCommand with start id 1;
     * getNextStartedService consumes that intent.
     */
    private ServiceController<AlarmaServicio> sonando(String tipo) throws Exception {
        guardar("s1", tipo, System.currentTimeMillis(), "ninguna");
        sonar("s1");
        return Robolectric.buildService(AlarmaServicio.class, shadowOf(c).getNextStartedService())
            .create().startCommand(0, 1);
    }

    private static Notification notificacion(ServiceController<AlarmaServicio> servicio) {
        // The notification the service last passed to startForeground.
        return shadowOf(servicio.get()).getLastForegroundNotification();
    }

    /** The alarm screen as the notification opens it, over a locked phone. */
    private AlarmaActivity pantalla(ServiceController<AlarmaServicio> servicio) {
        // Locks the keyguard first so the screen is created as it would be over a locked phone.
        shadowOf(c.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The intent comes out of the notification's contentIntent, so the activity gets the same
        // extras a tap would deliver; setup runs create, start and resume.
        return Robolectric.buildActivity(AlarmaActivity.class,
            shadowOf(notificacion(servicio).contentIntent).getSavedIntent()).setup().get();
    }

    /** The screen's column: header, time, title, text, Apagar, Posponer. */
    private static ViewGroup raiz(AlarmaActivity pantalla) {
        // Child 0 of android.R.id.content is the layout root the activity set, whose children the
        // tests reach by index.
        return (ViewGroup) ((ViewGroup) pantalla.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void sonarMuestraLaNotaOArrancaElServicioYPreparaLaProxima() throws Exception {
        // Due one second ago, so the notice is already overdue when it fires.
        long cuando = System.currentTimeMillis() - 1000;
        JSONObject a = guardar("t1", "texto", cuando, "diaria");
        sonar("t1");
        List<Notification> notas = shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notas.size());
        assertEquals("avisos", notas.get(0).getChannelId());
        assertEquals(Alarmas.texto(a), notas.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With rule "diaria" the next alarm is 24 * 60 MIN after the original cuando, counted from
        // cuando and not from the moment it fired.
        assertEquals(cuando + 24 * 60 * MIN, am.peekNextScheduledAlarm().triggerAtTime);
        // A "texto" notice only posts the notification; no service is started.
        assertNull(shadowOf(c).getNextStartedService());

        // An id ending in "~pos", the form a postponed notice takes; with rule "ninguna" it is
        // removed from prefs once fired and its data travels to the service as extras.
        guardar("v1~pos", "voz", cuando, "ninguna");
        sonar("v1~pos");
        Intent servicio = shadowOf(c).getNextStartedService();
        assertEquals(AlarmaServicio.class.getName(), servicio.getComponent().getClassName());
        assertEquals("voz", servicio.getStringExtra("tipo"));
        assertEquals("Dentista", servicio.getStringExtra("titulo"));
        assertFalse(Alarmas.prefs(c).contains("v1~pos"));
    }

    @Test
    public void elServicioSuenaVibraYSeApagaSoloALosDosMinutos() throws Exception {
        ServiceController<AlarmaServicio> servicio = sonando("sonido");
        Notification n = notificacion(servicio);
        assertEquals("alarmas", n.getChannelId());
        // Action order matters: index 0 is Posponer and index 1 Apagar, and other tests send the
        // actions by index.
        assertEquals("Posponer 10 min", n.actions[0].title.toString());
        assertEquals("Apagar", n.actions[1].title.toString());
        // Reads the private field "player" by reflection, so renaming it breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(servicio.get(), "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        Vibrator vibrador = c.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrador).isVibrating());

        // The screen is opened before the clock advances so the test can see the service's timeout
        // also close it.
        AlarmaActivity pantalla = pantalla(servicio);
        // Advancing the main looper two minutes lets the service's own timer run and stop it.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.MINUTES);
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        // destroy runs onDestroy, which must drop the player and stop the vibration.
        servicio.destroy();
        assertNull(ReflectionHelpers.getField(servicio.get(), "player"));
        assertFalse(shadowOf(vibrador).isVibrating());
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void elServicioEnModoVozLeeElAvisoYLoRepite() throws Exception {
        ServiceController<AlarmaServicio> servicio = sonando("voz");
        // The service's engine is the last TextToSpeech the shadow saw created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine reports ready, so the test reports it by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken phrase is a fixed prefix, the notification text and a period.
        String frase = "Buchon te avisa: "
            + notificacion(servicio).extras.getCharSequence(Notification.EXTRA_TEXT) + ".";
        assertEquals(List.of(frase), shadowOf(tts).getSpokenTextList());
        // The wait is 60 ms per character plus 9000 ms, e.g. 12,000 ms for a 50-character phrase;
        // by then the phrase must have been spoken exactly twice.
        shadowOf(Looper.getMainLooper()).idleFor(frase.length() * 60L + 9000, TimeUnit.MILLISECONDS);
        assertEquals(List.of(frase, frase), shadowOf(tts).getSpokenTextList());
        servicio.destroy();
        // onDestroy shuts the engine down.
        assertTrue(shadowOf(tts).isShutdown());

        // Apagar before the engine is ready: its late answer starts no sound.
        ServiceController<AlarmaServicio> apagado = sonando("voz");
        TextToSpeech tardio = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The service is destroyed before onInit arrives; the late success must not create a
        // player.
        apagado.destroy();
        shadowOf(tardio).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(ReflectionHelpers.getField(apagado.get(), "player"));
    }

    @Test
    public void laPantallaMuestraElAvisoYSusBotonesApaganOPosponen() throws Exception {
        ServiceController<AlarmaServicio> servicio = sonando("sonido");
        AlarmaActivity pantalla = pantalla(servicio);
        ViewGroup raiz = raiz(pantalla);
        // Child 1 shows the current time as two digits, a colon and two digits.
        assertTrue(((TextView) raiz.getChildAt(1)).getText().toString().matches("\\d{2}:\\d{2}"));
        assertEquals("Dentista", ((TextView) raiz.getChildAt(2)).getText().toString());
        assertEquals(notificacion(servicio).extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
            ((TextView) raiz.getChildAt(3)).getText().toString());
        // Back does not close the screen; only its buttons do.
        pantalla.onBackPressed();
        assertFalse(pantalla.isFinishing());

        // Child 4 is Apagar: it finishes the screen and stops the service.
        raiz.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pantalla.isFinishing());
        assertEquals(AlarmaServicio.class.getName(),
            shadowOf(c).getNextStoppedService().getComponent().getClassName());

        // The first screen has finished, so a fresh one is opened from the same notification.
        pantalla = pantalla(servicio);
        // Child 5 is Posponer, which stores the postponed copy under "s1~pos".
        raiz(pantalla).getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pantalla.isFinishing());
        assertTrue(Alarmas.prefs(c).contains("s1~pos"));
    }

    @Test
    public void posponerDesdeLaNotificacionVuelveASonarEnDiezMinutosYApagarCorta() throws Exception {
        Notification n = notificacion(sonando("sonido"));
        // Taken before sending so the bounds below allow for time passing during the call.
        long antes = System.currentTimeMillis();
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject pospuesto = Alarmas.leer(c, "s1~pos");
        long cuando = pospuesto.getLong("cuando");
        // Postponed cuando lies between 10 MIN after the press and 10 MIN after now.
        assertTrue(cuando >= antes + 10 * MIN && cuando <= System.currentTimeMillis() + 10 * MIN);
        // The postponed copy is also what the AlarmManager will fire next.
        assertEquals(cuando, am.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("Dentista", pospuesto.getString("titulo"));
        // Posponer stops the ringing service as well.
        assertNotNull(shadowOf(c).getNextStoppedService());

        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStoppedService consumed the earlier stop, so this is a new stop caused by Apagar.
        assertNotNull(shadowOf(c).getNextStoppedService());
    }

    @Test
    public void trasReiniciarOCambiarLaHoraSeReponenTodosLosAvisos() throws Exception {
        // Every system event after which all saved notices must be put back; the whole setup
        // repeats for each one.
        String[] acciones = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"};
        for (String accion : acciones) {
            long ahora = System.currentTimeMillis();
            // Clears the alarms left by the previous iteration; prefs are not reset, but the same
            // ids are overwritten.
            ShadowAlarmManager.reset();
            // One notice an hour ahead, one missed by 5 MIN and one missed by 60 MIN.
            guardar("futuro", "sonido", ahora + 60 * MIN, "ninguna");
            guardar("perdido", "sonido", ahora - 5 * MIN, "ninguna");
            guardar("pasado", "sonido", ahora - 60 * MIN, "ninguna");
            c.sendBroadcast(new Intent(accion));
            shadowOf(Looper.getMainLooper()).idle();
            // Trigger times sorted earliest first.
            long[] disparos = BuchonPluginTest.disparos(am);
            assertEquals(accion, 2, disparos.length);
            // The notice missed by 5 MIN is rescheduled about 5000 ms after now instead of its
            // past time, while the one missed by 60 MIN is dropped from prefs.
            assertTrue(accion, disparos[0] >= ahora + 5000 && disparos[0] <= System.currentTimeMillis() + 5000);
            // The future notice keeps its exact time.
            assertEquals(accion, ahora + 60 * MIN, disparos[1]);
            assertFalse(accion, Alarmas.prefs(c).contains("pasado"));
        }
    }
}
