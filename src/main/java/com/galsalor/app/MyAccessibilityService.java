/*
 * Watches window events and, when an app with a rule shows a page containing one of that rule's
 * keywords, schedules a single global Back after the rule's delay. onServiceConnected must run
 * first: it creates prefStore, ruleManager and the notification channel, and publishes the
 * instance in the static connected field that refreshGuardNotification reads. Events pass through
 * the filters into one delayed Runnable on the main-thread handler. goBack counts successes,
 * appends a log entry and broadcasts inside the package so screens can reload. onDestroy drops
 * pending callbacks and clears the static reference.
 */
package com.galsalor.app;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.galsalor.app.data.AppBroadcast;
import com.galsalor.app.data.PrefStore;
import com.galsalor.app.data.RuleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 无障碍服务：在规则内的应用里看到关键词页面时，延迟后自动执行一次「返回」。
 *
 *   - 主开关关闭 / 本应用自身 / 无规则的包名：不处理
 *   - 同一时间只挂一个待执行的返回，同一页面的连串事件只返回一次
 *   - 返回后：成功则累计次数 +1，写日志，广播通知主页刷新
 *   - 连接期间挂一条常驻守护通知
 */
public class MyAccessibilityService extends AccessibilityService {

    private static final String CHANNEL_ID = "guard";
    /**
     * Every post reuses this one id, so reposting replaces the guard notification instead of
     * adding a second one.
     */
    private static final int NOTIFY_ID = 1;

    /** 当前已连接的服务实例，未连接时为 null */
    private static MyAccessibilityService connected;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PrefStore prefStore;
    private RuleManager ruleManager;
    /** 是否已有一个返回在等待执行 */
    private boolean backPending = false;

    /** 服务已连接时重挂常驻通知，否则什么都不做 */
    public static void refreshGuardNotification() {
        if (connected != null) {
            connected.showGuardNotification();
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefStore = new PrefStore(this);
        ruleManager = RuleManager.getInstance(this);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notify_channel_desc));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        connected = this;
        showGuardNotification();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int type = event.getEventType();
        // Only whole-window and content changes count; other event types return before any
        // preference is read.
        if (type != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && type != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            return;
        }
        // backPending is checked first, so while a Back is scheduled, every further event from any
        // package is dropped. A burst of content changes from one page therefore yields one Back.
        if (backPending || !prefStore.isMasterSwitchOn() || event.getPackageName() == null) return;
        final String pkg = event.getPackageName().toString();
        // Events from this app's own windows are ignored, so its own screens never trigger a Back.
        if (pkg.equals(getPackageName())) return;
        final RuleManager.Rule rule = ruleManager.findRule(pkg);
        if (rule == null || !showsAnyKey(rule.keys)) return;

        // The flag is set before posting and cleared inside the Runnable before goBack, so the
        // first event after the Back can schedule again. rule.delay is passed straight to
        // postDelayed, so it is in milliseconds.
        backPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backPending = false;
                goBack(rule, pkg);
            }
        }, rule.delay);
    }

    /** 当前窗口中是否有节点的文字包含任一关键词 */
    private boolean showsAnyKey(List<String> keys) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // With no active window root, for example between windows, nothing matches and nothing is
        // scheduled.
        if (root == null) return false;
        for (String key : keys) {
            List<AccessibilityNodeInfo> found = root.findAccessibilityNodeInfosByText(key);
            // The first key with any matching node ends the search; an empty key list never
            // matches.
            if (found != null && !found.isEmpty()) return true;
        }
        return false;
    }

    private void goBack(RuleManager.Rule rule, String pkg) {
        // The result is only whether the system accepted the action. The count rises only on true,
        // while a log entry is written either way, marked success or failed.
        boolean ok = performGlobalAction(GLOBAL_ACTION_BACK);
        if (ok) {
            prefStore.increaseSkipCount();
        }
        Date now = new Date();
        PrefStore.LogItem item = new PrefStore.LogItem();
        // Time and date come from the same Date, so a row's time and its day heading always agree.
        // The timestamp is elapsedRealtime, which counts from boot and is not wall-clock time.
        item.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
        item.date = dayOf(now);
        item.timestamp = SystemClock.elapsedRealtime();
        item.appName = rule.name;
        item.packageName = pkg;
        item.status = ok ? PrefStore.LogItem.STATUS_SUCCESS : PrefStore.LogItem.STATUS_FAILED;
        prefStore.addLog(item);
        Log.i(RuleManager.TAG, "自动返回 " + pkg + "：" + item.status);
        // setPackage keeps the broadcast within this app's own receivers.
        sendBroadcast(new Intent(AppBroadcast.ACTION_DATA_UPDATED).setPackage(getPackageName()));
    }

    /** 日志的日期格式，LogActivity 按它分组 */
    static String dayOf(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private void showGuardNotification() {
        // 主页只放行 ACTION_MAIN 的启动
        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and FLAG_UPDATE_CURRENT keep one PendingIntent across reposts.
        // FLAG_IMMUTABLE stops other apps from changing the intent.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_guard)
                .setContentTitle(getString(R.string.notify_title))
                .setContentText(getString(R.string.notify_text))
                .setContentIntent(tap)
                .setOngoing(true)
                .build();
        getSystemService(NotificationManager.class).notify(NOTIFY_ID, notification);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // This also removes a scheduled Back, so no global action runs after destruction. The
        // static reference and the notification are cleared only if this instance is still the
        // connected one, so destroying an older instance leaves a newer one's notification in
        // place.
        handler.removeCallbacksAndMessages(null);
        if (connected == this) {
            connected = null;
            getSystemService(NotificationManager.class).cancel(NOTIFY_ID);
        }
        super.onDestroy();
    }
}
