/*
 * Checks that MainActivity starts the Capacitor bridge with plugin "Buchon" registered, creates
 * the "alarmas" and "avisos" notification channels, loads the bridge's app URL and serves a page
 * that refers to the plugin. abrir is reused by Pagina, so every plugin test runs on a real
 * MainActivity.
 */
package ar.com.prinevan.buchon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Capacitor reads the phone's WebView version before it builds the bridge. */
    static MainActivity abrir() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.0.0";
        // The WebView package must be set before the activity is built, since bridge creation
        // reads it.
        ShadowWebView.setCurrentWebViewPackage(webview);
        // setup runs create, start and resume, so the bridge exists when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void abreLaPaginaConElPluginYLosCanales() throws Exception {
        abrir(); // the app has started once before
        // A second launch must still register the plugin and find both channels with them already
        // created.
        Bridge bridge = abrir().getBridge();
        assertNotNull(bridge.getPlugin("Buchon"));
        NotificationManager nm = bridge.getContext().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("alarmas"));
        assertNotNull(nm.getNotificationChannel("avisos"));

        String url = bridge.getAppUrl();
        // The WebView was pointed at the bridge's app URL.
        assertEquals(url, shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // A minimal main-frame GET for the app root, so the local server answers as it would for
        // the page itself.
        WebResourceRequest pedido = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Reads the body the local server serves for that request.
        String pagina = new String(
            bridge.getLocalServer().shouldInterceptRequest(pedido).getData().readAllBytes(), UTF_8);
        // The served page carries the code that exposes the plugin to the page.
        assertTrue(pagina.contains("window.Capacitor.Plugins.Buchon"));
    }
}
