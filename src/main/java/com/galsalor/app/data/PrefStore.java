/*
 * Wraps one private SharedPreferences file holding the master switch, a skip counter, two one-way
 * flags and a capped log of skip events. Every setter writes with apply, so later reads through
 * the same preferences see the value at once while the disk write finishes in the background. The
 * log is stored as a single JSON array string. addLog reads the whole list through getLogs, may
 * drop the new entry as a repeat of the head, prepends it, trims the list to MAX_LOG_SIZE and
 * rewrites the whole string through saveLogs.
 */
package com.galsalor.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ============================================================
 * SharedPreferences 存储封装
 * 存储键：
 *   master_switch       : boolean 主开关
 *   skip_count          : int 累计自动返回次数
 *   guide_shown         : boolean 引导页是否看过
 *   service_ever_enabled: boolean 无障碍是否曾经成功开过
 *   log_list            : String（JSON 数组）日志列表
 * ============================================================
 */
public class PrefStore {

    private static final String PREF_NAME = "skip_helper_prefs";
    public static final String KEY_MASTER_SWITCH = "master_switch";
    public static final String KEY_SKIP_COUNT = "skip_count";
    public static final String KEY_GUIDE_SHOWN = "guide_shown";
    /** 无障碍服务是否被用户成功开启过 */
    public static final String KEY_SERVICE_EVER_ENABLED = "service_ever_enabled";
    public static final String KEY_LOG_LIST = "log_list";

    /** 最大日志保留数 */
    public static final int MAX_LOG_SIZE = 200;

    /**
     * 同目标同结果日志的合并窗口时间。
     *
     * 同包名、同状态且距上一条日志 {@code < LOG_DEBOUNCE_MS} 的新日志视为重复，丢弃；
     * 计时依据 SystemClock.elapsedRealtime()（自开机起计时，不受系统时间跳变影响）。
     */
    public static final long LOG_DEBOUNCE_MS = 3_000L;

    private final SharedPreferences prefs;

