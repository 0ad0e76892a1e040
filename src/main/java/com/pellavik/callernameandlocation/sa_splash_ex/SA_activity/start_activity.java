/*
 * A pass-through activity that never sets a view: onCreate launches the second splash screen and
 * finishes at once.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.SA_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the first splash screen; it hands on to the second splash screen and finishes.
 */
public class start_activity extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(start_activity.this, SA_secondSplashActivity.class));
        // Finishing drops this screen from the back stack, so Back on the next screen doesn't
        // return to an empty activity.
        finish();
    }
}
