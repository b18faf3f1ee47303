/*
 * Loads skip rules from a bundled asset once per process and serves them by package name.
 * getInstance creates the single instance under the class lock and runs load before returning it.
 * load reads the asset as UTF-8, accepts either a bare JSON array or an object holding a rules
 * array, and passes each element through parseRule, keeping only valid rules in a map keyed by
 * pkg. Failures at any level are logged and leave fewer or no rules instead of throwing, so
 * findRule simply returns null for packages without a rule.
 */
package com.galsalor.app.data;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ============================================================
 * 规则管理器（单例模式）
 * 职责：
 *  - 从 assets/rules.json 加载并维护应用跳过规则
 *  - 提供按包名快速查找
 *  - 加载失败时保持空规则，不阻断服务
 * 规则JSON格式：
 *  {
 *    "pkg": "应用包名",
 *    "name": "应用显示名",
 *    "keys": ["部分控件文本A", "部分控件文本B"],
 *    "delay": 300
 *  }
 * 字段含义：
 *  - pkg   : 目标应用包名（唯一标识）
 *  - name  : 应用显示名，缺省为包名
 *  - keys  : 关键词列表，空串被忽略，无有效关键词则整条规则无效
 *  - delay : 延迟毫秒数，缺省 300
 * ============================================================
 */
public class RuleManager {

    public static final String TAG = "GalsaLor";
    private static final String RULE_FILE = "rules.json";

    /**
     * Assigned only inside the synchronized getInstance.
     */
    private static RuleManager instance;

    /** 规则实体 */
    public static class Rule {
        public String pkg;
        public String name;
        public List<String> keys;
        public int delay;
    }

    /**
     * Keyed by pkg; load clears it before refilling, and it is read by findRule and getRuleCount.
     */
    private final Map<String, Rule> rules = new HashMap<>();
    private final Context appContext;

    private RuleManager(Context context) {
        // The singleton can outlive any screen, so it keeps only the application context.
        this.appContext = context.getApplicationContext();
    }

    /** 获取单例 */
    public static synchronized RuleManager getInstance(Context context) {
        // The context matters only on the first call; contexts passed later are ignored and load
        // isn't repeated.
        if (instance == null) {
            instance = new RuleManager(context);
            instance.load();
        }
        return instance;
    }

    /** 加载 assets/rules.json，失败仅日志告警，不崩溃 */
    public void load() {
        // Clearing first means a reload whose file read fails ends with no rules at all rather
        // than the previous set.
        rules.clear();
        try {
            String json = readAsset(RULE_FILE);
            JSONArray arr = extractRulesArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // 单条规则独立 try/catch：某条字段异常跳过，不破坏其他规则加载
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                try {
                    Rule rule = parseRule(obj);
                    if (rule != null) {
                        // A later rule with the same pkg overwrites an earlier one, so the last
                        // occurrence in the file wins.
                        rules.put(rule.pkg, rule);
                    }
                } catch (Exception ruleEx) {
                    // 单条规则解析失败：跳过这一条，其他规则照常加载
                    Log.w(TAG, "第 " + i + " 条规则解析失败，已跳过：" + ruleEx.getMessage());
                }
            }
            Log.i(TAG, "规则加载完成，共 " + rules.size() + " 条");
        } catch (Exception e) {
            // 整体加载失败（文件缺失等）：规则留空
            Log.e(TAG, "规则文件读取失败，本轮不生效任何规则：" + e.getMessage());
        }
    }

    /** 根据包名查找规则，找不到返回 null */
    public Rule findRule(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return null;
        }
        return rules.get(pkgName);
    }

    /** 当前已加载规则数量 */
    public int getRuleCount() {
        return rules.size();
    }

    /**
     * 从 JSON 文本中抽出规则数组。
     * 兼容两种格式：
     *  1. 对象 + "rules" 字段：{"rules":[...]}
     *  2. 直接数组 [...]
     * 其他格式抛出异常。
     */
    private JSONArray extractRulesArray(String json) throws Exception {
        // Trimming lets leading spaces or newlines pass the first-character test below.
        String trimmed = json.trim();
        if (trimmed.isEmpty()) {
            throw new Exception("规则文件内容为空");
        }
        // The first non-blank character alone picks the format; the object or array parser then
        // rejects anything malformed after it.
        if (trimmed.startsWith("{")) {
            JSONObject obj = new JSONObject(trimmed);
            JSONArray arr = obj.optJSONArray("rules");
            if (arr == null) {
                throw new Exception("规则文件里找不到 \"rules\" 数组");
            }
            return arr;
        } else if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        } else {
            throw new Exception("规则文件格式不认识，既不是对象也不是数组");
        }
    }

    /**
     * 单条规则解析。字段缺失时按缺省值补齐，不合法的条目返回 null（外层跳过，不影响其他规则）。
     */
    private Rule parseRule(JSONObject obj) throws Exception {
        String pkg = obj.optString("pkg", "");
        if (pkg.isEmpty()) {
            return null;
        }
        Rule rule = new Rule();
        rule.pkg = pkg;
        // optInt returns 300 both when delay is absent and when its value can't be read as a
        // number.
        rule.name = obj.optString("name", pkg);
        rule.delay = obj.optInt("delay", 300);
        JSONArray keysArr = obj.optJSONArray("keys");
        List<String> keys = new ArrayList<>();
        if (keysArr != null) {
            for (int k = 0; k < keysArr.length(); k++) {
                // Non-string elements are turned into text by optString and only empty results are
                // dropped, e.g. ["", "Skip"] yields the single key "Skip".
                String key = keysArr.optString(k, "");
                if (!key.isEmpty()) {
                    keys.add(key);
                }
            }
        }
        // 没有合法关键词则整条规则无效，不入列
        if (keys.isEmpty()) {
            return null;
        }
        // 不可变列表，防外部误改
        rule.keys = Collections.unmodifiableList(keys);
        return rule;
    }

    /** 读取 assets 下文件为 UTF-8 字符串 */
    private String readAsset(String fileName) throws IOException {
        InputStream is = null;
        try {
            is = appContext.getAssets().open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            // Bytes are collected in full before decoding once, so a multi-byte UTF-8 character
            // split across two 4096-byte reads still decodes correctly.
            return bos.toString("UTF-8");
        } finally {
            // is stays null when open throws; a failing close is ignored, so a completed read
            // still returns its text.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