    public PrefStore(Context context) {
        // Taking the application context keeps this store from holding an Activity; every instance
        // reads and writes the same named file.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** 获取主开关状态，默认开 */
    public boolean isMasterSwitchOn() {
        // With no stored value the switch counts as on until the user turns it off.
        return prefs.getBoolean(KEY_MASTER_SWITCH, true);
    }

    public void setMasterSwitchOn(boolean on) {
        prefs.edit().putBoolean(KEY_MASTER_SWITCH, on).apply();
    }

    /** 获取累计自动返回次数 */
    public int getSkipCount() {
        return prefs.getInt(KEY_SKIP_COUNT, 0);
    }

    /** 累计次数 +1 */
    public void increaseSkipCount() {
        // The current value is read and then written back plus one, e.g. a stored 4 becomes 5; at
        // Integer.MAX_VALUE the int sum wraps to Integer.MIN_VALUE.
        prefs.edit().putInt(KEY_SKIP_COUNT, getSkipCount() + 1).apply();
    }

    /** 引导页是否已看过 */
    public boolean isGuideShown() {
        return prefs.getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public void setGuideShown() {
        // Only ever sets true; nothing in this class resets the flag, and the same holds for
        // setServiceEverEnabled.
        prefs.edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
    }

    // ---------- 无障碍历史启用事实 ----------

    /** 无障碍服务是否曾经被用户成功开启过，默认不曾 */
    public boolean isServiceEverEnabled() {
        return prefs.getBoolean(KEY_SERVICE_EVER_ENABLED, false);
    }

    /** 标记无障碍服务已被用户成功开启 */
    public void setServiceEverEnabled() {
        prefs.edit().putBoolean(KEY_SERVICE_EVER_ENABLED, true).apply();
    }

    // ---------- 日志相关 ----------

    /** 单条日志条目 */
    public static class LogItem {
        /** 时间 */
        public String time;
        /** 日期（用于分组） */
        public String date;
        /**
         * 日志时间戳（毫秒），与 SystemClock.elapsedRealtime() 比较，
         * 用于 {@link PrefStore#LOG_DEBOUNCE_MS} 窗口合并判定。
         */
        public long timestamp;
        /** 应用显示名 */
        public String appName;
        /** 包名 */
        public String packageName;
        /** 状态：success / failed / unknown。读取时缺省为 "success" */
        public String status;

        /**
         * These are the values that status is compared against; the read path fills in
         * STATUS_SUCCESS when the stored key is missing.
         */
        public static final String STATUS_SUCCESS = "success";
        public static final String STATUS_FAILED = "failed";
        public static final String STATUS_UNKNOWN = "unknown";
    }

    /**
     * 添加一条日志，最新在头部。
     *
     * 合并条件：新日志与首条（最新）属于同一 packageName && 同一 status && 0 <= 距离 < {@link #LOG_DEBOUNCE_MS}。
     *
     * @param item 日志条目
     */
    public void addLog(LogItem item) {
        List<LogItem> logs = getLogs();
        // 去重：同 packageName 同 status 且在合并窗口内 => 不写入
        if (!logs.isEmpty()) {
            // Only the head, the newest entry, is compared, so a repeat of any older entry is
            // still stored.
            LogItem head = logs.get(0);
            // item.packageName 或 status 为 null 时判为不相同
            boolean samePkg = item.packageName != null && item.packageName.equals(head.packageName);
            boolean sameStatus = item.status != null && item.status.equals(head.status);
            // Example: head stamped 10_000 ms and now 12_500 gives dt 2_500, which is under 3_000,
            // so with the same package and status the new entry is dropped; at 13_000 dt equals
            // the window and the entry is kept.
            long dt = SystemClock.elapsedRealtime() - head.timestamp;
            // 重启后开机计时归零，差值为负：首条来自上次开机，不合并
            if (samePkg && sameStatus && dt >= 0 && dt < LOG_DEBOUNCE_MS) {
                return;
            }
        }
        // Prepending keeps newest first, so trimming from the end removes the oldest: 200 stored
        // entries plus one make 201, and the last is removed.
        logs.add(0, item);
        // 超出上限截断
        while (logs.size() > MAX_LOG_SIZE) {
            logs.remove(logs.size() - 1);
        }
        saveLogs(logs);
    }

    /** 清空所有日志 */
    public void clearLogs() {
        // With the key gone, getLogs falls back to its "[]" default and returns an empty list.
        prefs.edit().remove(KEY_LOG_LIST).apply();
    }

    /** 获取全部日志（最新在头部） */
    public List<LogItem> getLogs() {
        List<LogItem> list = new ArrayList<>();
        String json = prefs.getString(KEY_LOG_LIST, "[]");
        if (json == null || json.isEmpty()) {
            return list;
        }
        try {
            // Malformed text makes this constructor throw, and the catch then returns an empty
            // list; because addLog starts from getLogs, the next added entry replaces the whole
            // stored string.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                LogItem item = new LogItem();
                item.time = obj.optString("time", "");
                item.date = obj.optString("date", "");
                // A missing timestamp reads as 0, so in addLog dt equals the full uptime and
                // merging can only happen within the first 3 seconds after boot.
                item.timestamp = obj.optLong("timestamp", 0L);
                item.appName = obj.optString("appName", "");
                // The stored key is pkg, not packageName; it must stay in step with the key
                // written in saveLogs.
                item.packageName = obj.optString("pkg", "");
                item.status = obj.optString("status", LogItem.STATUS_SUCCESS);
                list.add(item);
            }
        } catch (JSONException ignored) {
            // 解析失败返回空
            return new ArrayList<>();
        }
        return list;
    }

    /** 将日志列表序列化写入 */
    private void saveLogs(List<LogItem> logs) {
        JSONArray arr = new JSONArray();
        for (LogItem item : logs) {
            try {
                JSONObject obj = new JSONObject();
                // JSONObject.put with a null value stores no key, so a null field comes back as
                // the optString default on read, e.g. a null status reads back as success.
                obj.put("time", item.time);
                obj.put("date", item.date);
                obj.put("timestamp", item.timestamp);
                obj.put("appName", item.appName);
                obj.put("pkg", item.packageName);
                obj.put("status", item.status);
                arr.put(obj);
            } catch (JSONException ignored) {
                // 单项失败跳过，不中断整体写入
            }
        }
        // The full list is rewritten on every add, so the cost of a write grows with the number of
        // stored entries, up to MAX_LOG_SIZE.
        prefs.edit().putString(KEY_LOG_LIST, arr.toString()).apply();
    }
}
