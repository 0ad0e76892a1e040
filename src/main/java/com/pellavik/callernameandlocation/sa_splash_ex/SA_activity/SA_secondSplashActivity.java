/*
 * Shows the second splash screen: start, rate and more-apps buttons above a three-column grid of
 * promoted apps. onCreate requests runtime permissions. While the "isPermission" flag is unset, it
 * also shows a dialog whose OK opens a maker's auto-start settings screen when one is known.
 * loadContent shows the cached SplashUtils lists and fetches fresh ones through AppListLoader, or
 * falls back to the JSON stored under "splash_json". Start opens the third splash screen for a
 * result, and a 101 result from it leads on to the exit screen.
 */
package com.pellavik.callernameandlocation.sa_splash_ex.SA_activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavik.callernameandlocation.R;
import com.pellavik.callernameandlocation.sa_splash_ex.token.RegistrationIntentService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppListLoader;
import unnamed.BaseActivity;
import unnamed.ConnectivityReceiver;
import unnamed.SplashAppsAdapter;
import unnamed.SplashUtils;
import android.support.v4.content.ContextCompat;

public class SA_secondSplashActivity extends BaseActivity implements View.OnClickListener, AppListLoader.Callback {

    /**
     * Replaced on every onResume and unregistered in onPause.
     */
    private ConnectivityReceiver connectivityReceiver;
    private SplashAppsAdapter appAdapter;
    /**
     * Both are created only in showPermissionDialog, so they stay null whenever that dialog is not
     * shown.
     */
    private Animation zoomInAnimation, zoomOutAnimation;
    private LinearLayout adContainer;
    private ImageView startButton, rateButton, moreAppsButton;
    private RecyclerView appList;

    private AppListLoader adLoader;
    /**
     * Set in onCreate for four recognized device makers only; for any other maker both stay null.
     */
    String targetPackage, targetActivity;
    private TextView animatedText;

