// Stand-in for Capacitor's BridgeActivity: shows a WebView with JavaScript on, loading the app's
// page from assets/public/index.html, and hands it out through getBridge().
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // Capacitor itself serves these assets from a local server, not file URLs.
        webView.loadUrl("file:///android_asset/public/index.html");
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
