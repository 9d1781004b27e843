/*
 * Keeps each alarm as a JSON object in a private preferences file, keyed by its id, and mirrors
 * only its next run into AlarmManager. programarEvento replaces an event's alarms: cancelarEvento
 * drops the old ones, then programar computes the next run with proxima, stores it under "cuando"
 * and hands it to programarSistema. Each system alarm is a broadcast to AlarmaReceiver carrying
 * the id, built by intento so that scheduling and cancelling find the same PendingIntent.
 * reprogramarTodas re-registers everything stored, and texto builds a Spanish sentence describing
 * one alarm.
 */
package ar.com.prinevan.buchon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Motor de alarmas: cada alarma vive en SharedPreferences (una entrada por
 * alarma) y desde ahí el AlarmManager programa la PRÓXIMA corrida de cada una.
 */
public final class Alarmas {
    /**
     * Name of the preferences file; each key is an alarm id and each value is that alarm's JSON
     * text.
     */
    static final String PREFS = "buchon_alarmas";
    static final String EXTRA_ID = "id";
    static final String ACCION_SONAR = "ar.com.prinevan.buchon.SONAR";

    /**
     * Short day codes indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is index 0; a rule's
     * dias_semana entries are matched against these.
     */
    private static final String[] DIAS = {"do","lu","ma","mi","ju","vi","sa"};
    private static final String[] MESES = {"enero","febrero","marzo","abril","mayo","junio",
        "julio","agosto","septiembre","octubre","noviembre","diciembre"};
    private static final String[] DIAS_LARGO = {"domingo","lunes","martes","miércoles","jueves","viernes","sábado"};
    /**
     * Milliseconds in a minute; the "antes" field is in minutes and is multiplied by this.
     */
    static final long MIN = 60000L;

    private Alarmas() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when no entry exists for the id and when the stored text is not valid
     * JSON.
     */
    static JSONObject leer(Context c, String id) {
        String s = prefs(c).getString(id, null);
        if (s == null) return null;
        try { return new JSONObject(s); } catch (JSONException e) { return null; }
    }

    static List<JSONObject> todas(Context c) {
        List<JSONObject> out = new ArrayList<>();
        // Every value is read as text; entries that do not parse as a JSON object are skipped, so
        // the list can be shorter than the file.
        for (Map.Entry<String, ?> e : prefs(c).getAll().entrySet()) {
            try { out.add(new JSONObject(String.valueOf(e.getValue()))); }
            catch (JSONException ignored) {}
        }
        return out;
    }

    /**
     * Programa (reemplazando las del mismo evento) la lista de avisos:
     * [{id, titulo, hora, lugar, antes, base, regla}].
     */
    static void programarEvento(Context c, String evento, JSONArray avisos) throws JSONException {
        // Cancelling first removes alarms that the new list no longer contains; ids still in the
        // list are stored and scheduled again.
        cancelarEvento(c, evento);
        long ahora = System.currentTimeMillis();
        for (int i = 0; i < avisos.length(); i++) {
            JSONObject a = avisos.getJSONObject(i);
            // Tagging each aviso with its event is what lets cancelarEvento find it later.
            a.put("evento", evento);
            programar(c, a, ahora);
        }
    }

    static void cancelarEvento(Context c, String evento) {
        SharedPreferences.Editor ed = prefs(c).edit();
        for (JSONObject a : todas(c)) {
            if (evento.equals(a.optString("evento"))) {
                // The system alarm is cancelled before the entry is removed, and all removals go
                // through one editor applied once at the end.
                cancelarSistema(c, a.optString("id"));
                ed.remove(a.optString("id"));
            }
        }
        ed.apply();
    }

    /** Calcula cuándo toca la próxima corrida, la guarda y la pone en la alarma del sistema. */
    static boolean programar(Context c, JSONObject a, long ahora) {
        // proxima returns the firing time with the advance already subtracted, or 0 when no run is
        // left.
        long proxima = proxima(a, ahora);
        String id = a.optString("id");
        if (proxima <= 0) {
            prefs(c).edit().remove(id).apply(); // no hay próxima corrida: se acabó el aviso
            return false;
        }
        // Storing the firing time lets reprogramarTodas detect alarms that were just missed and
        // lets texto recover the event time.
        try { a.put("cuando", proxima); } catch (JSONException ignored) {}
        prefs(c).edit().putString(id, a.toString()).apply();
        programarSistema(c, id, proxima);
        return true;
    }