    /**
     * Dialog that cannot be cancelled; OK is its only way out, and OK stores "isPermission" so
     * onCreate skips the dialog from then on.
     */
    private void showPermissionDialog(Context context) {
        final Dialog permissionDialog = new Dialog(context, android.R.style.Theme_Translucent);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(R.layout.ad_dailog_permission);
        permissionDialog.setCancelable(false);
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.ad_zoomin);
        zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.ad_zoomout);
        animatedText = permissionDialog.findViewById(R.id.textView);
        animatedText.startAnimation(zoomInAnimation);
        // The zoom-in ends by starting the zoom-out, which has no follow-up, so the text pulses
        // once.
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatedText.startAnimation(zoomOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Fills the placeholder in the description2 string with the app name.
        String desc= String.format(getString(R.string.description2), getString(R.string.app_name));
        ((TextView) permissionDialog.findViewById(R.id.txtDescription2)).setText(desc);

        TextView buttonOk = permissionDialog.findViewById(R.id.txtOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    // With a null package, as on makers not recognized in onCreate, the
                    // ComponentName constructor throws, and the empty catch below swallows it.
                    intent.setComponent(new ComponentName(targetPackage, targetActivity));
                    intent.putExtra("extra_pkgname", getPackageName());

                    // Resolving first means startActivity runs only when that settings screen
                    // exists on this device, so a missing one is skipped quietly.
                    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list.size() > 0) {
                        startActivity(intent);
                    }

                } catch (Exception e) {

                } finally {
                    // In finally, so the dialog closes and the flag is stored whether or not the
                    // settings screen opened.
                    permissionDialog.dismiss();
                    SplashUtils.putBoolean(SA_secondSplashActivity.this, "isPermission", true);
                }
            }
        });

        permissionDialog.show();
    }


    /**
     * Keeps the caller's list as the adapter's data and builds a new adapter on every call.
     */
    private void showApps(ArrayList apps) {
        appList.setVisibility(View.VISIBLE);
        appAdapter = new SplashAppsAdapter(SA_secondSplashActivity.this, apps);
        appList.setAdapter(appAdapter);
    }

    private void findViews() {
        adContainer = findViewById(R.id.native_ad_container);
        appList = findViewById(R.id.rvApplist);
        startButton = findViewById(R.id.iv_start);
        startButton.setOnClickListener(this);

        rateButton = findViewById(R.id.iv_rate);
        rateButton.setOnClickListener(this);

        moreAppsButton = findViewById(R.id.iv_moreapps);
        moreAppsButton.setOnClickListener(this);

    }

    /**
     * Called only once the permission check or the first requested permission has been granted.
     */
    private void registerAppName() {
        SplashUtils.setAppName(getResources().getString(R.string.app_name));
    }

    private void fetchSplashApps() {
        // The false flag marks the splash list; onAppsLoaded uses it to decide whether to show the
        // result.
        adLoader.loadApps(SA_secondSplashActivity.this, SplashUtils.splashAppsUrl, false);
    }

    private void fetchExitApps() {
        // The true flag marks the exit list, which is only cached for SA_exitAct and not shown
        // here.
        adLoader.loadApps(SA_secondSplashActivity.this, SplashUtils.exitAppsUrl, true);
    }

    private void requestPermissions() {
        // Request code 1 is the one onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA
        }, 1);
    }

    private void startRegistration() {
        // Starts the token registration service only while the stored "token" flag is false.
        if (!SplashUtils.getBoolean(this, "token")) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    private void setupRecycler() {
        appList.setHasFixedSize(true);
        // Three columns, scrolling vertically, not reversed.
        appList.setLayoutManager(new GridLayoutManager(SA_secondSplashActivity.this, 3, RecyclerView.VERTICAL, false));
    }

    /**
     * Offline fallback from the stored "splash_json". It shows nothing when that is empty, when
     * "status" is false or when "data" has no entries; missing keys or malformed JSON throw
     * JSONException, which is only printed.
     */
    private void parseSplashJson() {
        String splashResponse = SplashUtils.getString(SA_secondSplashActivity.this, "splash_json");
        if (!TextUtils.isEmpty(splashResponse)) {
            try {
                JSONObject response = new JSONObject(splashResponse);

                if (response.getBoolean("status")) {
                    // optString gives an empty string for a missing key, so the isEmpty test keeps
                    // an earlier link in place.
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

    /**
     * Any URL that no activity can handle ends in the same store-not-installed toast.
     */
    public void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have " + "Google " + "Play installed", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onAppsLoaded(ArrayList ads, boolean isExitList) {

        if (isExitList) {
            if (ads != null && ads.size() > 0) {
                SplashUtils.exitApps = ads;
            } else {
                SplashUtils.exitApps = new ArrayList<>();
            }
        } else {
            if (ads != null && ads.size() > 0) {
                SplashUtils.splashApps = ads;
            } else {
                SplashUtils.splashApps = new ArrayList<>();
                ads = SplashUtils.splashApps;
            }
            showApps(ads);
        }

    }


    /**
     * True only when all four checked permissions are granted; a single denial makes it false.
     */
    public boolean hasPermissions() {
        int perms = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int perms2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int perms3 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int perms4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        return perms == PackageManager.PERMISSION_GRANTED && perms2 == PackageManager.PERMISSION_GRANTED && perms3 == PackageManager.PERMISSION_GRANTED &&
                perms4 == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Three cases. Online with a cached exit list: it shows any cached splash apps, fetches the
     * splash list, then also parses the stored splash JSON. Online with no cached exit list: it
     * fetches both lists and returns before parsing. Offline: it only parses the stored JSON.
     */
    public void loadContent() {

        if (SplashUtils.isOnline(this)) {

            startRegistration();
            if (SplashUtils.splashApps.size() > 0) {
                showApps(SplashUtils.splashApps);
            }
            fetchSplashApps();
            if (SplashUtils.exitApps.size() <= 0) {
                fetchExitApps();
                return;
            }
        }
        parseSplashJson();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1023 is the exit screen's request code and RESULT_OK is what its close button sets; 1020
        // is the third splash screen's request code, and a 101 result from it opens the exit
        // screen.
        if (requestCode == 1023 && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == 1020 && resultCode == 101) {
            startActivityForResult(new Intent(SA_secondSplashActivity.this, SA_exitAct.class), 1023);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the three buttons that findViews registers.
        switch (view.getId()) {

            case R.id.iv_start:
                startActivityForResult(new Intent(this, SA_thirdSplashActivity.class), 1020);
                break;
            case R.id.iv_rate:
                openUrl("market://details?id=" + getPackageName());
                break;
            case R.id.iv_moreapps:
                 {
                    try {
                        // The catch takes any exception here, so a missing link and a missing
                        // store app end in the same toast.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SplashUtils.moreAppsLink)));
                    } catch (Exception e) {
                        Toast.makeText(SA_secondSplashActivity.this, "You don't have Google Play installed", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; once content is set, the call
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ad_activity_second_splash);
        setUp();

        if (hasPermissions()) {
            registerAppName();
        } else {
            requestPermissions();
        }

        // Created after the permission request because that request is asynchronous; the loader
        // and views must exist before loadContent or onAppsLoaded run.
        adLoader = new AppListLoader();
        findViews();
        setupRecycler();
        // Until the user has answered once, point the dialog at the vendor's auto-start settings screen
        if (!SplashUtils.getBoolean(this, "isPermission")) {
            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
                targetPackage = "com.miui.securitycenter";
                targetActivity = "com.miui.permcenter.autostart.AutoStartManagementActivity";
            } else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
                targetPackage = "com.coloros.safecenter";
                targetActivity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
            } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                targetPackage = "com.vivo.permissionmanager";
                targetActivity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
            } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                targetPackage = "com.huawei.systemmanager";
                targetActivity = "com.huawei.systemmanager.optimize.process.ProtectActivity";
            }
            // Shown for every maker while the flag is unset, even when no target screen was
            // chosen.
            showPermissionDialog(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("Low_Memory", "SA_secondSplashActivity low memory jordan");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is not left registered while the
        // screen is hidden.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches request code 1 from requestPermissions; an empty result array is ignored.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                // Only grantResults[0], the first permission asked for, decides the outcome. On
                // denial the same request is made again, while the system can still show it: after
                // "never ask again" it would be denied at once, over and over.
                int permissionResult = grantResults[0];
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    registerAppName();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    requestPermissions();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        connectivityReceiver = new ConnectivityReceiver(this);
        // A new receiver is built on every resume, given this activity, and registered for
        // connectivity changes.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

    }
}
