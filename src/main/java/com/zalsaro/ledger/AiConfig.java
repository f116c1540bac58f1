/*
 * Keeps the user's chosen AI provider, one API key per provider and a text-check switch in the
 * private "ai_vision" SharedPreferences. Each Provider holds a fixed id, display name, base
 * address, model and key hint, and endpoint() turns the base into its chat-completions address.
 * Every reader falls back to a default when data is missing: ARK when no or an unknown id is
 * stored, an empty key, and text checking on. key(Context) and ready() both go through selected(),
 * so changing the provider also changes which stored key counts.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户自带的 AI Key 配置。多个厂商(火山、DeepSeek…)，
 * 选一个、填一个 Key。
 *
 * 存在本机 SP 里（ai_vision）。
 *
 * 加接口地址：在 ALL 里再加一行就行。需要 OpenAI 兼容（/chat/completions）。
 */
public final class AiConfig {

    /** 一个 AI 厂商。 */
    public static final class Provider {
        /**
         * Saved as the selected-provider value and appended to the key prefix, so changing an id
         * orphans both the stored choice and that provider's key.
         */
        public final String id;       // 稳定标识（存到 SP）
        public final String name;     // 显示名
        public final String base;     // API 地址前缀
        public final String model;    // 用的模型
        public final String hint;     // 去哪里拿 Key 的提示

        Provider(String id, String name, String base, String model, String hint) {
            this.id = id; this.name = name; this.base = base; this.model = model; this.hint = hint;
        }

        /** 完整接口地址 = base + /chat/completions。 */
        public String endpoint() {
            // Only one trailing slash is stripped, so a base with or without a final "/" gives the
            // same address with no double slash before "chat/completions".
            String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
            return b + "/chat/completions";
        }
    }

    /** 火山方舟。 */
    public static final Provider ARK = new Provider("ark",
            "火山方舟",
            "https://ark.cn-beijing.volces.com/api/coding/v3",
            "ark-code-latest",
            "控制台 → API Key 管理");

    /** DeepSeek。图片理解只有 flash 模型支持。 */
    public static final Provider DEEPSEEK = new Provider("deepseek",
            "DeepSeek",
            "https://api.deepseek.com",
            "deepseek-flash",
            "platform.deepseek.com → API keys（图像理解仅 flash 支持）");

    /** 所有可选厂商。想加一家就在这里加一行。 */
    public static final Provider[] ALL = new Provider[] { ARK, DEEPSEEK };

    private static final String SP = "ai_vision";
    private static final String K_PROVIDER = "provider";
    /**
     * Each provider gets its own entry, so switching providers keeps keys entered earlier.
     */
    private static final String K_KEY_PREFIX = "key_";       // key_ark, key_deepseek
    private static final String K_TEXT_CHECK = "text_check";

    private AiConfig() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /* ---------- 选中的厂商 ---------- */

    public static Provider selected(Context ctx) {
        // With nothing stored yet, the ARK id is the default, so a fresh install starts on ARK.
        String id = sp(ctx).getString(K_PROVIDER, ARK.id);
        for (Provider p : ALL) if (p.id.equals(id)) return p;
        // A stored id that no longer matches any entry in ALL also falls back to ARK, so this
        // method never returns null.
        return ARK;
    }

    public static void setSelected(Context ctx, Provider p) {
        sp(ctx).edit().putString(K_PROVIDER, p.id).apply();
    }

    /* ---------- Key（按厂商各存一份） ---------- */

    /** 当前选中厂商的 Key。 */
    public static String key(Context ctx) {
        return key(ctx, selected(ctx));
    }

    public static String key(Context ctx, Provider p) {
        String k = sp(ctx).getString(K_KEY_PREFIX + p.id, "");
        // Trimmed on read as well as on write, and a missing entry yields "", so callers can test
        // with isEmpty().
        return k == null ? "" : k.trim();
    }

    public static void setKey(Context ctx, Provider p, String key) {
        // A null key is stored as "", which makes key() return "" and ready() false for that
        // provider.
        sp(ctx).edit().putString(K_KEY_PREFIX + p.id, key == null ? "" : key.trim()).apply();
    }

    /* ---------- 开关 ---------- */

    /** 文字核对开关。默认开。 */
    public static boolean textCheck(Context ctx) {
        return sp(ctx).getBoolean(K_TEXT_CHECK, true);
    }

    public static void setTextCheck(Context ctx, boolean on) {
        sp(ctx).edit().putBoolean(K_TEXT_CHECK, on).apply();
    }

    /** 有没有配用的 Key（按当前选中的厂商）。 */
    public static boolean ready(Context ctx) {
        return !key(ctx).isEmpty();
    }

    /** 回显用：中间打码。 */
    public static String mask(String k) {
        if (k == null) return "";
        k = k.trim();
        // Keys of eight characters or fewer are fully hidden, because showing four characters at
        // each end would reveal all of them; an empty key shows the not-filled label instead.
        if (k.length() <= 8) return k.isEmpty() ? "（未填）" : "****";
        // For example, "abcdefghij" becomes "abcd****ghij".
        return k.substring(0, 4) + "****" + k.substring(k.length() - 4);
    }
}