    /** Re-pone en el sistema todo lo que sigue en pie. */
    static void reprogramarTodas(Context c) {
        long ahora = System.currentTimeMillis();
        for (JSONObject a : todas(c)) {
            long cuando = a.optLong("cuando", 0);
            // Example: cuando at 10:00 and now 10:10 falls inside the 15-minute window, so the
            // alarm rings at 10:10:05 and the stored entry is left as it was; at 10:20 programar
            // computes the next run instead, or removes a one-off alarm.
            if (cuando > 0 && cuando <= ahora && ahora - cuando < 15 * MIN) {
                // Se nos pasó por poco: avisar ya.
                programarSistema(c, a.optString("id"), ahora + 5000);
            } else {
                programar(c, a, ahora);
            }
        }
    }

    // --- sistema (AlarmManager) ---

    private static PendingIntent intento(Context c, String id, int flags) {
        Intent intent = new Intent(c, AlarmaReceiver.class)
            .setAction(ACCION_SONAR).putExtra(EXTRA_ID, id);
        intent.setData(Uri.parse("buchon://alarma/" + id)); // que cada alarma sea distinta
        // The request code is the id's hash; two ids can share a hash, but their data URIs differ,
        // so they still get separate PendingIntents. FLAG_IMMUTABLE is added because Android 12
        // and later require a mutability flag.
        return PendingIntent.getBroadcast(c, id.hashCode(), intent,
            flags | PendingIntent.FLAG_IMMUTABLE);
    }

