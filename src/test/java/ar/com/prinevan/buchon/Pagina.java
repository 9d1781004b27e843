/*
 * Test helper that plays the page's side of the bridge: each instance opens its own MainActivity,
 * numbers its calls, posts them to the "androidBridge" JavaScript interface and parses the reply
 * out of the last JavaScript the WebView evaluated. enviar and respuesta are separate so a test
 * can act between a call and its answer; llamar does both.
 */
package ar.com.prinevan.buchon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** Calls plugin Buchon as the page does, through MainActivity's bridge, and reads its answer. */
final class Pagina {
    final MainActivity activity = MainActivityTest.abrir();
    /**
     * Incremented before each message, so the first call's callbackId is "1"; respuesta checks the
     * reply carries the latest one.
     */
    private int llamada;

    /** Sends the call the way window.Capacitor.Plugins.Buchon does and lets the bridge run it. */
    void enviar(String metodo, String opciones) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage("{\"callbackId\":\"" + ++llamada + "\",\"pluginId\":\"Buchon\",\"methodName\":\""
                + metodo + "\",\"options\":" + opciones + ",\"type\":\"message\"}");
        // Lets the bridge dispatch the call on its threads before returning.
        esperar();
    }

    /** The answer to the last call, as the page gets it from window.Capacitor.fromNative. */
    JSONObject respuesta() throws Exception {
        esperar();
        // The reply is a JavaScript call; the text between its first '(' and last ')' is the JSON
        // answer.
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        JSONObject r = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("the last call has not been answered", String.valueOf(llamada), r.getString("callbackId"));
        return r;
    }

    JSONObject llamar(String metodo, String opciones) throws Exception {
        enviar(metodo, opciones);
        return respuesta();
    }

    /** Runs what the plugin thread and the main thread have pending. */
    static void esperar() {
        // Two passes, so work one looper posts to another during the first pass still runs.
        for (int i = 0; i < 2; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }
}
