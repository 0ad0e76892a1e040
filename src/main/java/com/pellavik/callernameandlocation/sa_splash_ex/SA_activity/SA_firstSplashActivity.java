/*
 * Shows the first splash screen: it starts loading an interstitial ad into the static
 * interstitialAd field, then after 4000 ms opens start_activity and finishes. The ad is only
 * loaded here and never shown. Other screens can reach it through the static field, and after each
 * dismissal the listener loads it again.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.SA_activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.pellavik.callernameandlocation.R;

import android.support.v7.app.AppCompatActivity;

public class SA_firstSplashActivity extends AppCompatActivity {
   /**
    * Static so it outlives this screen, which finishes after the delay.
    */
   public static InterstitialAd interstitialAd;
    private final Handler handler = new Handler();

    private void initNothing() {

    }

    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(SA_firstSplashActivity.this, getString(R.string.fb_interstitial));
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("errror", ":" + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Loads again after each dismissal so the shared ad has fresh content for its next
                // show.
                interstitialAd.loadAd();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

    }

    /**
     * Back is swallowed, so the user cannot leave during the delay.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_first_splash);
        initNothing();
        loadInterstitial();


        // The 4000 ms wait is fixed and does not depend on whether the ad has loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SA_firstSplashActivity.this, start_activity.class);
                SA_firstSplashActivity.this.startActivity(mainIntent);
                SA_firstSplashActivity.this.finish();
            }
        }, 4000);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A rotation recreates this screen, which posts its own; the old one's must not also run.
        handler.removeCallbacksAndMessages(null);
    }
}
