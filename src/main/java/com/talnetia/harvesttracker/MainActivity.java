/*
 * The app's start: the Capacitor bridge activity with DhtSetupPlugin registered and DhtChromeClient
 * handling the WebView's file inputs and fullscreen views. Back first leaves fullscreen.
 */
package com.talnetia.harvesttracker;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private DhtChromeClient chromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the bridge is built, so its load() adds DHTNative, DHTApp and the shim.
        registerPlugin(DhtSetupPlugin.class);
        super.onCreate(savedInstanceState);
        // The client registers an activity-result launcher, which must happen during onCreate.
        chromeClient = new DhtChromeClient(bridge, this);
        bridge.getWebView().setWebChromeClient(chromeClient);
    }

    @Override
    public void onBackPressed() {
        if (!chromeClient.exitFullscreenIfShowing()) super.onBackPressed();
    }
}
