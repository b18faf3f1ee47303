/*
 * Sorts this app's accessibility service into one of three int states for on-screen hints. query
 * first scans the enabled services for an id that begins with this package name followed by a
 * slash. If none matches, isRestrictedPossibly chains an SDK check, an installed-services scan and
 * an install-source check, and the restricted state is returned only when all three hold. Nothing
 * is cached, so every call asks the system again.
 */
package com.galsalor.app.data;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * ============================================================
 * 无障碍服务状态查询（仅供提示用）
 * 三档状态与文案：
 *   - STATE_NOT_ENABLED : 未开启无障碍
 *   - STATE_RUNNING     : 已开启
 *   - STATE_RESTRICTED  : 受 Android 13+ 限制（侧载 APK）
 * ============================================================
 */
public class AccessibilityStatus {

    /**
     * The numbers don't follow declaration order: running is 1 and restricted is 2, so callers
     * should compare against the constants rather than literal values.
     */
    public static final int STATE_NOT_ENABLED = 0;
    public static final int STATE_RESTRICTED = 2;
    public static final int STATE_RUNNING = 1;

    /** 判定当前无障碍服务状态 */
    @SuppressWarnings("deprecation")
    public static int query(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return STATE_NOT_ENABLED;
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the match below
        // doesn't depend on which feedback type the service declares.
        List<AccessibilityServiceInfo> running = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (running != null) {
            for (AccessibilityServiceInfo info : running) {
                // The id is read by startsWith below, so entries with a null info or id are
                // skipped to avoid a NullPointerException.
                if (info == null || info.getId() == null) continue;
                // 标准 ComponentName flattened：包名/类名
                if (info.getId().startsWith(context.getPackageName() + "/")) {
                    return STATE_RUNNING;
                }
            }
        }
        // 未运行，进一步判定是否因限制被拦: 服务已安装 + Android 13+ + 侧载安装
        if (isRestrictedPossibly(context)) {
            return STATE_RESTRICTED;
        }
        return STATE_NOT_ENABLED;
    }

    /**
     * 判断当前应用的无障碍服务是否可能被 Android 13+ 的“受限设置”机制拦截。
     * 仅在三个条件同时满足时判定：
     *  1. Android 13+（SDK 33+）
     *  2. 无障碍服务已安装
     *  3. 应用为侧载安装
     */
    private static boolean isRestrictedPossibly(Context context) {
        // Below API 33 the restricted state is never reported, so older devices go straight to not
        // enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        // A service the system doesn't list as installed can't be blocked by the restriction, so
        // the answer stays not enabled.
        if (!isServiceInstalled(context)) {
            return false;
        }
        return isSideloaded(context);
    }

    /**
     * 判断当前应用是否为侧载安装。
     * 侧载条件：
     *  - 安装来源 installer 为空
     *  - 安装来源 installer 是 packageinstaller / com.android.shell
     *  - 获取 installer 信息失败时保守判定为侧载
     * 其他安装来源视为非侧载。
     */
    @SuppressWarnings("deprecation")
    private static boolean isSideloaded(Context context) {
        try {
            String installer = null;
            // getInstallSourceInfo exists from API 30; older releases use getInstallerPackageName,
            // which is deprecated and covered by the suppression on this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+ 使用新的 InstallSourceInfo
                InstallSourceInfo info =
                        context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                if (info != null) {
                    installer = info.getInstallingPackageName();
                }
            } else {
                // 低版本使用旧 API
                installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }

            if (installer == null || installer.isEmpty()) {
                // 安装来源为空，保守判定为侧载
                return true;
            }
            // 系统安装器 / shell 安装判定为侧载
            if (installer.contains("packageinstaller") || installer.contains("com.android.shell")) {
                return true;
            }
            // 其他安装来源视为非侧载
            return false;
        } catch (Throwable t) {
            // 获取安装来源失败，保守判定为侧载
            return true;
        }
    }

    /** 检查本应用的无障碍服务是否已安装到系统 */
    private static boolean isServiceInstalled(Context context) {
        try {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null) return false;
            // Installed services are listed whether or not the user has enabled them, which is why
            // this check can succeed while query found nothing running.
            List<AccessibilityServiceInfo> all = am.getInstalledAccessibilityServiceList();
            if (all == null) return false;
            for (AccessibilityServiceInfo info : all) {
                if (info != null && info.getId() != null
                        && info.getId().startsWith(context.getPackageName() + "/")) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // Any failure here yields false, which makes isRestrictedPossibly answer not
            // restricted, leaning the other way from isSideloaded, which treats failure as
            // sideloaded.
            return false;
        }
    }

}
