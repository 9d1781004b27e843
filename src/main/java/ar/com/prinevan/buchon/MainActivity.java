/*
 * Registers the Buchon plugin before super.onCreate, since Capacitor builds its bridge there from
 * the plugins registered first.
 */
package ar.com.prinevan.buchon;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BuchonPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