    static void programarSistema(Context c, String id, long cuando) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses this id's PendingIntent, and AlarmManager replaces any alarm
        // already set with the same PendingIntent, so rescheduling an id never leaves two alarms.
        PendingIntent pi = intento(c, id, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Below API 31 exact alarms need no grant; from 31 on, canScheduleExactAlarms reports
            // it. setAlarmClock is exact, and its info intent opens MainActivity.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
                PendingIntent show = PendingIntent.getActivity(c, 0,
                    new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(cuando, show), pi);
            } else {
                // Without exact permission the alarm still fires while the device idles, but the
                // system may delay it.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi); // sin permiso: alarma inexacta
        }
    }

    static void cancelarSistema(Context c, String id) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an id
        // that was never scheduled does nothing.
        PendingIntent pi = intento(c, id, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup for this id
            // return null.
            pi.cancel();
        }
    }

    // --- el cálculo ---

    /** Momento (ms) del próximo DISPARO de la alarma (ya descontado el adelanto),
     *  o 0 si no queda ninguna corrida por delante. */
    static long proxima(JSONObject a, long ahora) {
        // base is the event time in epoch ms; a missing or non-positive base means there is
        // nothing to schedule.
        long base = a.optLong("base", 0);
        if (base <= 0) return 0;
        long antes = a.optLong("antes", 0) * MIN;
        JSONObject r = a.optJSONObject("regla");
        String tipo = r == null ? "ninguna" : r.optString("tipo", "ninguna");
        // With no rule object the alarm is a one-off with an interval of 1; any interval below 1
        // is raised to 1.
        int cada = r == null ? 1 : Math.max(1, r.optInt("cada", 1));
        long hasta = 0;
        // hasta is honoured only in yyyy-MM-dd form and means the end of that local day, 23:59:59;
        // any other text leaves no end date.
        if (r != null && r.optString("hasta", "").matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] p = r.optString("hasta").split("-");
            Calendar h = Calendar.getInstance();
            h.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 23, 59, 59);
            hasta = h.getTimeInMillis();
        }

        if ("ninguna".equals(tipo)) {
            // Example: base 10:00 with antes 30 fires at 09:30, returned only if that is still
            // ahead and the event is not after hasta.
            long disparo = base - antes;
            return (disparo > ahora && (hasta == 0 || base <= hasta)) ? disparo : 0;
        }

        List<String> dias = new ArrayList<>();
        JSONArray ds = r.optJSONArray("dias_semana");
        if (ds != null) for (int i = 0; i < ds.length(); i++) dias.add(ds.optString(i));
        Calendar plantilla = Calendar.getInstance();
        plantilla.setTimeInMillis(base);
        // Without explicit days, a weekly rule repeats on the weekday of base.
        if (dias.isEmpty()) dias.add(DIAS[plantilla.get(Calendar.DAY_OF_WEEK) - 1]);
        long semanaBase = inicioSemana(plantilla);

        // Candidates come in increasing order and the first whose firing time is still ahead wins;
        // 4000 steps bound the search, and running out returns 0.
        for (int i = 0; i < 4000; i++) {
            Calendar c = (Calendar) plantilla.clone();
            switch (tipo) {
                case "diaria":
                    c.add(Calendar.DAY_OF_MONTH, i * cada);
                    break;
                case "semanal":
                    c.add(Calendar.DAY_OF_MONTH, i);
                    // Steps day by day; weeks are counted from the Monday of base's week, and
                    // rounding absorbs the hour a daylight-saving change adds or removes. Example:
                    // cada 2 with base on a Wednesday skips the following week, whose Monday is
                    // one week away.
                    long semanas = Math.round((inicioSemana(c) - semanaBase) / (7.0 * 24 * 3600 * 1000));
                    if (semanas % cada != 0 || !dias.contains(DIAS[c.get(Calendar.DAY_OF_WEEK) - 1])) continue;
                    break;
                case "mensual":
                    // The day is set to 1 before adding months so the date cannot clamp; a base
                    // day missing from the target month skips that month. Example: base on 31
                    // January, cada 1: February is skipped and 31 March comes next.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.MONTH, i * cada);
                    if (plantilla.get(Calendar.DAY_OF_MONTH) > c.getActualMaximum(Calendar.DAY_OF_MONTH)) continue;
                    c.set(Calendar.DAY_OF_MONTH, plantilla.get(Calendar.DAY_OF_MONTH));
                    break;
                case "anual":
                    // Same approach per year, so a base on 29 February only yields leap years.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.YEAR, i * cada);
                    if (plantilla.get(Calendar.DAY_OF_MONTH) > c.getActualMaximum(Calendar.DAY_OF_MONTH)) continue;
                    c.set(Calendar.DAY_OF_MONTH, plantilla.get(Calendar.DAY_OF_MONTH));
                    break;
                default:
                    return 0;
            }
            long f = c.getTimeInMillis();
            // Later candidates only get later, so the first one past hasta ends the search.
            if (hasta > 0 && f > hasta) return 0;
            long disparo = f - antes;
            if (disparo > ahora) return disparo;
        }
        return 0;
    }

    private static long inicioSemana(Calendar c) {
        Calendar s = (Calendar) c.clone();
        s.set(Calendar.HOUR_OF_DAY, 0); s.set(Calendar.MINUTE, 0);
        s.set(Calendar.SECOND, 0); s.set(Calendar.MILLISECOND, 0);
        // la semana arranca el lunes
        s.add(Calendar.DAY_OF_MONTH, -(((s.get(Calendar.DAY_OF_WEEK) + 5) % 7)));
        return s.getTimeInMillis();
    }

    // --- texto ---

    static String texto(JSONObject a) {
        // cuando holds the firing time, so adding antes back gives the event time; without cuando
        // the current time is used.
        long cuando = a.optLong("cuando", System.currentTimeMillis());
        long disparo = cuando + a.optLong("antes", 0) * MIN;
        StringBuilder s = new StringBuilder(a.optString("titulo", "Evento"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(disparo);
        Calendar hoy = Calendar.getInstance();
        hoy.setTimeInMillis(cuando);
        // Days from the firing day to the event day. Example: an event at 00:30 Tuesday with antes
        // 60 fires at 23:30 Monday, giving 1 and "mañana"; 0 adds no date.
        int dias = diasEntre(hoy, cal);
        if (dias == 1) s.append(", mañana");
        else if (dias > 1)
            s.append(", el ").append(DIAS_LARGO[cal.get(Calendar.DAY_OF_WEEK) - 1]).append(' ')
             .append(cal.get(Calendar.DAY_OF_MONTH)).append(" de ").append(MESES[cal.get(Calendar.MONTH)]);
        String hora = a.optString("hora", "");
        // The time is appended only in HH:mm form; ", ahora, " marks an event on the same day with
        // no advance.
        if (hora.matches("\\d{2}:\\d{2}")) s.append(dias == 0 && a.optLong("antes", 0) == 0 ? ", ahora, " : ", ")
            .append("a las ").append(hora);
        String lugar = a.optString("lugar", "");
        if (!lugar.isEmpty()) s.append(", en ").append(lugar);
        return s.toString();
    }

    private static int diasEntre(Calendar a, Calendar b) {
        Calendar x = (Calendar) a.clone(), y = (Calendar) b.clone();
        // Both calendars are moved to noon so a daylight-saving shift cannot push the rounded day
        // count off by one.
        for (Calendar c : new Calendar[]{x, y}) { c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); }
        return (int) Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / (24.0 * 3600 * 1000));
    }

    static String horaDe(long epochMs) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochMs);
        // Locale.US keeps ASCII digits; the result is 24-hour HH:mm.
        return String.format(Locale.US, "%02d:%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
