package ar.com.prinevan.buchon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recibe todo lo que tenga que ver con alarmas:
 *  - SONAR: hora de un aviso. El modo texto muestra una notificacion;
 *    el resto arranca el servicio que suena y lee el aviso.
 *  - POSPONER / APAGAR: botones de la notificacion o de la pantalla de la
 *    alarma.
 *  - Reinicio del celular, actualizacion de la app o cambios de hora:
 *    repone todo.
 */
public class AlarmaReceiver extends BroadcastReceiver {

    static final String ACCION_POSPONER = "ar.com.prinevan.buchon.POSPONER";
    static final String ACCION_APAGAR = "ar.com.prinevan.buchon.APAGAR";
    static final long POSPONER_MIN = 10;

    static final String CANAL_ALARMAS = "alarmas";
    static final String CANAL_AVISOS = "avisos";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null action becomes "" so the String switch cannot throw.
        String accion = intent.getAction() == null ? "" : intent.getAction();
        switch (accion) {
            case Alarmas.ACCION_SONAR:
                sonar(ctx, intent.getStringExtra("id"));
                break;
            case ACCION_POSPONER:
                // Snooze is stored before stopping the service. Stopping runs its onDestroy, which
                // also closes the alarm screen.
                posponer(ctx, intent);
                ctx.stopService(new Intent(ctx, AlarmaServicio.class));
                break;
            case ACCION_APAGAR:
                ctx.stopService(new Intent(ctx, AlarmaServicio.class));
                break;
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            // Listed by its literal string. Any change to the exact-alarm permission reschedules
            // everything.
            case "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED":
                Alarmas.reprogramarTodas(ctx);
                break;
        }
    }

    /** Los dos canales: avisos con mensaje y los que suenan (importancia alta). */
    static void crearCanales(Context ctx) {
        // Channels only exist from API 26. Creating an existing channel again does not change its
        // sound or importance.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        NotificationChannel sonido = new NotificationChannel(CANAL_ALARMAS,
                "Alarmas (sonido y voz)", NotificationManager.IMPORTANCE_HIGH);
        // The channel stays silent so it does not overlap the service's own player and voice.
        sonido.setSound(null, null); // el sonido y la voz los pone el servicio
        sonido.setDescription("Los avisos que suenan como un despertador o te leen el evento.");
        nm.createNotificationChannel(sonido);

        NotificationChannel msj = new NotificationChannel(CANAL_AVISOS,
                "Avisos con mensaje", NotificationManager.IMPORTANCE_HIGH);
        msj.setDescription("Los avisos que aparecen como mensaje en la pantalla.");
        nm.createNotificationChannel(msj);
    }

    private void sonar(Context ctx, String id) {
        if (id == null) return;
        JSONObject a = Alarmas.leer(ctx, id);
        if (a == null) return; // sin datos del aviso no hay nada que hacer

        String tipo = a.optString("tipo", "sonido");
        String texto = Alarmas.texto(a);
        // Event start from alarm time plus the lead in minutes. For example, cuando 10:15 with
        // antes 15 gives inicio 10:30.
        long inicio = a.optLong("cuando", System.currentTimeMillis()) + a.optLong("antes", 0) * Alarmas.MIN;

        // Un aviso pospuesto vive una sola vez; el resto programa el siguiente.
        if (id.endsWith("~pos")) Alarmas.prefs(ctx).edit().remove(id).apply();
        else Alarmas.programar(ctx, a, System.currentTimeMillis() + 1000L);

        // Channels must exist before either branch posts a notification.
        crearCanales(ctx);

        if (!"texto".equals(tipo)) {
            // Receivers tienen poco tiempo antes de que los maten: se
            // pasa el trabajo al servicio en primer plano y se suelta.
            Intent servicio = new Intent(ctx, AlarmaServicio.class)
                    .putExtra("id", id).putExtra("tipo", tipo)
                    .putExtra("texto", texto)
                    .putExtra("titulo", a.optString("titulo", "Evento"))
                    .putExtra("evento", a.optString("evento"))
                    .putExtra("hora", a.optString("hora", ""))
                    .putExtra("lugar", a.optString("lugar", ""))
                    .putExtra("inicio", inicio);
            // From API 26 the service must call startForeground shortly after this, which it does
            // right away.
            ContextCompat.startForegroundService(ctx, servicio);
            return;
        }

        // Modo texto: aparece la nota.
        Intent abrir = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL_AVISOS)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("Buchon te avisa")
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, id.hashCode(), abrir,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            // Uses the same hashCode as the PendingIntent, so a repeat of this id replaces the
            // earlier note. SecurityException appears when notification permission is missing.
            NotificationManagerCompat.from(ctx).notify(id.hashCode(), b.build());
        } catch (SecurityException ignored) {
            // Sin permiso de notificaciones no hay nada que mostrar.
        }
    }

    /**
     * The suffix is added only once, so snoozing a snooze overwrites the same stored entry.
     * Example: inicio 10:30 and snooze at 10:15 give cuando 10:25 and antes 5. Without "inicio",
     * antes is 0. Integer division drops leftover seconds.
     */
    private void posponer(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) return;
        try {
            if (!id.endsWith("~pos")) id += "~pos";
            long cuando = System.currentTimeMillis() + POSPONER_MIN * Alarmas.MIN;
            long inicio = intent.getLongExtra("inicio", cuando);
            JSONObject a = new JSONObject()
                    .put("id", id)
                    .put("evento", intent.getStringExtra("evento"))
                    .put("tipo", intent.getStringExtra("tipo"))
                    .put("titulo", intent.getStringExtra("titulo"))
                    .put("hora", intent.getStringExtra("hora"))
                    .put("lugar", intent.getStringExtra("lugar"))
                    .put("base", inicio)
                    .put("antes", (inicio - cuando) / Alarmas.MIN)
                    .put("cuando", cuando)
                    .put("regla", new JSONObject().put("tipo", "ninguna"));
            // Saved before scheduling so that sonar() can read it back when it fires.
            Alarmas.prefs(ctx).edit().putString(id, a.toString()).apply();
            Alarmas.programarSistema(ctx, id, cuando);
        } catch (JSONException ignored) {}
    }
}
