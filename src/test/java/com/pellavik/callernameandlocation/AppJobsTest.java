/*
 * Drives the app's screens under Robolectric against a local HTTP app-list server and checks each
 * job a user sees: launch timing, permission requests, the auto-start dialog, the online and
 * offline grids, the buttons, the dialogs, the privacy page, registration and Back. setUp points
 * SplashUtils at that server, clears the static lists and links, grants permissions, and saves the
 * active network before switching it off, so every test starts offline from a known state.
 * Expected apps are read from the server rather than hard-coded. waitFor polls wherever the
 * loader's background threads must answer first.
 */
package com.pellavik.callernameandlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_exitAct;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_firstSplashActivity;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_secondSplashActivity;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_thirdSplashActivity;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.SA_webActivity;
import com.pellavik.callernameandlocation.sa_splash_ex.SA_activity.start_activity;
import com.pellavik.callernameandlocation.sa_splash_ex.token.RegistrationIntentService;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppListServer;
import unnamed.AppItem;
import unnamed.SplashUtils;

/**
 * One test a job of the app, through its own screens, against the app-list server stand-in. The
 * network is down unless a test brings it up, so no fetch outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Static so it is started once and shared. JUnit builds a new test instance per test, which
     * would otherwise start a new server each time.
     */
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The active network as the shadow reported it before going offline, kept so that online(true)
     * can restore the same object.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and base() reads the chosen port back.
            server = AppListServer.start(0);
        }
        SplashUtils.splashAppsUrl = base() + "/splash";
        SplashUtils.exitAppsUrl = base() + "/exit";
        SplashUtils.tokenUrl = base() + "/register";
        // Fresh lists for each test, because these statics outlive each test's activities.
        SplashUtils.splashApps = new ArrayList();
        SplashUtils.exitApps = new ArrayList();
        // A chained assignment that clears all three links and the app name to null.
        SplashUtils.privacyLink = SplashUtils.moreAppsLink = SplashUtils.appName = null;
        // Granted up front; the permission test denies one of these to make the second splash
        // screen ask.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Captured before online(false) replaces it with null.
        network = connectivity().getActiveNetworkInfo();
        online(false);
    }

    private static String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void online(boolean online) {
        // A null active network is what SplashUtils.isOnline reads as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    private static JSONArray served(String path) throws Exception {
        return new JSONObject(answer(path)).getJSONArray("data");
    }

    private static String answer(String path) throws Exception {
        // Reads the whole body as one token with the \A delimiter, fetching it fresh on every
        // call.
        return new Scanner(new URL(base() + path).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the test touches it.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private Intent nextStarted() {
        // Takes the next launch the shadow recorded, so successive calls walk the launches in
        // order, and null means none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpens(String link) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Compares parsed Uris, so the link must match exactly as the screen built it.
        assertEquals(Uri.parse(link), intent.getData());
    }

    private String store() {
        // The store details link for this package, which every rate button is expected to open.
        return "market://details?id=" + app.getPackageName();
    }

    /** Lets the loader's threads answer, through the main looper, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds. The main looper is idled each round so that
        // callbacks posted by the loader's threads run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a condition that never held fails the test.
        assertTrue(condition.call());
    }

    @Test
    public void launchLogsTheAdErrorAndOpensStartActivityAfter4sWhichOpensSecondSplash() {
        // Only created, so advancing the looper clock is the only thing that moves the screen on.
        SA_firstSplashActivity splash = Robolectric.buildActivity(SA_firstSplashActivity.class).create().get();
        // 3999 ms is one millisecond short of the delay, so nothing has started yet. The next
        // millisecond crosses the 4-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        // Checks the first message the screen logged under that tag before the delay ran out.
        assertEquals(":No fill", ShadowLog.getLogsForTag("errror").get(0).msg);
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent intent = nextStarted();
        assertEquals(new ComponentName(app, start_activity.class), intent.getComponent());
        assertTrue(splash.isFinishing());
        // Built from the captured intent, as the system would launch it.
        start_activity handOn = Robolectric.buildActivity(start_activity.class, intent).setup().get();
        assertEquals(new ComponentName(app, SA_secondSplashActivity.class), nextStarted().getComponent());
        assertTrue(handOn.isFinishing());
    }

    @Test
    public void permissionsAreAskedAgainWhileTheSystemCanAskAndAGrantRegistersTheAppName() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SA_secondSplashActivity splash = start(SA_secondSplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The screen asks with request code 1 for five permissions in one request, although only
        // one was denied.
        assertEquals(1, request.requestCode);
        assertEquals(5, request.requestedPermissions.length);
        // A true rationale means the system can still show its dialog, so a denial must make the
        // screen ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // A new request object proves that a second request was made.
        assertNotSame(request, again);
        // "Never ask again": the system denies at once, and the screen must not ask once more.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same object means no further request followed the denial.
        assertSame(again, shadowOf(splash).getLastRequestedPermission());
        // No name is kept while permissions are refused.
        assertNull(SplashUtils.appName);
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant stores the app_name string resource as the name that registration sends.
        assertEquals(app.getString(R.string.app_name), SplashUtils.appName);
    }

    @Test
    public void autoStartDialogOpensTheVendorScreenWhenItResolvesAndNeverShowsAgain() {
        start(SA_secondSplashActivity.class);
        // Shown on the first start because the isPermission flag is still unset.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtDescription2)).getText().toString().contains(app.getString(R.string.app_name)));
        // With the default manufacturer no vendor screen resolves, so OK only closes the dialog
        // and starts nothing.
        dialog.findViewById(R.id.txtOk).performClick();
        assertFalse(dialog.isShowing());
        assertNull(nextStarted());
        // OK records isPermission, and that flag suppresses the dialog on later starts.
        assertTrue(SplashUtils.getBoolean(app, "isPermission"));
        start(SA_secondSplashActivity.class);
        // The same dialog object means the second start showed no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Clears the flag so the dialog shows again, this time on a device whose vendor auto-start
        // screen is registered with the package manager.
        SplashUtils.putBoolean(app, "isPermission", false);
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering the component lets the vendor intent resolve, so OK launches it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        start(SA_secondSplashActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtOk).performClick();
        assertEquals(vendor, nextStarted().getComponent());
    }

    @Test
    public void onlineSecondSplashShowsServedAppsInThreeColumnsCachesTheExitListAndRegisters() throws Exception {
        online(true);
        // Sticky, so the screen's receiver fires as soon as it registers and the first load starts
        // without a real connectivity change.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SA_secondSplashActivity splash = start(SA_secondSplashActivity.class);
        final RecyclerView grid = splash.findViewById(R.id.rvApplist);
        // The expected lists come straight from the server.
        final JSONArray apps = served("/splash");
        final int exitApps = served("/exit").length();
        // Both fetches run on background threads. This waits until the splash grid and the exit
        // list both match the server's counts.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == apps.length()
                        && SplashUtils.exitApps.size() == exitApps;
            }
        });
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Each raw answer is saved unchanged under its own key for offline starts.
        assertEquals(answer("/splash"), SplashUtils.getString(app, "splash_json"));
        assertEquals(answer("/exit"), SplashUtils.getString(app, "exit_json"));
        // Being online also starts the registration service. The shadow only records the start, so
        // nothing is posted in this test.
        assertEquals(new ComponentName(app, RegistrationIntentService.class), shadowOf(app).getNextStartedService().getComponent());

        // Creates and binds a cell by hand at position 1, so a cell other than the first is
        // checked without relying on layout.
        RecyclerView.ViewHolder cell = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(cell, 1);
        assertEquals(apps.getJSONObject(1).getString("app_name"), ((TextView) cell.itemView).getText().toString());
        // A tap on a bound cell opens that app's link.
        cell.itemView.performClick();
        assertOpens(apps.getJSONObject(1).getString("app_link"));
    }

    @Test
    public void offlineScreensShowTheSavedListsAndKeepTheirGridsOnBadCopies() throws Exception {
        // The saved answers are what an offline screen parses; the network stays down from setUp.
        SplashUtils.putString(app, "splash_json", answer("/splash"));
        SplashUtils.putString(app, "exit_json", answer("/exit"));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SA_secondSplashActivity splash = start(SA_secondSplashActivity.class);
        // Kept to show that bad copies leave this very adapter in place.
        RecyclerView.Adapter shown = ((RecyclerView) splash.findViewById(R.id.rvApplist)).getAdapter();
        assertEquals(served("/splash").length(), shown.getItemCount());
        // The splash answer also carries ac_link, which becomes the more-apps link.
        assertEquals(new JSONObject(answer("/splash")).getString("ac_link"), SplashUtils.moreAppsLink);
        // Two bad copies: one with every "true" turned to "false", which makes status false, and
        // one missing its first character, which is malformed JSON.
        for (String copy : new String[]{answer("/splash").replace("true", "false"), answer("/splash").substring(1)}) {
            SplashUtils.putString(app, "splash_json", copy);
            // Reloading from a bad copy must keep the current grid rather than clear it.
            splash.loadContent();
            assertSame(shown, ((RecyclerView) splash.findViewById(R.id.rvApplist)).getAdapter());
        }

        SA_exitAct exit = start(SA_exitAct.class);
        assertEquals(served("/exit").length(), ((GridView) exit.findViewById(R.id.gvAppList)).getCount());
        // The exit answer carries the privacy link.
        assertEquals(new JSONObject(answer("/exit")).getString("privacy_link"), SplashUtils.privacyLink);
    }

    @Test
    public void secondSplashButtonsOpenTheStoreMoreAppsAndTheThirdScreenWhoseBackBringsTheExitScreen() {
        SA_secondSplashActivity splash = start(SA_secondSplashActivity.class);
        // Rate opens the store details link for this package.
        splash.findViewById(R.id.iv_rate).performClick();
        assertOpens(store());
        splash.findViewById(R.id.iv_moreapps).performClick();
        // With moreAppsLink still null, the button shows this toast and opens nothing.
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
        SplashUtils.moreAppsLink = "market://search?q=pub:Sample";
        splash.findViewById(R.id.iv_moreapps).performClick();
        // Once a market link is set, the same button opens it.
        assertOpens(SplashUtils.moreAppsLink);

        splash.findViewById(R.id.iv_start).performClick();
        // Start launches the third screen for a result with request code 1020.
        ShadowActivity.IntentForResult third = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(1020, third.requestCode);
        SA_thirdSplashActivity thirdScreen = Robolectric.buildActivity(SA_thirdSplashActivity.class, third.intent).setup().get();
        thirdScreen.onBackPressed();
        assertTrue(thirdScreen.isFinishing());
        // Delivers the third screen's result code, 101, back to the splash screen, as the system
        // would once it finishes.
        shadowOf(splash).receiveResult(third.intent, shadowOf(thirdScreen).getResultCode(), null);
        // Result 101 makes the splash screen launch the exit screen for a result with code 1023
        // and finish itself.
        ShadowActivity.IntentForResult exit = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(new ComponentName(app, SA_exitAct.class), exit.intent.getComponent());
        assertEquals(1023, exit.requestCode);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlineExitScreenShowsTheCachedAppsAtOnceThenTheFetchedOnesAndOpensATappedOne() throws Exception {
        online(true);
        SplashUtils.exitApps.add(new AppItem("Cached", "market://details?id=cached"));
        // Only created, so the cached entry must already be in the grid straight from onCreate,
        // before any fetch answers.
        SA_exitAct exit = Robolectric.buildActivity(SA_exitAct.class).create().get();
        final GridView grid = exit.findViewById(R.id.gvAppList);
        assertEquals("Cached", ((AppItem) grid.getAdapter().getItem(0)).getName());
        final JSONArray apps = served("/exit");
        // The fetched list then replaces the cached one once the background load reports back.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getCount() == apps.length();
            }
        });
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(apps.getJSONObject(1).getString("app_name"), ((TextView) cell).getText().toString());
        // performItemClick with position and id 1 drives the screen's item listener as a tap
        // would.
        grid.performItemClick(cell, 1, 1);
        assertOpens(apps.getJSONObject(1).getString("app_link"));
    }

    @Test
    public void rateDialogEmojiAndRateIconOpenTheStoreAndCloseDismissesIt() {
        start(SA_exitAct.class);
        // Starting the exit screen shows the rate dialog.
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.emoji3).performClick();
        // Idling lets any action the emoji posted to the main looper run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpens(store());
        rate.findViewById(R.id.ic_rate).performClick();
        assertOpens(store());
        rate.findViewById(R.id.ic_close).performClick();
        assertFalse(rate.isShowing());
    }

    @Test
    public void yesShowsTheThankYouDialogWhoseCloseFinishesWithOk() {
        SA_exitAct exit = start(SA_exitAct.class);
        exit.findViewById(R.id.btnYes).performClick();
        Dialog thanks = ShadowDialog.getLatestDialog();
        // The thank-you message names the app.
        assertTrue(((TextView) thanks.findViewById(R.id.exit_msg)).getText().toString().contains(app.getString(R.string.app_name)));
        thanks.findViewById(R.id.send_feedback).performClick();
        assertOpens(store());
        // Back is handled on key up: the down event alone leaves the dialog open, and the up event
        // closes it without finishing the screen.
        thanks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(thanks.isShowing());
        thanks.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(thanks.isShowing());
        assertFalse(exit.isFinishing());

        exit.findViewById(R.id.btnYes).performClick();
        thanks.findViewById(R.id.exit_dialog).performClick();
        assertFalse(thanks.isShowing());
        // The dialog's close finishes the screen with RESULT_OK for the activity that started it
        // for a result.
        assertTrue(exit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
    }

    @Test
    public void noOpensTheSecondSplashAndFinishesTheExitScreen() {
        SA_exitAct exit = start(SA_exitAct.class);
        exit.findViewById(R.id.btnNo).performClick();
        // No starts the second splash screen again instead of leaving the app.
        assertEquals(new ComponentName(app, SA_secondSplashActivity.class), nextStarted().getComponent());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void privacyIconOpensTheWebPageOnlyOnlineWithALink() {
        SA_exitAct exit = start(SA_exitAct.class);
        View privacy = exit.findViewById(R.id.txtPrivacyPolicy);
        SplashUtils.privacyLink = base() + "/privacy.html";
        // Offline with a link set, the tap shows a toast and no page.
        privacy.performClick();
        online(true);
        SplashUtils.privacyLink = null;
        // Online but with no link, the tap shows a toast again.
        privacy.performClick();
        assertNull(nextStarted());
        // Two toasts, one for each refused tap; only the latest text is compared.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());

        SplashUtils.privacyLink = base() + "/privacy.html";
        privacy.performClick();
        Intent intent = nextStarted();
        assertEquals(new ComponentName(app, SA_webActivity.class), intent.getComponent());
        // The page's WebView is the only child of the content frame, because setContentView
        // received it directly.
        SA_webActivity page = Robolectric.buildActivity(SA_webActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SplashUtils.privacyLink, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void registrationSetsTheTokenOnlyWhenTheServerAgrees() throws Exception {
        // Starting the second splash screen sets appName, which the service needs before it can
        // post.
        start(SA_secondSplashActivity.class);
        // A server started and stopped at once leaves a port that nothing listens on, so the
        // connection is refused.
        HttpServer down = AppListServer.start(0);
        down.stop(0);
        // Two failing cases: no server, and a page whose answer isn't a registration reply.
        // Neither may set the token.
        for (String url : new String[]{"http://localhost:" + down.getAddress().getPort() + "/register", base() + "/privacy.html"}) {
            SplashUtils.tokenUrl = url;
            // handleIntent runs onHandleIntent synchronously on the test thread.
            Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
            assertFalse(SplashUtils.getBoolean(app, "token"));
        }

        SplashUtils.tokenUrl = base() + "/register";
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        assertTrue(SplashUtils.getBoolean(app, "token"));
        // The last body the server recorded: the app name arrives encoded, and the package name is
        // expected to appear unchanged.
        assertEquals("app_name=" + URLEncoder.encode(app.getString(R.string.app_name), "UTF-8") + "&package=" + app.getPackageName(),
                AppListServer.registrations.get(AppListServer.registrations.size() - 1));
    }

    @Test
    public void backIsIgnoredOnTheSplashAndExitScreens() {
        // Each screen gets Back right after setup and must still be running afterwards.
        for (Class<? extends Activity> screen : Arrays.asList(SA_firstSplashActivity.class, SA_secondSplashActivity.class, SA_exitAct.class)) {
            Activity activity = start(screen);
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
        }
    }
}
