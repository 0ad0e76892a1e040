/*
 * Static state shared by the screens, the loader and the registration service. Anything set here
 * is seen by all of them within one process and is lost when the process ends; only the preference
 * helpers persist. Every preference read and write goes through the single private file named
 * "splash".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Shared state of the splash and exit screens: the cached app lists, the links, the app-list
 * server's addresses, and the values saved in one preferences file.
 */
public class SplashUtils {
    /**
     * Raw lists of AppItem that start empty rather than null, so an adapter built before any load
     * shows no cells instead of failing.
     */
    public static ArrayList exitApps = new ArrayList();
    public static ArrayList splashApps = new ArrayList();
    public static String privacyLink, moreAppsLink;
    public static String appName;

    // The app-list server; stubs/server stands in for it on this machine.
    public static String splashAppsUrl = "http://localhost:8089/splash";
    public static String exitAppsUrl = "http://localhost:8089/exit";
    public static String tokenUrl = "http://localhost:8089/register";

    /**
     * Kept for the registration service, which sends it to the server.
     */
    public static void setAppName(String name) {
        appName = name;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network means there is no connection at all. A network that exists but is
        // still connecting also counts as offline.
        return network != null && network.isConnected();
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences("splash", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads as the empty string.
        return preferences(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background but updates the in-memory copy at once, so a
        // getString right after it sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, so flags such as "token" start out unset.
        return preferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
