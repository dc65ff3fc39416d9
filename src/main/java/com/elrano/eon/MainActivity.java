/*
 * Exposes a JavaScript object named "eonAndroid" to the Capacitor WebView so web code can read and
 * change the app's permission state. status() builds a JSON map from permission id to "granted",
 * "default" or "denied", using runtime permission checks plus separate probes for special accesses
 * such as usage stats, notification listener, overlay, battery and default home. request() prompts
 * for runtime permissions when the id maps to any, and otherwise opens the matching system
 * settings screen, which open() does for every id. The "eonperm" shared preferences remember which
 * runtime ids were requested, which is how status tells "denied" apart from "default".
 */
package com.elrano.eon;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Maps a web-facing id to the runtime permissions it needs; ids with no runtime permission,
     * such as "home" or "usage", return null, which request() treats as a cue to open settings
     * instead.
     */
    private String[] runtimeFor(String id) {
        switch (id) {
            case "camera": return new String[]{Manifest.permission.CAMERA};
            case "mic": return new String[]{Manifest.permission.RECORD_AUDIO};
            case "geo": return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case "contacts": return new String[]{Manifest.permission.READ_CONTACTS};
            case "media": {
                // From Android 13 storage read access is split into three per-media permissions;
                // older versions use the single external storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
                }
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            }
            default: return null;
        }
    }

    /**
     * True only if every permission in the array is granted, so an empty array gives true; a null
     * array would throw, so callers pass only ids that runtimeFor maps.
     */
    private boolean granted(String[] perms) {
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private boolean usageGranted() {
        try {
            AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted, so a default or ignored mode reads as not
            // granted, and any exception also yields false.
            int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean listenerGranted() {
        // The setting holds the enabled listener components as one flattened string, so a
        // substring match on the package name finds this app among them.
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(getPackageName());
    }

    private boolean homeGranted() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            // The app counts as home only if the default HOME activity resolves to its own
            // package.
            return info != null && info.activityInfo != null && getPackageName().equals(info.activityInfo.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks the settings screen for an id; unknown ids, including runtime ids like "camera", fall
     * back to this app's details page.
     */
    private Intent settingsFor(String id) {
        Uri pkg = Uri.parse("package:" + getPackageName());
        switch (id) {
            case "home":
                return new Intent(Settings.ACTION_HOME_SETTINGS);
            case "allfiles":
                // The all-files access screen exists only from Android 11, so earlier versions get
                // the app details page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, pkg);
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
            case "usage":
                return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            case "notifaccess":
                return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            case "overlay":
                return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg);
            case "battery":
                return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            case "notif":
                return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            default:
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        }
    }

    /**
     * If the requested screen fails to start, falls back to the app details page, and a second
     * failure is swallowed so the JavaScript call never throws.
     */
    private void launch(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = getBridge().getWebView();
        // Methods on this interface are called on a WebView background thread, which is why
        // request and open post their work with runOnUiThread.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String status() {
                JSONObject out = new JSONObject();
                try {
                    for (String id : new String[]{"camera", "mic", "geo", "contacts", "media"}) {
                        boolean isGranted;
                        // Either fine or coarse location counts as granted for "geo", whereas
                        // granted() would need both.
                        if (id.equals("geo")) {
                            isGranted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        } else {
                            isGranted = granted(runtimeFor(id));
                        }
                        // Set by request() before prompting: camera requested then refused reports
                        // "denied", while never requested reports "default".
                        boolean asked = getSharedPreferences("eonperm", MODE_PRIVATE).getBoolean(id, false);
                        String state = isGranted ? "granted" : "default";
                        // Once requested and still not granted, the permission counts as denied
                        if (!isGranted && asked) {
                            state = "denied";
                        }
                        out.put(id, state);
                    }
                    // Special accesses report only "granted" or "default", never "denied"; the SDK
                    // check short-circuits before isExternalStorageManager, which does not exist
                    // below Android 11.
                    out.put("allfiles", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() ? "granted" : "default");
                    out.put("notifaccess", listenerGranted() ? "granted" : "default");
                    out.put("overlay", Settings.canDrawOverlays(MainActivity.this) ? "granted" : "default");
                    out.put("battery", ((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()) ? "granted" : "default");
                    out.put("usage", usageGranted() ? "granted" : "default");
                    out.put("home", homeGranted() ? "granted" : "default");
                } catch (Exception ignored) { }
                // If a check throws, the ignored catch skips every key after it and the partial
                // JSON is still returned.
                return out.toString();
            }

            @JavascriptInterface
            public void request(final String id) {
                final String[] perms = runtimeFor(id);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (perms == null) {
                            launch(settingsFor(id));
                            return;
                        }
                        // Records the id as asked before prompting, so a refusal of this request
                        // shows up as "denied" in later status calls.
                        getSharedPreferences("eonperm", MODE_PRIVATE).edit().putBoolean(id, true).apply();
                        ActivityCompat.requestPermissions(MainActivity.this, perms, 4242);
                    }
                });
            }

            @JavascriptInterface
            public void open(final String id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launch(settingsFor(id));
                    }
                });
            }

            @JavascriptInterface
            public void openSettings() { open("notif"); }
        }, "eonAndroid");
    }
}
