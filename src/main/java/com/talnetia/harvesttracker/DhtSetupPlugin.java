/*
 * Runs once when Capacitor loads the plugin and wires the page to native code. The two Java
 * objects are exposed first, and the shim is then installed by whichever path the WebView
 * supports. If the asset cannot be read, only the interfaces are added and no shim runs.
 */
package com.talnetia.harvesttracker;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

/**
 * Makes the page's file downloads work.
 *
 * Registers DownloadSaver ("DHTNative") and DhtAppBridge ("DHTApp") as
 * JavaScript interfaces and installs the download shim from
 * assets/dht/download-shim.js, which hands files to DownloadSaver.
 *
 * The shim goes into place in one of two ways:
 *
 *  1. Document-start injection (WebViewCompat.addDocumentStartJavaScript
 *     with a rule for the app's origin), when the WebView supports
 *     DOCUMENT_START_SCRIPT.
 *
 *  2. Otherwise, a WebViewListener onPageLoaded fallback that evaluates the
 *     shim with evaluateJavascript.
 */
@CapacitorPlugin(name = "DhtSetup")
public class DhtSetupPlugin extends Plugin {

    @Override
    public void load() {
        WebView webView = getBridge().getWebView();
        // Objects added with addJavascriptInterface become visible to pages loaded afterwards, and
        // both share the current activity.
        webView.addJavascriptInterface(new DownloadSaver(getActivity()), "DHTNative");
        webView.addJavascriptInterface(new DhtAppBridge(getActivity()), "DHTApp");

        final String shim = readAsset("dht/download-shim.js");
        // A missing or unreadable asset leaves the interfaces in place but installs no shim at
        // all.
        if (shim == null) return;

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                Uri appUri = Uri.parse(getBridge().getAppUrl());
                WebViewCompat.addDocumentStartJavaScript(
                    webView, shim,
                    Collections.singleton(appUri.getScheme() + "://" + appUri.getHost()));
                // Returning here keeps the page-load fallback from also being registered, which
                // would run the shim twice.
                return;
            } catch (Exception ignored) {
                // Fall through to the page-load fallback.
            }
        }

        // On this path the shim runs only after a page has finished loading, so page script that
        // runs earlier does not see it.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // Runs after each page load.
                view.evaluateJavascript(shim, null);
            }
        });
    }

    /**
     * Reads a whole asset into memory and decodes it as UTF-8; the copy loop stops when read
     * returns 0 or -1, and any error, including a missing file, gives null.
     */
    private String readAsset(String path) {
        try (InputStream in = getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
