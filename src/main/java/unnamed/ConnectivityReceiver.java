/*
 * Forwards every broadcast it receives to the loading method of the screen it was built with. The
 * second splash screen reloads its content, and any other activity is treated as the exit screen
 * and reloads its data. The intent isn't read, so losing the network triggers a reload exactly as
 * regaining it does.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_exitAct;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_secondSplashActivity;

/**
 * Reloads its screen's app lists on each connectivity change. Android keeps that broadcast
 * sticky, so it also fires as soon as the screen registers it.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final Activity activity;

    public ConnectivityReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity instanceof SA_secondSplashActivity) {
            ((SA_secondSplashActivity) activity).loadContent();
        } else {
            ((SA_exitAct) activity).loadData();
        }
    }
}
