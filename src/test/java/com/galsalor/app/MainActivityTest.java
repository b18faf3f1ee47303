/*
 * Exercises MainActivity from the launcher intent with the guide already marked seen. The tests
 * cover the initial texts and the shipped rules, the refusal of non-main starts, the status badge
 * across service states and install sources, and the master switch. They also cover the routes
 * into system settings with their fallbacks, the disclaimer, the reconnect prompt, and the
 * notification permission that leads to the guard notification being reposted. Service state is
 * set through Host before a launch or a pause and resume, the points where the screen picks it up.
 */
package com.galsalor.app;

import static com.galsalor.app.Host.app;
import static com.galsalor.app.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galsalor.app.data.PrefStore;
import com.galsalor.app.data.RuleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PrefStore prefs;

    @Before
    public void guideSeen() {
        prefs = new PrefStore(app());
        // Without this flag the first launch would start GuideActivity, and that intent would sit
        // first in the started-activity queue the tests read.
        prefs.setGuideShown();
    }

    private static Intent nextStarted(MainActivity activity) {
        // Takes the next started intent off the queue, so each call sees a later start, or null
        // once nothing is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherStartShowsTheMainScreen() {
        MainActivity main = Host.launch().get();
        assertFalse(main.isFinishing());
        assertEquals(app().getString(R.string.main_version_format, "1.0.5"), text(main, R.id.tv_version));
        // Fresh-install defaults: service not enabled with the enable hint, switch on, count zero
        // and no last skip.
        assertEquals(app().getString(R.string.main_status_not_enabled), text(main, R.id.tv_status));
        assertEquals(app().getString(R.string.main_hint_enable), text(main, R.id.tv_hint));
        assertEquals(app().getString(R.string.main_toggle_on), text(main, R.id.tv_toggle));
        assertEquals(app().getString(R.string.main_count_format, 0), text(main, R.id.tv_count));
        assertEquals(app().getString(R.string.main_last_skip_none), text(main, R.id.tv_last_skip));
        // J9: the shipped rules.json
        assertEquals(app().getString(R.string.main_rules_format, 2), text(main, R.id.tv_rules));
        // The RuleManager singleton reads the shipped rules. The delay is compared as 300, the
        // same number the service passes to postDelayed.
        RuleManager.Rule reader = RuleManager.getInstance(app()).findRule("com.example.reader");
        assertEquals(300, reader.delay);
        assertEquals("示例商城", RuleManager.getInstance(app()).findRule("com.example.shop").name);
    }

    @Test
    public void startsOtherThanMainCloseAtOnce() {
        // finish() in onCreate: the system goes straight on to onDestroy
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)).create()
                .get().isFinishing());
        // An intent with no action is refused the same way as a foreign action.
        assertTrue(Robolectric.buildActivity(MainActivity.class, new Intent()).create().get().isFinishing());
    }

    @Test
    public void statusBadgeFollowsTheService() throws Exception {
        // Enabled and installed reads as running, and every call-to-action view hides.
        Host.service(true, true);
        MainActivity main = Host.launch().get();
        assertEquals(app().getString(R.string.main_status_running), text(main, R.id.tv_status));
        assertEquals(View.GONE, main.findViewById(R.id.tv_hint).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_go_accessibility).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_fix_restricted).getVisibility());

        // installed but off, sideloaded: restricted
        Host.service(false, true);
        // Each state change needs a fresh launch here, because the badge is read when the screen
        // starts.
        main = Host.launch().get();
        assertEquals(app().getString(R.string.main_status_restricted), text(main, R.id.tv_status));
        assertEquals(app().getString(R.string.main_hint_restricted), text(main, R.id.tv_hint));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_fix_restricted).getVisibility());

        // installed from a store: only not enabled
        shadowOf(app().getPackageManager()).setInstallSourceInfo(app().getPackageName(),
                "com.android.vending", "com.android.vending");
        main = Host.launch().get();
        assertEquals(app().getString(R.string.main_status_not_enabled), text(main, R.id.tv_status));
        assertEquals(View.GONE, main.findViewById(R.id.btn_fix_restricted).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_go_accessibility).getVisibility());
    }

    @Test
    public void toggleFlipsTheStoredSwitch() {
        MainActivity main = Host.launch().get();
        // Each click flips the stored switch, and the label and the circle follow it. The circle
        // is identified by the drawable resource its background was created from.
        main.findViewById(R.id.ll_toggle).performClick();
        assertFalse(prefs.isMasterSwitchOn());
        assertEquals(app().getString(R.string.main_toggle_off), text(main, R.id.tv_toggle));
        assertEquals(R.drawable.bg_toggle_off,
                shadowOf(main.findViewById(R.id.toggle_circle).getBackground()).getCreatedFromResId());
        main.findViewById(R.id.ll_toggle).performClick();
        assertTrue(prefs.isMasterSwitchOn());
        assertEquals(R.drawable.bg_toggle_on,
                shadowOf(main.findViewById(R.id.toggle_circle).getBackground()).getCreatedFromResId());
    }

    @Test
    public void goAccessibilityOpensTheSystemSettings() {
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.btn_go_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted(main).getAction());
        // The hint text is a second route to the same accessibility settings.
        main.findViewById(R.id.tv_hint).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted(main).getAction());
    }

    @Test
    public void accessibilitySettingsFallBackToSettingsThenToAToast() {
        // checkActivities(true) makes starts fail for intents nothing resolves, so the first click
        // starts nothing and ends with the manual-settings toast.
        shadowOf(app()).checkActivities(true);
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.btn_go_accessibility).performClick();
        assertNull(nextStarted(main));
        assertEquals(app().getString(R.string.toast_goto_settings_manual), ShadowToast.getTextOfLatestToast());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // Once plain Settings resolves, the same click falls back to it with a hint toast, while
        // accessibility settings still resolve to nothing.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        main.findViewById(R.id.btn_go_accessibility).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted(main).getAction());
        assertEquals(app().getString(R.string.toast_goto_settings_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fixRestrictedOpensThisAppsDetails() throws Exception {
        Host.service(false, true);
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.btn_fix_restricted).performClick();
        assertEquals(app().getString(R.string.toast_fix_restricted), ShadowToast.getTextOfLatestToast());
        Intent details = nextStarted(main);
        // The fix opens this app's own details page, addressed by a package URI, after showing its
        // toast.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.galsalor.app"), details.getData());
    }

    @Test
    public void disclaimerShowsItsDialog() {
        MainActivity main = Host.launch().get();
        main.findViewById(R.id.tv_disclaimer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.disclaimer_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app().getString(R.string.disclaimer_body),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's dismissal is posted to the main looper, so the looper must be idled
        // before the dialog reports hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reconnectPromptOncePerDisconnection() throws Exception {
        Host.service(true, true);
        ActivityController<MainActivity> controller = Host.launch();
        // A service that is connected at launch raises no prompt.
        assertNull(ShadowDialog.getLatestDialog());

        Host.service(false, false);
        // Losing the service while the screen is up shows the prompt on the next resume. A second
        // resume with the service still gone must not add another dialog.
        controller.pause().resume();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Host.service(true, true);
        // Reconnecting closes the open prompt and re-arms it, so the next disconnection prompts
        // again.
        controller.pause().resume();
        assertFalse(prompt.isShowing());

        Host.service(false, false);
        controller.pause().resume();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // The prompt's restore button dismisses it and opens accessibility settings.
        again.findViewById(R.id.btn_reconnect_restore).performClick();
        assertFalse(again.isShowing());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted(controller.get()).getAction());
    }

    @Test
    public void notificationPermissionAskedOnceThenGuardReposted() throws Exception {
        // With the service off, nothing is requested. With it enabled, launch asks for
        // POST_NOTIFICATIONS, and a later resume asks nothing new, shown by the same request
        // object.
        assertNull(shadowOf(Host.launch().get()).getLastRequestedPermission());
        Host.service(true, true);
        ActivityController<MainActivity> controller = Host.launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        controller.pause().resume();
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());

        ServiceController<MyAccessibilityService> service =
                Robolectric.buildService(MyAccessibilityService.class).create();
        // The service is created and connected directly so that a connected instance exists.
        // cancelAll then removes its first notification, so the count below comes only from the
        // repost.
        service.get().onServiceConnected();
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.cancelAll();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The granted result must make the screen repost through the connected service, leaving
        // exactly one notification.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // Destroying the service clears the static connected reference, so later tests do not see
        // this instance.
        service.destroy();
    }
}
