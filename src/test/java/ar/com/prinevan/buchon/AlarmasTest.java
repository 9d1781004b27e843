/*
 * Plain JUnit tests of Alarmas.proxima, which from a notice's "base", "antes" and "regla" computes
 * the next firing after a given instant or 0 when there is none, and of Alarmas.texto, which words
 * the notice relative to its "cuando". Instants are built at 10:00 in the JVM's default zone so
 * expectations follow local calendar days.
 */
package ar.com.prinevan.buchon;

import static ar.com.prinevan.buchon.Alarmas.MIN;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AlarmasTest {
    /** Local time: 10:00 on that day. */
    private static long alas10(int anio, int mes, int dia) {
        Calendar c = Calendar.getInstance();
        // Clearing zeroes seconds and milliseconds, so results compare exactly.
        c.clear();
        // Calendar months start at 0, hence mes - 1.
        c.set(anio, mes - 1, dia, 10, 0);
        return c.getTimeInMillis();
    }

    /**
     * A notice without id or "cuando"; proxima works from base, antes and regla alone.
     */
    private static JSONObject aviso(long base, int antes, JSONObject regla) throws Exception {
        return new JSONObject().put("titulo", "Dentista").put("hora", "10:00").put("lugar", "Consultorio")
            .put("base", base).put("antes", antes).put("regla", regla);
    }

    @Test
    public void semanalCadaDosSemanasSoloEnLosDiasPedidos() throws Exception {
        // 5 January 2026 is a Monday; every two weeks on lu and mi, after Monday 5 comes Wednesday
        // 7, and after Wednesday 7 the next week is skipped, giving Monday 19.
        JSONObject a = aviso(alas10(2026, 1, 5), 0, new JSONObject().put("tipo", "semanal").put("cada", 2)
            .put("dias_semana", new JSONArray().put("lu").put("mi")));
        assertEquals(alas10(2026, 1, 7), Alarmas.proxima(a, alas10(2026, 1, 5) + MIN));
        assertEquals(alas10(2026, 1, 19), Alarmas.proxima(a, alas10(2026, 1, 7) + MIN));
    }

    @Test
    public void mensualYAnualSaltanLosMesesYLosAniosQueNoTienenEseDia() throws Exception {
        // February has no 31st, so a monthly notice based on 31 January next fires on 31 March.
        JSONObject mensual = aviso(alas10(2026, 1, 31), 0, new JSONObject().put("tipo", "mensual"));
        assertEquals(alas10(2026, 3, 31), Alarmas.proxima(mensual, alas10(2026, 1, 31) + MIN));
        // After 29 February 2028 the next year with that day is 2032.
        JSONObject anual = aviso(alas10(2028, 2, 29), 0, new JSONObject().put("tipo", "anual"));
        assertEquals(alas10(2032, 2, 29), Alarmas.proxima(anual, alas10(2028, 2, 29) + MIN));
    }

    @Test
    public void hastaCortaLaRepeticionYAntesAdelantaElDisparo() throws Exception {
        // Daily with 15 minutes of warning, ending on 6 January.
        JSONObject a = aviso(alas10(2026, 1, 5), 15,
            new JSONObject().put("tipo", "diaria").put("hasta", "2026-01-06"));
        // From 5 January at 10:00 the next event is 6 January at 10:00, fired 15 MIN earlier.
        assertEquals(alas10(2026, 1, 6) - 15 * MIN, Alarmas.proxima(a, alas10(2026, 1, 5)));
        // From 6 January the next event would be the 7th, past "hasta", so there is none.
        assertEquals(0, Alarmas.proxima(a, alas10(2026, 1, 6)));
        JSONObject unaVez = aviso(alas10(2026, 1, 5), 0, new JSONObject().put("tipo", "ninguna"));
        // A one-off notice has nothing after its base.
        assertEquals(0, Alarmas.proxima(unaVez, alas10(2026, 1, 5) + MIN));
    }

    @Test
    public void textoDiceMananaElDiaOAhora() throws Exception {
        // 7 January 2026 is a Wednesday.
        long evento = alas10(2026, 1, 7);
        // Notices are built with a null rule, since texto uses only title, time, place, base and
        // cuando: 1440 MIN early reads "mañana", 2880 MIN early reads weekday and date, and 0
        // reads "ahora".
        assertEquals("Dentista, mañana, a las 10:00, en Consultorio",
            Alarmas.texto(aviso(evento, 1440, null).put("cuando", evento - 1440 * MIN)));
        assertEquals("Dentista, el miércoles 7 de enero, a las 10:00, en Consultorio",
            Alarmas.texto(aviso(evento, 2880, null).put("cuando", evento - 2880 * MIN)));
        assertEquals("Dentista, ahora, a las 10:00, en Consultorio",
            Alarmas.texto(aviso(evento, 0, null).put("cuando", evento)));
    }
}
