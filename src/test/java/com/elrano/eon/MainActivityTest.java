/*
 * Plays the page's calls on MainActivity under Robolectric and checks both what status reports and
 * which permission requests or settings screens Android was asked for. Each test gets a fresh
 * activity from start and takes the object the WebView exposes as eonAndroid. Tests change host
 * state (granted permissions, app-op modes, secure settings, resolve info) and then read it back
 * through tap and state. Both helpers go through Start.call and then drain the main looper. The
 * status values seen are granted, denied and default.
 */
package com.elrano.eon;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Object page;
    private ShadowActivity android;
    private ShadowApplication app;

    @Before
    public void start() {
        // Added before the activity is built, as Start.run does, so the storage checks behind
        // status have a primary volume to query.
        ShadowEnvironment.addExternalDir("primary");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("eonAndroid");
        android = shadowOf(activity);
        app = shadowOf(activity.getApplication());
    }

    /**
     * Calls the page method reflectively with String arguments, then idles the main looper so
     * posted work such as startActivity or permission requests is recorded before asserting; a
     * void method gives null.
     */
    private String tap(String method, String... id) throws Exception {
        Object out = Start.call(page, method, id);
        shadowOf(Looper.getMainLooper()).idle();
        return (String) out;
    }

    /**
     * Parses the whole status JSON and returns one id's value, so an id missing from it throws a
     * JSONException.
     */
    private String state(String id) throws Exception {
        return new JSONObject(tap("status")).getString(id);
    }

    /**
     * Sets the op for this process's uid and the app's own package, which is the pair the status
     * checks are expected to read.
     */
    private void setOp(String op, int mode) {
        activity.getSystemService(AppOpsManager.class).setMode(op, Process.myUid(), "com.elrano.eon", mode);
    }

    @Test
    public void startsWithThePageObject() {
        assertEquals("com.elrano.eon", activity.getPackageName());
        assertNotNull(page);
    }

    @Test
    public void statusReadsEveryIdFromTheHost() throws Exception {
        app.grantPermissions(CAMERA, READ_CONTACTS);
        setOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ERRORED);
        setOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.elrano.eon", true);
        // The whole string is compared, so key order matters as well as values; ids never
        // requested read default, and allfiles stays default even with its op set to MODE_ERRORED.
        assertEquals("{\"camera\":\"granted\",\"mic\":\"default\",\"geo\":\"default\",\"contacts\":\"granted\","
                + "\"media\":\"default\",\"allfiles\":\"default\",\"notifaccess\":\"default\",\"overlay\":\"granted\","
                + "\"battery\":\"granted\",\"usage\":\"granted\",\"home\":\"granted\"}", tap("status"));
    }

    @Test
    public void requestAsksForRuntimePermissionsAndOpensSpecialAccess() throws Exception {
        assertEquals("default", state("mic"));
        // Before any request mic reads default; after a request that was not granted it reads
        // denied, so the answer depends on whether a request was made.
        tap("request", "mic");
        assertArrayEquals(new String[]{RECORD_AUDIO}, android.getLastRequestedPermission().requestedPermissions);
        // Every runtime request here carries request code 4242.
        assertEquals(4242, android.getLastRequestedPermission().requestCode);
        assertEquals("denied", state("mic"));
        app.grantPermissions(RECORD_AUDIO);
        assertEquals("granted", state("mic"));

        tap("request", "overlay");
        Intent opened = android.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.elrano.eon", opened.getDataString());
        // Overlay is handled as a settings screen, not a runtime request, so the last requested
        // permission is still RECORD_AUDIO.
        assertEquals(RECORD_AUDIO, android.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openStartsTheSettingsScreenInANewTask() throws Exception {
        tap("open", "usage");
        Intent opened = android.getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());
        // Only the new-task bit is masked and checked, so other flags on the intent don't affect
        // the result.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertNull(android.getLastRequestedPermission());
    }

    @Test
    public void openSettingsShowsThisAppsNotificationSettings() throws Exception {
        tap("openSettings");
        Intent opened = android.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.elrano.eon", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void geoIsGrantedByFineOrCoarseAlone() throws Exception {
        app.grantPermissions(ACCESS_FINE_LOCATION);
        assertEquals("granted", state("geo"));
        app.denyPermissions(ACCESS_FINE_LOCATION);
        app.grantPermissions(ACCESS_COARSE_LOCATION);
        // Each location permission alone is enough, whichever of the two it is.
        assertEquals("granted", state("geo"));
    }

    @Test
    public void mediaNeedsAllThreeMediaPermissions() throws Exception {
        // Images, video and external storage together still read default; with audio added, all
        // four make media granted.
        app.grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_EXTERNAL_STORAGE);
        assertEquals("default", state("media"));
        app.grantPermissions(READ_MEDIA_AUDIO);
        assertEquals("granted", state("media"));
    }

    @Test
    public void notificationAccessComesFromTheListenerSetting() throws Exception {
        String key = "enabled_notification_listeners";
        Settings.Secure.putString(activity.getContentResolver(), key, "other.app/.Listener");
        assertEquals("default", state("notifaccess"));
        // The setting is a colon-separated list of components, and status reads granted once an
        // entry belongs to this package.
        Settings.Secure.putString(activity.getContentResolver(), key, "other.app/.Listener:com.elrano.eon/.Listener");
        assertEquals("granted", state("notifaccess"));
    }

    @Test
    public void usageIsGrantedOnlyWhenAllowed() throws Exception {
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT reads default.
        setOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_DEFAULT);
        assertEquals("default", state("usage"));
    }

    @Test
    public void homeIsGrantedOnlyWhenHomeResolvesToThisApp() throws Exception {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "other.launcher";
        other.activityInfo.name = "other.launcher.Home";
        // With another launcher resolving the home intent, home reads default, unlike the status
        // test where no resolve info was added.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other);
        assertEquals("default", state("home"));
    }

    @Test
    public void unknownIdsAndFailedScreensFallBackToAppDetails() throws Exception {
        // An id that open does not know falls back to this app's details screen.
        tap("open", "nothing");
        Intent opened = android.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.elrano.eon", opened.getDataString());

        // From here on, starting an intent that nothing resolves fails instead of being recorded.
        app.checkActivities(true);
        tap("open", "usage");
        // Neither the usage screen nor the details fallback resolves yet, so nothing is started.
        assertNull(android.getNextStartedActivity());
        // Registering the details intent makes the fallback resolve, so the second open of usage
        // lands on app details.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(opened, new ResolveInfo());
        tap("open", "usage");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.getNextStartedActivity().getAction());
    }
}
