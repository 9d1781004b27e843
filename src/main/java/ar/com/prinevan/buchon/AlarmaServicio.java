package ar.com.prinevan.buchon;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Corre en primer plano, toca el sonido (canal USAGE_ALARM, el mismo que
 * usan los despertadores), vibra y lee el aviso por el parlante. Se apaga
 * con los botones de la pantalla de la alarma, los de la notificacion o
 * solo, a los dos minutos.
 */
public class AlarmaServicio extends Service {

    static final int NOTIF_ID = 7301;
    private static final long DURACION_MS = 120000;  // se apaga solo a los 2 min
    private static final long REPETIR_VOZ_MS = 9000; // despues de hablar, descansa un rato y repite

    /**
     * Every delayed task (auto-stop, voice repeat) runs here, and detener() clears them all at
     * once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private TextToSpeech tts;
    private String hablar;
    private Vibrator vibrador;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no alarm data, so the service just stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // A new alarm while one is playing replaces the sound, voice, vibration and timers. The
        // two-minute limit starts over.
        detener(); // por las dudas quedo algo de una alarma anterior
        AlarmaReceiver.crearCanales(this);

        String tipo = intent.getStringExtra("tipo");
        String titulo = intent.getStringExtra("titulo");
        String texto = intent.getStringExtra("texto");

        // Tocando la notificacion se llega a la pantalla de la alarma.
        PendingIntent abrir = PendingIntent.getActivity(this, 1,
                new Intent(this, AlarmaActivity.class).putExtras(intent)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(this, AlarmaReceiver.CANAL_ALARMAS)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Buchon te avisa")
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                // Las fullScreenIntent son las que despiertan la pantalla trabada.
                .setFullScreenIntent(abrir, true)
                .setContentIntent(abrir)
                .addAction(0, "Posponer 10 min", accion(this, AlarmaReceiver.ACCION_POSPONER, intent, 2))
                .addAction(0, "Apagar", accion(this, AlarmaReceiver.ACCION_APAGAR, intent, 3))
                .build();
        // On API 29+ the media playback type is declared; older versions take 0.
        int types = Build.VERSION.SDK_INT >= 29
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0;
        // Must run before any sound starts and soon after startForegroundService.
        ServiceCompat.startForeground(this, NOTIF_ID, n, types);

        // Voice mode falls back to the alarm sound if text-to-speech fails to start.
        if ("voz".equals(tipo)) empezarVoz("Buchon te avisa: " + texto + ".");
        else empezarSonido();
        vibrar();
        // Auto-stop after DURACION_MS. stopSelf leads to onDestroy, which also closes the alarm
        // screen.
        handler.postDelayed(this::stopSelf, DURACION_MS);
        return START_NOT_STICKY; // si el sistema lo echa, no se vuelve a arrancar
    }

    static PendingIntent accion(Context ctx, String accion, Intent de, int id) {
        return PendingIntent.getBroadcast(ctx, id, new Intent(ctx, AlarmaReceiver.class)
                .setAction(accion).putExtras(de),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static AudioAttributes audioAlarma() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    private void empezarSonido() {
        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // If both defaults are null, setDataSource fails and only vibration remains.
        if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(audioAlarma());
            player.setDataSource(this, u);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) {
            if (player != null) player.release();
            player = null; // sin sonido queda la vibracion, que es el respaldo
        }
    }

    private void empezarVoz(String frase) {
        hablar = frase;
        tts = new TextToSpeech(this, status -> {
            // tts is null if detener() ran before initialisation finished: then nothing starts.
            if (tts == null) return;
            if (status != TextToSpeech.SUCCESS) { empezarSonido(); return; }
            Voz.aplicar(this, tts, null, null);
            tts.setAudioAttributes(audioAlarma()); // por el canal de alarma, no por el de medios
            decir();
        });
    }

    private void decir() {
        if (tts == null || hablar == null) return;
        tts.speak(hablar, TextToSpeech.QUEUE_FLUSH, null, "buchon");
        // Despues de terminar el aviso, descansa y vuelve a leerlo.
        handler.postDelayed(this::decir, hablar.length() * 60L + REPETIR_VOZ_MS);
    }

    @SuppressWarnings("deprecation")
    private void vibrar() {
        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrador == null || !vibrador.hasVibrator()) return;
        // Starts at once. Repeat index 0 loops the whole pattern until cancelled.
        long[] patron = {0, 700, 600}; // vibra 700 ms, para 600 ms y se repite
        if (Build.VERSION.SDK_INT >= 26) {
            vibrador.vibrate(VibrationEffect.createWaveform(patron, 0), audioAlarma());
        } else {
            vibrador.vibrate(patron, 0);
        }
    }

    private void detener() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // stop() may throw if the player never started; release() still runs.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (vibrador != null) { vibrador.cancel(); vibrador = null; }
    }

    @Override
    public void onDestroy() {
        detener();
        // The screen is closed whatever stopped the service: a button, the two-minute limit or the
        // system.
        AlarmaActivity.cerrarSiEstaAbierta();
        super.onDestroy();
    }
}
