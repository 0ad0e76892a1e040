/*
 * Walks the app's screens in order, starting from the launcher intent. Each screen is built from
 * the intent its predecessor started, then gets four seconds of looper time. Any services it
 * started are run synchronously, and the screen gets two more seconds of polling for background
 * answers. Finally it is printed as indented text lines, followed by its dialog if one is showing.
 */
package com.pellavik.callernameandlocation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (the README's start command, with the app-list server up; the test command leaves it
 * out). Robolectric hosts the app: this does the host's part only. It sends the connectivity
 * broadcast that Android keeps sticky, launches the manifest's launcher activity and each screen
 * that one opens in the app, lets 4 seconds pass on each, runs the services they start, and prints the texts
 * and list items each screen and its dialog show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sent before any screen exists; because it is sticky, it reaches each receiver as soon as
        // that receiver registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The package manager finds the manifest's launcher activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stops at the first intent that leaves the app, such as the permission request.
        while (intent != null && intent.getComponent() != null) {
            // Each intent names a class in this app, which is loaded reflectively to build the
            // screen. The cast is unchecked, which is why the warning is suppressed.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Four seconds cover the first splash screen's delayed hand-on to the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Drains every service the screen started, running each IntentService with its own
            // intent on this thread.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildIntentService(type, service).create().handleIntent();
            }
            // Twenty rounds of 100 ms give background fetches about two seconds to post their
            // results to the main looper before printing.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Finished screens are still printed, with a marker after their name.
            System.out.println("== " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView());
            // Only the latest dialog is checked, and only while it is showing, so a dialog
            // dismissed earlier isn't printed again.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   -- dialog:");
                print(dialog.getWindow().getDecorView());
            }
            // Null ends the walk when the screen started nothing.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // Hidden text views are skipped. isShown also checks every ancestor, so text inside a
        // hidden group is left out.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Recurses depth-first in child order, so the lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
