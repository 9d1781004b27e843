/*
 * Full-screen alarm screen, opened from the alarm service's notification with that service's
 * intent extras, such as the title and text. It shows over the lock screen and turns the display
 * on. It builds its layout in code. Each button sends a broadcast to the alarm receiver and then
 * closes the screen. The service closes it through cerrarSiEstaAbierta when the alarm stops, so
 * the screen and the sound end together.
 */
package ar.com.prinevan.buchon;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Pantalla que se ve apenas suena el aviso. No se cierra sola: hace falta
 * tocar uno de los dos botones. Se muestra aunque el celular este trabado
 * y enciende la pantalla.
 */
public class AlarmaActivity extends Activity {

    /** Para cerrarla apenas se apaga la alarma. */
    private static WeakReference<AlarmaActivity> abierta = new WeakReference<>(null);

    /**
     * Only the most recently created instance is reachable here. The weak reference does not keep
     * a destroyed screen alive. The isFinishing check skips a screen that is already closing.
     */
    static void cerrarSiEstaAbierta() {
        AlarmaActivity a = abierta.get();
        if (a != null && !a.isFinishing()) a.finish();
    }

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Each new instance replaces the previous reference, so an older screen still open is not
        // closed from here.
        abierta = new WeakReference<>(this);

        // Mostrarse por encima de todo y encender la pantalla. Desde la
        // version 8.1 hay formas nuevas; antes se usan las banderas de la ventana.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            // The null callback means the outcome of unlocking is not observed. The screen shows
            // either way because of setShowWhenLocked.
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // This applies on every version, so the display stays on while the alarm screen is
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(Color.parseColor("#0a2740"));
        int pad = dp(28);
        raiz.setPadding(pad, pad, pad, pad);

        TextView cabecera = texto("Buchon te avisa", 18, "#e8622c", true);
        // The time shown is when the screen opened, not the event's start time.
        TextView hora = texto(Alarmas.horaDe(System.currentTimeMillis()), 54, "#ffffff", true);
        // Missing extras give null here, and texto turns null into an empty label.
        TextView titulo = texto(getIntent().getStringExtra("titulo"), 30, "#ffffff", true);
        TextView cuerpo = texto(getIntent().getStringExtra("texto"), 18, "#c9d6e2", false);
        cuerpo.setPadding(0, dp(10), 0, dp(36));

        Button posponer = boton("Posponer 10 minutos", "#ffffff", "#103b5c", false);
        // The broadcast is sent before finishing, and the screen closes even if sending fails.
        posponer.setOnClickListener(v -> { enviar(AlarmaReceiver.ACCION_POSPONER); finish(); });

        Button apagar = boton("Apagar", "#ffffff", "#e8622c", true);
        apagar.setOnClickListener(v -> { enviar(AlarmaReceiver.ACCION_APAGAR); finish(); });

        raiz.addView(cabecera);
        raiz.addView(hora);
        raiz.addView(titulo);
        raiz.addView(cuerpo);
        // The off button goes above the snooze button even though it is created after it.
        raiz.addView(apagar, anchoCompleto());
        LinearLayout.LayoutParams lp2 = anchoCompleto();
        lp2.topMargin = dp(14);
        raiz.addView(posponer, lp2);

        setContentView(raiz);
    }

    private void enviar(String accion) {
        try {
            // The extras of this screen's intent, including id and inicio, are copied into the
            // broadcast so the receiver can build the snoozed alarm. Request code 10 keeps it
            // apart from codes 2 and 3 used by the notification's buttons. A failed send is
            // ignored.
            AlarmaServicio.accion(this, accion, getIntent(), 10).send();
        } catch (Exception ignored) {}
    }

    private TextView texto(String s, int sp, String color, boolean negrita) {
        TextView t = new TextView(this);
        t.setText(s == null ? "" : s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(Color.parseColor(color));
        t.setGravity(Gravity.CENTER);
        if (negrita) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private Button boton(String s, String colorTexto, String colorFondo, boolean lleno) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        b.setTextColor(Color.parseColor(colorTexto));
        GradientDrawable caja = new GradientDrawable();
        caja.setCornerRadius(dp(14));
        caja.setColor(Color.parseColor(colorFondo));
        if (!lleno) caja.setStroke(dp(2), Color.parseColor("#ffffff"));
        b.setBackground(caja);
        b.setPadding(0, dp(16), 0, dp(16));
        return b;
    }

    private LinearLayout.LayoutParams anchoCompleto() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels and rounds. For example, 28 dp at density 2.0 gives 56 px.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    /**
     * Back does nothing, so the sound keeps playing until a button is tapped or the service stops
     * itself.
     */
    @Override
    public void onBackPressed() {
        // No se cierra con el boton volver: habria que tocar "Apagar".
    }
}
