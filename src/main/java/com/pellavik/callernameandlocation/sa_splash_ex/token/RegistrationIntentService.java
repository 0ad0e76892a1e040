/*
 * Runs one blocking HTTP POST on the IntentService worker thread for each intent it receives. On
 * success it records the "token" flag in the shared preferences through SplashUtils. Every failure
 * is swallowed into one log line.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.token;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

import unnamed.SplashUtils;

/**
 * Registers this install with the app-list server: posts the app's name and package name to
 * SplashUtils.tokenUrl. The "token" flag is set only when the server answers a true "status", so a
 * failed registration is tried again on the next online start. Until the permissions are granted
 * no name is kept, and the registration fails.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SplashUtils.tokenUrl).openConnection();
            // setDoOutput makes HttpURLConnection send a request body, which turns the request
            // into a POST.
            connection.setDoOutput(true);
            // Both values are URL-encoded, so spaces or ampersands in the app name stay inside one
            // form field. A null appName makes URLEncoder.encode throw, which ends in the catch.
            String form = "app_name=" + URLEncoder.encode(SplashUtils.appName, "UTF-8")
                    + "&package=" + URLEncoder.encode(getPackageName(), "UTF-8");
            connection.getOutputStream().write(form.getBytes("UTF-8"));
            // The \A delimiter makes Scanner return the whole response body as a single token.
            String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // getBoolean throws when "status" is missing, so a reply without that field is logged
            // and the flag stays unset.
            if (new JSONObject(answer).getBoolean("status")) {
                SplashUtils.putBoolean(this, "token", true);
            }
        } catch (Exception e) {
            // Connection failures, HTTP error statuses and parse errors all end here.
            // getInputStream throws for error statuses, so they never reach the JSON step.
            Log.e("Registration", "not registered", e);
        }
    }
}
