/*
 * Runs the exit screen: a grid of promoted apps, a rate dialog shown on arrival, and a full-screen
 * thank-you dialog that closes the activity. onCreate builds the views and the thank-you dialog,
 * then loadData picks one of two paths. Online, it shows the cached SplashUtils.exitApps at once
 * and asks AppListLoader for a fresh copy, which comes back through onAppsLoaded. Offline, it
 * parses the JSON stored under "exit_json". Both paths end in showApps, which fills the apps list
 * that the grid's click handler indexes. A connectivity receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.SA_activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavik.callernameandlocation.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppItem;
import unnamed.AppListLoader;
import unnamed.ConnectivityReceiver;
import unnamed.ExitAppsAdapter;
import unnamed.SplashUtils;
import android.support.v7.app.AppCompatActivity;

public class SA_exitAct extends AppCompatActivity implements AppListLoader.Callback {

    /**
     * Created anew in every onResume and unregistered in onPause, so it is registered only while
     * this screen is in front.
     */
    BroadcastReceiver connectivityReceiver;
    GridView appGrid;
    /**
     * Raw list of AppItem entries behind the grid; showApps replaces its contents and the item
     * click handler indexes it by grid position, so the two must stay in step.
     */
    ArrayList apps;
    /**
     * Fetches app lists over the network, answering through onAppsLoaded, and also turns the
     * stored JSON array into items in parseExitJson.
     */
    AppListLoader adLoader;

    /**
     * Built once by setupExitDialog during initViews; the Yes button only calls show on it, so it
     * must exist before any click.
     */
    private Dialog exitDialog;
    private ImageView privacyPolicyView;
    private TextView yesButton, noButton;

    /**
     * Back is swallowed here, so the screen is left only through the No button or the thank-you
     * dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Order matters: adLoader must exist before loadData runs, and initViews must look up appGrid
     * before showApps touches it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_exit);
        adLoader = new AppListLoader();
        initViews();
        loadData();
        showRateDialog();
    }

    /**
     * Copies the elements into the apps field instead of keeping the caller's list, so a later
     * change to SplashUtils.exitApps does not shift what the grid indexes.
     */
    private void showApps(ArrayList apps) {
        this.apps.clear();
        for (int i = 0; i < apps.size(); i++) {
            this.apps.add(apps.get(i));
            // Logs once per copied element, so a three-item list logs 1, 2 and 3.
            Log.d("size", "setRecyclerView: " + this.apps.size());
        }
        final ExitAppsAdapter adapter = new ExitAppsAdapter(SA_exitAct.this, this.apps);
        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // posts it to that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appGrid.setAdapter(adapter);
            }
        });
        appGrid.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        apps = new ArrayList();

        appGrid = findViewById(R.id.gvAppList);
        noButton = findViewById(R.id.btnNo);
        yesButton = findViewById(R.id.btnYes);
       // Yes only opens the thank-you dialog; the activity ends from that dialog's close button.
       yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.show();
            }
        });
        privacyPolicyView = findViewById(R.id.txtPrivacyPolicy);

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web screen opens only when the device is online and a privacy link has been
                // set; either one missing gives the same no-connection toast.
                if (SplashUtils.isOnline(SA_exitAct.this) && SplashUtils.privacyLink != null) {
                    startActivity(new Intent(SA_exitAct.this, SA_webActivity.class));
                } else {
                    Toast.makeText(SA_exitAct.this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No opens the second splash screen as a new activity and closes this one.
                startActivity(new Intent(SA_exitAct.this, SA_secondSplashActivity.class));
                SA_exitAct.this.finish();
            }
        });

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The grid position maps directly into apps; the item's link is opened with
                    // ACTION_VIEW, and when no app can handle it the toast appears instead.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((AppItem) apps.get(position)).getLink()));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SA_exitAct.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        setupExitDialog();
    }

    /**
     * Translucent dialog that cannot be cancelled, shown on every creation of this screen; only
     * the close icon dismisses it, since Back and outside taps are ignored.
     */
    private void showRateDialog()
    {
        final Dialog rateDialog = new Dialog(this, android.R.style.Theme_Translucent);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.ad_layout_rate);
        rateDialog.setCancelable(false);
        ImageView closeDialog = rateDialog.findViewById(R.id.ic_close);
        ImageView emoji1 = rateDialog.findViewById(R.id.emoji1);
        ImageView emoji2 = rateDialog.findViewById(R.id.emoji2);
        ImageView emoji3 = rateDialog.findViewById(R.id.emoji3);
        ImageView emoji4 = rateDialog.findViewById(R.id.emoji4);
        ImageView emoji5 = rateDialog.findViewById(R.id.emoji5);
        // Tapping any emoji starts this animation, which opens the Play Store listing
        AlphaAnimation animation = new AlphaAnimation(0, 10);
        // One animation object is shared by all five emoji, and the store opens from
        // onAnimationStart, so it fires as the animation begins rather than after the 2000 ms.
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                StringBuilder str = new StringBuilder("market://details?id=");
                str.append(getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "You don't have " + "Google " + "Play installed", Toast.LENGTH_LONG)
                            .show();
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        emoji1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoji1.startAnimation(animation);
            }
        });
        emoji2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoji2.startAnimation(animation);
            }
        });

        emoji3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoji3.startAnimation(animation);
            }
        });
        emoji4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoji4.startAnimation(animation);
            }
        });
        emoji5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emoji5.startAnimation(animation);
            }
        });
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateDialog.dismiss();
            }
        });
        // The rate icon opens the same store link directly, without the animation; in both cases
        // the dialog stays open behind the store.
        ImageView buttonOk = rateDialog.findViewById(R.id.ic_rate);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                StringBuilder str = new StringBuilder("market://details?id=");
                str.append(getPackageName());
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "You don't have " + "Google " + "Play installed", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        rateDialog.show();
    }

    /**
     * The true flag marks this as the exit list, and onAppsLoaded receives it back as isExitList.
     */
    private void requestAds() {
        adLoader.loadApps(SA_exitAct.this, SplashUtils.exitAppsUrl, true);
    }

    /**
     * Offline fallback that reads the response stored under "exit_json". Nothing is shown when
     * that is empty, when "status" is false, or when "data" has no entries; a missing "status" or
     * "data" key, or malformed JSON, throws JSONException, which is only printed.
     */
    private void parseExitJson() {
        String exitResponse = SplashUtils.getString(SA_exitAct.this, "exit_json");
        if (!TextUtils.isEmpty(exitResponse)) {
            try {
                JSONObject response = new JSONObject(exitResponse);
                if (response.getBoolean("status")) {
                    // optString returns an empty string for a missing key, so the isEmpty test is
                    // what keeps an earlier link from being overwritten.
                    if (response.optString("ac_link") != null && !TextUtils.isEmpty(response.optString("ac_link"))) {
                        SplashUtils.moreAppsLink = response.optString("ac_link");
                    }
                    if (response.optString("privacy_link") != null && !TextUtils.isEmpty(response.optString("privacy_link"))) {
                        SplashUtils.privacyLink = response.optString("privacy_link");
                    }

                    JSONArray data = response.getJSONArray("data");
                    if (data.length() != 0) {
                        showApps(adLoader.parseApps(data));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupExitDialog() {

        // Full-screen translucent dialog, stretched to match the parent in both directions.
        exitDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        exitDialog.setContentView(R.layout.ad_dailog_thank_you);
        exitDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        exitDialog.setOnKeyListener(new Dialog.OnKeyListener() {

            // Consumes every key event; the release of Back also dismisses the dialog
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The default handling would not dismiss it, as it never saw the press that was
                // consumed. Dismissing it returns to this screen, not out of the app.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dialog.dismiss();
                    }
                }
                return true;
            }
        });
        // teen.ttf styles the close and feedback texts, while BreeSerif styles the two message
        // lines.
        final Typeface typeFace = Typeface.createFromAsset(getAssets(), "teen.ttf");
        final LinearLayout facebookNative = exitDialog.findViewById(R.id.native_ad_container);
        TextView exitMsg = exitDialog.findViewById(R.id.exit_msg);
        TextView txtfirstline = exitDialog.findViewById(R.id.txt1);
        exitMsg.setTypeface(Typeface.createFromAsset(getAssets(), "BreeSerif-Regular.ttf"));
        txtfirstline.setTypeface(Typeface.createFromAsset(getAssets(), "BreeSerif-Regular.ttf"));
        // Wraps the app name in heart characters, as in "♥ For using <app name> ♥".
        exitMsg.setText("\u2665 For using " + getString(R.string.app_name) + " \u2665");
        TextView closeButton = exitDialog.findViewById(R.id.exit_dialog);
        closeButton.setTypeface(typeFace);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                // SA_secondSplashActivity checks for RESULT_OK on request code 1023 and finishes
                // itself when it sees it.
                setResult(RESULT_OK);
                finish();
            }

        });
        TextView sendFeedback = exitDialog.findViewById(R.id.send_feedback);
        sendFeedback.setTypeface(typeFace);
        sendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Feedback sends the user to this app's store listing.
                openPlayStore();
            }
        });

    }

    /**
     * Opens this app's store listing; when no activity handles the market URI it shows a long
     * toast instead.
     */
    public void openPlayStore() {
        StringBuilder str = new StringBuilder("market://details?id=");
        str.append(getPackageName());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have " + "Google " + "Play installed", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onAppsLoaded(ArrayList ads, boolean isExitList) {
        if (ads != null && ads.size() > 0) {
            SplashUtils.exitApps = ads;
        } else {
            SplashUtils.exitApps = new ArrayList<>();
            ads = SplashUtils.exitApps;
        }
        showApps(ads);
    }

    /**
     * Online, a cached list appears at once and is redrawn when the refresh reaches onAppsLoaded;
     * offline, only the stored JSON is used and exitApps is left as it is.
     */
    public void loadData() {
        if (SplashUtils.isOnline(this)) {
            if (SplashUtils.exitApps.size() > 0) {
                showApps(SplashUtils.exitApps);
            }
            requestAds();
        } else {
            parseExitJson();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is not left registered while
        // the screen is hidden.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        connectivityReceiver = new ConnectivityReceiver(this);
        // The receiver is given this activity and hears CONNECTIVITY_CHANGE broadcasts; what it
        // does with them is up to ConnectivityReceiver.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }
}
