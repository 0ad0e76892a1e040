/*
 * Finishes with result 101 when Back is pressed, for whichever activity started it for a result.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.SA_activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The screen behind Start. Leaving it with Back answers result 101, which makes the second
 * splash screen open the exit screen.
 */
public class SA_thirdSplashActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Set before calling super, because the default Back handling finishes the activity and a
        // result set after finishing isn't delivered.
        setResult(101);
        super.onBackPressed();
    }
}
