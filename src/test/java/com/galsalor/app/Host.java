/*
 * Helpers that play the device around the app. launch builds MainActivity from the package
 * manager's launch intent. newProcess resets MainActivity's static guide flag by reflection.
 * service fills Robolectric's accessibility manager lists, so code that queries the state sees
 * enabled, installed only, or neither.
 */
package com.galsalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccessibilityManager;

import java.util.List;

/** The parts of the device that the tests play: the launcher, a new process, the accessibility settings. */
final class Host {
    private Host() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's start: the package manager's launch intent, the activity set up. */
    static ActivityController<MainActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A new process: MainActivity's process-wide guide flag starts over. */
    static void newProcess() throws Exception {
        // The field is looked up by its string name, so renaming it in MainActivity makes this
        // throw NoSuchFieldException. setBoolean(null, …) works only because the field is static.
        java.lang.reflect.Field flag = MainActivity.class.getDeclaredField("guideShownThisSession");
        flag.setAccessible(true);
        flag.setBoolean(null, false);
    }

    /** This app's service, read from the manifest as the system lists it: enabled, installed only, or neither. */
    static AccessibilityServiceInfo service(boolean enabled, boolean installed) throws Exception {
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app().getPackageName());
        // The info is built from this package's manifest entry for the accessibility service
        // interface; get(0) throws if the manifest declares none.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(app().getPackageManager()
                .queryIntentServices(bind, PackageManager.GET_META_DATA).get(0), app());
        ShadowAccessibilityManager am = shadowOf(
                (AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE));
        am.setEnabledAccessibilityServiceList(enabled ? List.of(info) : List.of());
        // Enabled implies installed: service(true, false) still lists the service as installed.
        am.setInstalledAccessibilityServiceList(installed || enabled ? List.of(info) : List.of());
        return info;
    }

    static String text(Activity activity, int id) {
        // The cast needs the id to name a TextView or a subclass such as Button.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
