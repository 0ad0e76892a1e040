/*
 * Shows a full-screen WebView that is built in code rather than from a layout, and loads the
 * privacy link that SplashUtils holds at creation time.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.SA_activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import unnamed.SplashUtils;

/**
 * In-app web page showing the privacy link.
 */
public class SA_webActivity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The link is read only here, so a later change to SplashUtils.privacyLink doesn't reload
        // a page that is already open.
        webView.loadUrl(SplashUtils.privacyLink);
    }
}
