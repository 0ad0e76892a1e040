/*
 * Downloads an app-list JSON answer on a fresh thread, saves the raw text in preferences, parses
 * its "data" array into AppItem objects and posts the result to the calling activity's UI thread.
 * The generic bound on loadApps requires the caller to be both an Activity and a Callback, so no
 * cast is needed to reach either. parseApps is public and holds no state, so a saved answer can be
 * parsed the same way.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a list of promoted apps from the app-list server for the splash and exit screens.
 */
public class AppListLoader {

    public interface Callback {
        /**
         * ads is null when loading failed and a list of AppItem otherwise. isExitList echoes the
         * flag given to loadApps, so one callback can serve both lists.
         */
        void onAppsLoaded(ArrayList ads, boolean isExitList);
    }

    /**
     * Fetches the url off the main thread and saves the raw answer under "exit_json" or
     * "splash_json", which the screens parse when offline. The apps reach the activity on its UI
     * thread; an error, a non-200 answer, a false "status" or malformed JSON hands it null.
     */
    public <T extends Activity & Callback> void loadApps(final T activity, final String url, final boolean isExitList) {
        // Each call starts a new thread and nothing cancels it. Two calls in flight both report
        // back, in whichever order they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList apps = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status other than 200 skips both the cache write and the parse, leaving
                    // apps null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                        // Saved before parsing, so an answer with a false status or malformed JSON
                        // still replaces the previous copy.
                        SplashUtils.putString(activity, isExitList ? "exit_json" : "splash_json", answer);
                        JSONObject response = new JSONObject(answer);
                        if (response.getBoolean("status")) {
                            // A true status with an empty data array gives an empty list rather
                            // than null.
                            apps = parseApps(response.getJSONArray("data"));
                        }
                    }
                } catch (Exception e) {
                    Log.e("AppListLoader", url, e);
                }
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final ArrayList loaded = apps;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onAppsLoaded(loaded, isExitList);
                    }
                });
            }
        }).start();
    }

    public ArrayList<AppItem> parseApps(JSONArray data) throws JSONException {
        ArrayList<AppItem> apps = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject app = data.getJSONObject(i);
            // getString throws on a missing name or link, which fails the whole list instead of
            // skipping one entry.
            apps.add(new AppItem(app.getString("app_name"), app.getString("app_link")));
        }
        return apps;
    }
}
