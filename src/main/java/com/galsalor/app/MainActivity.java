/*
 * The main screen shows the accessibility service state (running, restricted, or not enabled), a
 * master switch, a skip counter, a rule count and the latest successful skip, and it sends the
 * user to the matching system settings page. onCreate first rejects any launch that is not a plain
 * ACTION_MAIN start, then binds views and click listeners, may open the first-use guide, and
 * registers a data-update receiver. onResume, onNewIntent and that receiver all lead into
 * refreshAll, whose status step also decides whether to show the reconnect dialog. onResume then
 * asks for the notification permission and re-posts the service's persistent notification. The
 * instance flags reconnectPrompted, notificationAsked and receiverRegistered stop prompts and
 * registration from repeating, and failures in optional steps are logged rather than thrown.
 */
package com.galsalor.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galsalor.app.data.AccessibilityStatus;
import com.galsalor.app.data.AppBroadcast;
import com.galsalor.app.data.PrefStore;
import com.galsalor.app.data.RuleManager;

import java.util.List;

/**
 * 主界面 Activity
 *
 *   - 无障碍服务状态展示（运行中 / 受限 / 未开启）
 *   - System Restricted Settings 专属提示文案与「前往应用详情页修复」按钮
 *   - 首次使用引导页（GuideActivity）
 *   - 断线重连引导弹窗（防抖）
 *   - Android 13+ 通知权限申请（用户拒绝静默降级不影响拦截）
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions and checked first in onRequestPermissionsResult, so results for
     * any other request code are ignored.
     */
    private static final int REQ_POST_NOTIFICATIONS = 1001;
    /**
     * 引导页"本进程已弹过"标志（进程级）。
     *
     * 进程被系统杀死后，静态标记随之重置，不会锁死。
     */
    private static boolean guideShownThisSession = false;

    /**
     * Assigned in onCreate only after both launch checks pass. When onCreate calls finish() early,
     * the framework goes straight to onDestroy, which touches only the receiver flag and the
     * dialog, so these null fields are never read.
     */
    private PrefStore prefStore;
    /**
     * Used here only to read the rule count shown in tvRules.
     */
    private RuleManager ruleManager;

    private TextView tvStatus;
    private TextView tvToggle;
    private TextView tvCount;
    private TextView tvRules;
    private TextView tvHint;
    private View toggleCircle;
    private TextView tvLastSkip;
    private TextView tvVersion;
    private Button btnGoAccessibility;
    private Button btnFixRestricted;            // 前往应用详情页按钮

    /** 数据刷新广播接收器（前台时实时刷新累计次数 / 状态） */
    private BroadcastReceiver dataUpdateReceiver;
    /**
     * True only after registerReceiver has returned normally. This keeps register and unregister
     * paired, so each runs at most once per registration.
     */
    private boolean receiverRegistered = false;

    /** 断线重连弹窗（全局唯一、防抖） */
    private Dialog reconnectDialog;
    /** 标志：本次应用前台期间是否已提示过断线重连 */
    private boolean reconnectPrompted = false;
    /** 标志：是否已向系统申请过通知权限（避免连续弹窗） */
    private boolean notificationAsked = false;

    /**
     * The launch checks run before setContentView, so a rejected launch never inflates the layout,
     * binds listeners or registers the receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启动黑名单兜底：如果不是 taskRoot 且带 FLAG_ACTIVITY_BROUGHT_TO_FRONT 标志
        // （系统从后台拉起的疑似路径），静默退出。
        if (!isTaskRoot()
                && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.i(RuleManager.TAG, "检测到系统从后台拉起本页面，直接退出以免抢前台");
            finish();
            return;
        }

        // 启动白名单兜底：只允许 action == ACTION_MAIN 的启动路径放行，其余启动都 finish。
        Intent startIntent = getIntent();
        // A null intent or a null action is rejected the same way as any other action. For
        // example, a start with ACTION_VIEW is logged and finished here.
        String startAction = startIntent == null ? null : startIntent.getAction();
        if (startAction == null || !Intent.ACTION_MAIN.equals(startAction)) {
            Log.i(RuleManager.TAG, "启动 action 不是 ACTION_MAIN（"
                    + startAction + "），判定为非用户主动打开，直接退出");
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        prefStore = new PrefStore(this);
        // Shared instance from getInstance; this screen only asks it for getRuleCount in
        // refreshAll.
        ruleManager = RuleManager.getInstance(this);

        tvStatus = findViewById(R.id.tv_status);
        tvToggle = findViewById(R.id.tv_toggle);
        tvCount = findViewById(R.id.tv_count);
        tvRules = findViewById(R.id.tv_rules);
        tvHint = findViewById(R.id.tv_hint);
        toggleCircle = findViewById(R.id.toggle_circle);
        tvLastSkip = findViewById(R.id.tv_last_skip);

        tvVersion = findViewById(R.id.tv_version);
        try {
            // BuildConfig.VERSION_NAME is filled into the format string; the catch below hides the
            // view instead of letting a formatting or resource error end onCreate.
            tvVersion.setText(getString(R.string.main_version_format, BuildConfig.VERSION_NAME));
        } catch (Throwable t) {
            // 兜底：读取失败隐藏版本号，绝不影响主流程
            tvVersion.setVisibility(View.GONE);
        }

        btnGoAccessibility = findViewById(R.id.btn_go_accessibility);
        btnGoAccessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccessibilitySettings();
            }
        });

        View tvDisclaimer = findViewById(R.id.tv_disclaimer);
        tvDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisclaimer();
            }
        });

        // System Restricted Settings 专属兜底按钮
        btnFixRestricted = findViewById(R.id.btn_fix_restricted);
        btnFixRestricted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppDetailSettingsForRestricted();
            }
        });

        View btnLog = findViewById(R.id.btn_log);
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LogActivity.class);
                startActivity(intent);
            }
        });

        View toggleArea = findViewById(R.id.ll_toggle);
        toggleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored value, not the on-screen state, then saves it and redraws only
                // the toggle. For example, a stored true becomes false and the off drawable and
                // text are shown.
                boolean newOn = !prefStore.isMasterSwitchOn();
                prefStore.setMasterSwitchOn(newOn);
                refreshToggleUI(newOn);
            }
        });

        // isFreshLaunch：savedInstanceState == null 判定为「非重建的全新创建」。
        // 引导页只在：尚未展示过 + 本进程未弹过 + 全新启动 + 任务根 时才弹。
        boolean isFreshLaunch = (savedInstanceState == null);
        // The static flag is set before the guide starts, so another fresh creation in the same
        // process skips the guide even if the stored shown-flag has not been written yet. After
        // the process dies, only the stored flag still blocks it.
        if (!prefStore.isGuideShown() && !guideShownThisSession && isFreshLaunch && isTaskRoot()) {
            guideShownThisSession = true;
            Intent intent = new Intent(this, GuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (!isFreshLaunch) {
            // 本次是 Activity 重建（配置变化），直接停在本页，不跳引导页
            Log.i(RuleManager.TAG, "本次是 Activity 重建（非新启动），跳过引导页跳转");
        }

        // 注册数据刷新广播
        registerDataUpdateReceiver();
    }

    // ===================== 数据刷新广播 =====================

    private void registerDataUpdateReceiver() {
        if (receiverRegistered) return;  // 防重复注册
        try {
            // Every broadcast triggers a full refreshAll. The receiver stays registered from
            // onCreate until onDestroy, so refreshes also happen while the activity is stopped.
            dataUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshAll();
                }
            };
            IntentFilter filter = new IntentFilter(AppBroadcast.ACTION_DATA_UPDATED);
            // Android 13+ 注册为非导出（仅本应用可见）。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(dataUpdateReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(dataUpdateReceiver, filter);
            }
            // Reached only if registration did not throw. A failed attempt leaves the flag false,
            // which makes a later unregister a no-op.
            receiverRegistered = true;
        } catch (Throwable t) {
            // 广播仅用于数据实时刷新（非核心功能），失败只打印日志。
            Log.e(RuleManager.TAG, "注册刷新广播失败（不影响功能）：" + t.getMessage());
        }
    }

    /**
     * Paired with registerDataUpdateReceiver and called from onDestroy. It returns at once when
     * nothing was registered, e.g. after an early finish in onCreate.
     */
    private void unregisterDataUpdateReceiver() {
        if (!receiverRegistered) return;
        try {
            unregisterReceiver(dataUpdateReceiver);
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "注销刷新广播失败：" + t.getMessage());
        } finally {
            // 无论注销是否成功都重置标志
            receiverRegistered = false;
            dataUpdateReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterDataUpdateReceiver();
        dismissReconnectDialog();
        // The receiver and the dialog's window are released before the framework tears down the
        // Activity.
        super.onDestroy();
    }

    // ===================== 生命周期 =====================

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The ACTION_MAIN and
        // brought-to-front checks in onCreate are not applied again to it.
        setIntent(intent);
        refreshAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshAll runs first, so the status UI and the reconnect dialog are updated before the
        // permission request. The request queries the service state again on its own.
        refreshAll();
        // 每次回到前台都检查并申请通知权限（用户拒绝 = 静默降级，不影响任何业务）
        requestNotificationPermissionIfNeeded();
        // 如果权限已授予且服务运行中，把常驻通知带回来
        syncGuardNotificationIfPossible();
    }

    /**
     * Reads the status, switch, counts and logs from storage on every call. There is no caching,
     * so each caller sees current values.
     */
    private void refreshAll() {
        refreshStatusUI();
        // 刷新拦截开关 UI
        refreshToggleUI(prefStore.isMasterSwitchOn());
        tvCount.setText(getString(R.string.main_count_format, prefStore.getSkipCount()));
        tvRules.setText(getString(R.string.main_rules_format, ruleManager.getRuleCount()));
        refreshLastSkipUI();
    }

    private void refreshLastSkipUI() {
        try {
            List<PrefStore.LogItem> logs = prefStore.getLogs();
            // An empty log list shows the same "none" text as a list with no successful entry, and
            // the row stays visible.
            if (logs.isEmpty()) {
                tvLastSkip.setText(R.string.main_last_skip_none);
                tvLastSkip.setVisibility(View.VISIBLE);
                return;
            }
            PrefStore.LogItem latest = logs.get(0);
            PrefStore.LogItem lastSuccess = null;
            // Takes the first entry, in getLogs order, whose status equals "success". For example,
            // a list [failed, success A, success B] shows A's app name and time.
            for (PrefStore.LogItem item : logs) {
                if ("success".equals(item.status)) {
                    lastSuccess = item;
                    break;
                }
            }
            if (lastSuccess == null) {
                tvLastSkip.setText(R.string.main_last_skip_none);
            } else {
                tvLastSkip.setText(getString(R.string.main_last_skip_format,
                        lastSuccess.appName, lastSuccess.time));
            }
            tvLastSkip.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            // 读取失败时隐藏该行
            tvLastSkip.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新权限状态 UI
     *   - STATE_RUNNING：已开启，正在运行
     *   - STATE_RESTRICTED：受限（Restricted Settings）
     *   - 其他：未开启
     */
    private void refreshStatusUI() {
        // Queried once per refresh and passed to maybeShowReconnectDialog, so the UI and the
        // reconnect decision use the same value.
        int status = AccessibilityStatus.query(this);

        switch (status) {
            case AccessibilityStatus.STATE_RUNNING:
                tvStatus.setText(R.string.main_status_running);
                tvStatus.setTextColor(getResources().getColor(R.color.status_ok_text));
                tvStatus.setBackgroundResource(R.drawable.bg_status_ok);
                tvHint.setVisibility(View.GONE);
                btnFixRestricted.setVisibility(View.GONE);
                btnGoAccessibility.setVisibility(View.GONE);
                // Marks that the service has run at least once. Without this mark, a later
                // non-running state never triggers the reconnect prompt.
                prefStore.setServiceEverEnabled();
                // 服务正常 → 清除断线重连标志，允许下次断线重新提示
                reconnectPrompted = false;
                dismissReconnectDialog();
                break;

            case AccessibilityStatus.STATE_RESTRICTED:
                tvStatus.setText(R.string.main_status_restricted);
                tvStatus.setTextColor(getResources().getColor(R.color.status_error_text));
                tvStatus.setBackgroundResource(R.drawable.bg_status_error);
                tvHint.setText(R.string.main_hint_restricted);
                tvHint.setVisibility(View.VISIBLE);
                // 提示文字可点击，跳转无障碍设置
                makeHintClickable();
                // Only the restricted state shows both buttons: one for the app detail page to
                // lift the restriction, and one for the accessibility settings.
                btnFixRestricted.setVisibility(View.VISIBLE);
                btnGoAccessibility.setVisibility(View.VISIBLE);
                break;

            // Any value from query other than the two cases above lands here, including unknown
            // codes, and is shown as not enabled.
            default:
                tvStatus.setText(R.string.main_status_not_enabled);
                tvStatus.setTextColor(getResources().getColor(R.color.status_warn_text));
                tvStatus.setBackgroundResource(R.drawable.bg_status_warn);
                tvHint.setText(R.string.main_hint_enable);
                tvHint.setVisibility(View.VISIBLE);
                // 提示文字可点击，跳转无障碍设置
                makeHintClickable();
                btnFixRestricted.setVisibility(View.GONE);
                btnGoAccessibility.setVisibility(View.VISIBLE);
                break;
        }

        // 检测断线重连
        maybeShowReconnectDialog(status);
    }

    /**
     * 断线重连检测。
     *
     * 触发条件（必须同时满足）：
     *   1. 服务当前不是运行状态
     *   2. 用户之前曾经启用过服务（prefStore.isServiceEverEnabled() == true）
     *   3. 本次应用前台周期内未提示过（防抖，reconnectPrompted == false）
     *   4. Activity 仍可交互
     */
    private void maybeShowReconnectDialog(int status) {
        // 服务运行中 → 无断线，不弹
        if (status == AccessibilityStatus.STATE_RUNNING) return;

        // 弹窗非核心功能，任何异常都静默降级。
        try {
            // 从未启用过 → 不弹
            if (!prefStore.isServiceEverEnabled()) return;

            // 本前台周期已提示过 → 不重复（防抖）
            if (reconnectPrompted) return;

            // Activity 必须可交互
            if (isFinishing() || isDestroyed()) return;

            // This is set before showing, so a failure inside showReconnectDialog still suppresses
            // retries. It is cleared only when the service is seen running again, not when the app
            // leaves the foreground. So the prompt appears at most once per disconnection for this
            // instance.
            reconnectPrompted = true;
            showReconnectDialog();
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "断线重连提示失败：" + t.getMessage());
        }
    }

    /**
     * 展示断线重连引导弹窗。
     *
     * 用户点恢复按钮才跳转无障碍设置；点外部区域关闭不跳转。
     */
    private void showReconnectDialog() {
        // Does nothing if a dialog is already showing. The dismiss listener below clears the
        // field, so a later disconnection can build a new dialog.
        if (reconnectDialog != null && reconnectDialog.isShowing()) return;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reconnect);
        // Touching outside closes the dialog without opening settings. The dismiss listener still
        // runs on that path and clears the reference.
        dialog.setCanceledOnTouchOutside(true);

        // 对话框窗口背景透明，由布局自身提供外观
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 宽度 88%，高度自适应
            int width = (int) (dm.widthPixels * 0.88f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        Button btnRestore = dialog.findViewById(R.id.btn_reconnect_restore);
        // Null when the layout has no view with that id. The dialog still shows but has no restore
        // action.
        if (btnRestore != null) {
            btnRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before leaving the app, so the dialog is not still open when the
                    // user comes back from settings.
                    dialog.dismiss();
                    openAccessibilitySettings();
                }
            });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Runs on every way the dialog closes (button, outside touch, back, or
                // dismissReconnectDialog), so the field never points at a closed dialog.
                reconnectDialog = null;
            }
        });

        // Stored before show() so the guard at the top of this method and dismissReconnectDialog
        // can see it at once.
        reconnectDialog = dialog;
        dialog.show();
    }

    /** 关闭断线弹窗（服务恢复时同步关闭） */
    private void dismissReconnectDialog() {
        try {
            if (reconnectDialog != null && reconnectDialog.isShowing()) {
                reconnectDialog.dismiss();
            }
            // Cleared even when the dialog was not showing, so a dialog that was never shown or
            // already closed is not kept.
            reconnectDialog = null;
        } catch (Throwable t) {
            // 异常静默降级，避免主流程被干扰
            Log.e(RuleManager.TAG, "关闭断线弹窗失败：" + t.getMessage());
        }
    }

    /**
     * Android 13+ 通知权限申请。
     *
     * 仅在服务运行中、尚未授予且本次未申请过时，弹出系统原生权限请求；
     * 用户拒绝不影响任何业务逻辑。
     */
    private void requestNotificationPermissionIfNeeded() {
        // Android 12 及以下无 POST_NOTIFICATIONS 权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

        try {
            // 已授予权限 → 无需再申请
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // 服务未运行时不申请，避免用户还没开启无障碍就先被系统权限弹窗打扰
            // Only asks once the accessibility service is running, so the permission prompt never
            // comes before the user has enabled it.
            if (AccessibilityStatus.query(this) != AccessibilityStatus.STATE_RUNNING) {
                return;
            }

            // 防重复触发：本实例只申请一次
            if (notificationAsked) return;
            // Set before the request, so even if requestPermissions throws it is not tried again
            // in this instance. A recreated activity starts with false and may ask again.
            notificationAsked = true;

            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    REQ_POST_NOTIFICATIONS);
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "申请通知权限失败（不影响拦截）：" + t.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_POST_NOTIFICATIONS) return;

        // 授权成功后重新挂一次常驻通知
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            Log.i(RuleManager.TAG, "通知权限已授予，常驻通知可以显示了");
            // Re-posts the persistent notification right away, so it appears without waiting for
            // the next onResume.
            syncGuardNotificationIfPossible();
        } else {
            // 用户拒绝 → 静默降级：服务照常运行，只是不显示通知
            Log.w(RuleManager.TAG, "用户拒绝了通知权限 → 静默降级：服务照常运行，只是不显示通知");
        }
    }

    /**
     * 通知权限可用且服务运行中时，重挂常驻通知。
     */
    private void syncGuardNotificationIfPossible() {
        try {
            // Below Android 13 the permission check is skipped, so only the service state decides
            // whether the notification is refreshed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // 服务正常 → 重挂一次常驻通知
            if (AccessibilityStatus.query(this) != AccessibilityStatus.STATE_RUNNING) {
                return;
            }
            // Reached only when the permission is granted or not needed and the service is running.
            MyAccessibilityService.refreshGuardNotification();
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "重挂常驻通知失败（不影响拦截）：" + t.getMessage());
        }
    }

    /**
     * 让提示文字可点击，跳转无障碍设置页。
     */
    private void makeHintClickable() {
        // Called on each refresh and replaces the previous listener. While running the hint is
        // hidden, so the leftover listener cannot fire.
        tvHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccessibilitySettings();
            }
        });
    }

    /**
     * 跳转系统无障碍设置页。
     * 优先精确跳转无障碍页，失败降级到「系统设置」首页，再失败则 Toast 提示手动操作。
     */
    private void openAccessibilitySettings() {
        try {
            // NEW_TASK opens the settings screen in its own task instead of this activity's back
            // stack.
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "跳无障碍设置页失败：" + t.getMessage());
            // 降级：尝试跳系统设置首页
            try {
                // Used only when the accessibility settings action cannot be started. The toast
                // shown after it tells the user how to reach the right page from the settings
                // home.
                Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallback);
                Toast.makeText(this, R.string.toast_goto_settings_hint, Toast.LENGTH_LONG).show();
            } catch (Throwable t2) {
                // 无法跳转 — 不闪退，提示用户手动操作
                Toast.makeText(this, R.string.toast_goto_settings_manual, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 免责声明弹窗（点击"免责声明"触发）。
     */
    private void showDisclaimer() {
        try {
            // The positive button has a null listener, so tapping it only closes the dialog. Any
            // error while building or showing the dialog is logged.
            new AlertDialog.Builder(this)
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_body)
                .setPositiveButton(R.string.disclaimer_close, null)
                .show();
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "显示免责声明失败：" + t.getMessage());
        }
    }

    /**
     * System Restricted Settings 专属兜底：跳转应用详情页，引导用户手动解除限制。
     *
     * 2 级降级：① 应用详情页 → ② 应用管理页
     */
    private void openAppDetailSettingsForRestricted() {
        // Shown before either launch, so the instructions appear whichever page opens, including
        // when neither does.
        Toast.makeText(this, R.string.toast_fix_restricted, Toast.LENGTH_LONG).show();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI with this app's own package name targets its detail page, where the
            // restriction can be lifted.
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable t) {
            Log.e(RuleManager.TAG, "跳转应用详情页失败：" + t.getMessage());
            // 降级：跳转应用管理页
            try {
                // The fallback opens the general app list; the user must find this app there. A
                // failure of this step too is only logged.
                Intent fallback = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallback);
            } catch (Throwable t2) {
                Log.e(RuleManager.TAG, "跳转应用管理页也失败：" + t2.getMessage());
            }
        }
    }

    /**
     * Called both by the toggle click, with the new value, and by refreshAll, with the stored
     * value. It changes only the toggle's drawable, text and text color.
     */
    private void refreshToggleUI(boolean on) {
        if (on) {
            toggleCircle.setBackgroundResource(R.drawable.bg_toggle_on);
            tvToggle.setText(R.string.main_toggle_on);
            tvToggle.setTextColor(getResources().getColor(R.color.text_on_brand));
        } else {
            toggleCircle.setBackgroundResource(R.drawable.bg_toggle_off);
            tvToggle.setText(R.string.main_toggle_off);
            tvToggle.setTextColor(getResources().getColor(R.color.text_secondary));
        }
    }
}
