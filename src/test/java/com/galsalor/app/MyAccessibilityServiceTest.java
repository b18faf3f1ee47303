/*
 * Runs the accessibility service under Robolectric and checks what it does. Each test starts with
 * the service created and connected. It then builds a fake on-screen window holding some text and
 * feeds the service accessibility events for a package. Finally it advances the main looper clock
 * and reads which global actions the shadow service recorded. Skip counts and log entries are read
 * back through PrefStore, and the main screen labels and the guard notification are compared with
 * string resources. All tests share the prefs, controller and service set up in connect, and
 * unbind destroys the service after each test.
 */
package com.galsalor.app;

import static com.galsalor.app.Host.app;
import static com.galsalor.app.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.galsalor.app.data.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    private PrefStore prefs;
    private ServiceController<MyAccessibilityService> controller;
    private MyAccessibilityService service;
    /**
     * Service info returned by Host.service; only the first test reads it, to check the declared
     * event types and the window-content capability.
     */
    private AccessibilityServiceInfo info;

    /** The system binds the enabled service and connects it. */
    @Before
    public void connect() throws Exception {
        prefs = new PrefStore(app());
        prefs.setGuideShown();
        info = Host.service(true, true);
        controller = Robolectric.buildService(MyAccessibilityService.class).create();
        service = controller.get();
        // Called directly because building the service with Robolectric only runs onCreate; the
        // notification test relies on the notification that this connection posts.
        service.onServiceConnected();
    }

    @After
    public void unbind() {
        // Destroying ends the service lifecycle, which the last test shows also removes the guard
        // notification, so each test starts with a fresh service.
        controller.destroy();
    }

    /** A window on screen that shows the text, as the service's active window. */
    private void window(String shown) {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(other);
        label.setText(shown);
        other.setContentView(label);
        View decor = other.getWindow().getDecorView();
        // Marks the view root visible and idles the main looper so the hierarchy is laid out
        // before a node tree is taken from it.
        decor.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityNodeInfo root = decor.createAccessibilityNodeInfo();
        // Allows the node to be queried from the test's own process, so the service can walk down
        // from the root to the label and read its text.
        root.setQueryFromAppProcessEnabled(decor, true);
        // Each call replaces the root the service sees as its active window, so later events read
        // the newest page.
        shadowOf(service).setRootInActiveWindow(root);
    }

    private void event(int type, String pkg) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
    }

    /**
     * Advances the main looper's fake clock by ms and returns every global action recorded so far,
     * so the list grows across calls within one test.
     */
    private List<Integer> actionsAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return shadowOf(service).getGlobalActionsPerformed();
    }

    @Test
    public void keyPageGoesBackOnceAfterTheDelay() {
        // the events and window content that the system hands on, as it reads them from the manifest
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                info.eventTypes);
        assertTrue((info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0);

        MainActivity main = Host.launch().get();
        window("请先开通会员再观看");
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.shop");
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.example.shop");
        // The back action waits 500 ms: at 499 ms nothing is recorded, and one more millisecond
        // gives exactly one back even though two events arrived.
        assertTrue(actionsAfter(499).isEmpty());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), actionsAfter(1));

        assertEquals(1, prefs.getSkipCount());
        List<PrefStore.LogItem> logs = prefs.getLogs();
        assertEquals(1, logs.size());
        PrefStore.LogItem log = logs.get(0);
        // The entry keeps a display name for the package alongside the package name itself.
        assertEquals("示例商城", log.appName);
        assertEquals("com.example.shop", log.packageName);
        assertEquals(PrefStore.LogItem.STATUS_SUCCESS, log.status);
        // The date comes from the service's dayOf for today, and the time is a HH:mm:ss string
        // that the main screen reuses below.
        assertEquals(MyAccessibilityService.dayOf(new java.util.Date()), log.date);
        assertTrue(log.time.matches("\\d\\d:\\d\\d:\\d\\d"));

        // The main activity was launched before the skip, so these labels show that it refreshes
        // while already on screen.
        assertEquals(app().getString(R.string.main_count_format, 1), text(main, R.id.tv_count));
        assertEquals(app().getString(R.string.main_last_skip_format, "示例商城", log.time),
                text(main, R.id.tv_last_skip));
    }

    @Test
    public void logFromBeforeARebootDoesNotSwallowTheNext() {
        // the newest stored entry was written late in the last boot, so its uptime is above today's
        PrefStore.LogItem before = new PrefStore.LogItem();
        before.packageName = "com.example.shop";
        before.status = PrefStore.LogItem.STATUS_SUCCESS;
        // One hour past the current elapsedRealtime, a value no entry from this boot could reach;
        // the new skip still gets its own entry, giving two logs.
        before.timestamp = SystemClock.elapsedRealtime() + 3_600_000L;
        prefs.addLog(before);

        window("立即续费");
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.shop");
        actionsAfter(500);
        assertEquals(2, prefs.getLogs().size());
    }

    @Test
    public void nothingWithoutSwitchRuleWindowEventOrKey() {
        window("领取红包");
        // Each block removes one condition: first the master switch is off; then come an unlisted
        // package, a click event instead of a window change, and a page without key text.
        prefs.setMasterSwitchOn(false);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader");
        assertTrue(actionsAfter(1000).isEmpty());

        prefs.setMasterSwitchOn(true);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.unlisted");
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.reader");
        window("普通页面");
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader");
        assertTrue(actionsAfter(1000).isEmpty());
        assertEquals(0, prefs.getSkipCount());
        assertTrue(prefs.getLogs().isEmpty());
    }

    @Test
    public void guardNotificationWhileConnected() {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        ShadowNotificationManager shadow = shadowOf(nm);
        // Connecting posted exactly one ongoing notification, and tapping it opens MainActivity
        // with ACTION_MAIN.
        assertEquals(1, shadow.getAllNotifications().size());
        Notification guard = shadow.getAllNotifications().get(0);
        assertTrue((guard.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_notify_guard, guard.getSmallIcon().getResId());
        assertEquals(app().getString(R.string.notify_title), guard.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.notify_channel_name),
                nm.getNotificationChannel(guard.getChannelId()).getName());
        Intent tap = shadowOf(guard.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        nm.cancelAll();
        // The static refresh reposts the notification after it was cancelled while a connected
        // instance exists.
        MyAccessibilityService.refreshGuardNotification();
        assertEquals(1, shadow.getAllNotifications().size());

        controller.destroy();
        // After destroy the notification is gone, and a static refresh posts nothing because no
        // connected service remains.
        assertTrue(shadow.getAllNotifications().isEmpty());
        MyAccessibilityService.refreshGuardNotification();
        assertTrue(shadow.getAllNotifications().isEmpty());
    }
}
