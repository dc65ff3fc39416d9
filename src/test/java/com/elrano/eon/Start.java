/*
 * Builds MainActivity once under Robolectric and replays a comma-separated list of page calls from
 * the calls system property, printing status before and after. Each call goes through the same
 * reflective path the tests use, and after it the looper is drained. Any new permission request
 * and all started intents are then printed.
 */
package com.elrano.eon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: Robolectric, the host here, builds MainActivity with the project's manifest, then plays
 * the page's taps named in -Dcalls (method or method:id, and "allow" to answer the last permission
 * dialog) on "eonAndroid" and prints what Android was asked.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Calls a method of the page's object as the page does, each argument a String. */
    static Object call(Object page, String method, String... args) throws Exception {
        // Every parameter type is String, so getMethod finds the overload whose arity matches the
        // argument count, for example request(String) for one id.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = page.getClass().getMethod(method, types);
        m.setAccessible(true);
        // The cast spreads the strings as separate arguments instead of passing the array as one.
        return m.invoke(page, (Object[]) args);
    }

    @Test
    public void run() throws Exception {
        // Without a primary storage volume Environment.isExternalStorageManager() throws here.
        ShadowEnvironment.addExternalDir("primary");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object page = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("eonAndroid");
        ShadowActivity android = shadowOf(activity);
        System.out.println("status: " + call(page, "status"));
        PermissionsRequest shown = null;
        // With the property unset, the default splits to a single empty item, which the next line
        // skips.
        for (String item : System.getProperty("calls", "").split(",")) {
            if (item.isEmpty()) continue;
            System.out.println("> " + item);
            if (item.equals("allow")) {
                // An allow entry must come after a call that raised a permission request, because
                // it grants the permissions of the last request shown.
                shadowOf(activity.getApplication()).grantPermissions(shown.requestedPermissions);
                continue;
            }
            String[] parts = item.split(":");
            // For example, request:mic calls request("mic"), and status with no colon calls
            // status().
            call(page, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            shadowOf(Looper.getMainLooper()).idle();
            // Compared by identity, so each new request object is printed once.
            if (android.getLastRequestedPermission() != shown) {
                shown = android.getLastRequestedPermission();
                System.out.println("requested " + Arrays.toString(shown.requestedPermissions) + " code " + shown.requestCode);
            }
            // Drains the queue so each started intent is printed once.
            for (Intent i; (i = android.getNextStartedActivity()) != null; ) {
                System.out.println("started " + i.getAction() + " data=" + i.getData() + " extras=" + i.getExtras()
                        + " flags=0x" + Integer.toHexString(i.getFlags()));
            }
        }
        System.out.println("status: " + call(page, "status"));
    }
}
