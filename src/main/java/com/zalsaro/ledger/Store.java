/*
 * Keeps this device's settings in one private SharedPreferences file: the linked space's code,
 * secret and display name, the shared family's code, secret, name and role, a persistent device
 * uid, the user's name and the selected book, along with server endpoints built from one host.
 * Every accessor opens the file through the application context, so callers holding any Context
 * read and write the same values. Writes use apply(), so the in-memory value changes at once and
 * the disk write happens later.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

// 共享空间身份与本机设置
public final class Store {
    public static final String HOST = "https://ledger.example";
    public static final String API = HOST + "/jyb/api.php";
    public static final String TOKEN = "YOUR_API_TOKEN";
    public static final String VERSION_URL = HOST + "/jyb/app/version.json";
    private static final String N = "jyb_v3";
    private Store() {}
    /**
     * Going through the application context returns the same preferences file whichever Context is
     * passed in.
     */
    private static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences(N, Context.MODE_PRIVATE); }

    public static String getCode(Context c) { return sp(c).getString("code", ""); }
    // 空间名：保存在本机的显示名
    public static String getSpaceName(Context c) { String v = sp(c).getString("space_name", ""); return v == null ? "" : v.trim(); }
    public static void setSpaceName(Context c, String v) { sp(c).edit().putString("space_name", v == null ? "" : v.trim()).apply(); }
    // 显示用标签：未连 → 未连接空间；有名有码 → 码（空间名）；有码无名 → 码。
    public static String spaceLabel(Context c) {
        String code = getCode(c), nm = getSpaceName(c);
        // An empty code always means "not connected", even when a name is stored; with code "AB12"
        // and name "家" the label is "AB12（家）".
        if (code.isEmpty()) return "未连接空间";
        return nm.isEmpty() ? code : code + "（" + nm + "）";
    }
    public static void setCode(Context c, String v) { sp(c).edit().putString("code", v).apply(); }
    public static String getSecret(Context c) { return sp(c).getString("secret", ""); }
    public static void setSecret(Context c, String v) { sp(c).edit().putString("secret", v).apply(); }
    /**
     * Membership depends on the secret, not the code, so a stored code with an empty secret still
     * counts as no space.
     */
    public static boolean hasSpace(Context c) { String s = getSecret(c); return s != null && !s.isEmpty(); }
    /**
     * space_name is left in place, so a later reconnect can show the old display name again.
     */
    public static void clearSpace(Context c) { sp(c).edit().remove("code").remove("secret").apply(); }

    // 共享家庭：本机身份（uid 本机生成一次，常驻记住）+ 所属家庭
    public static String myUid(Context c) {
        SharedPreferences p = sp(c);
        String u = p.getString("my_uid", "");
        // Once a uid is stored it always wins, so the id stays the same across calls.
        if (u != null && !u.isEmpty()) return u;
        // 优先取系统安卓ID；缺失、取不到或为已知无效值时退回随机
        String aid = null;
        try { aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Throwable ignore) {}
        if (aid == null || aid.isEmpty() || "9774d56d682e549c".equals(aid)) {
            // The random UUID loses its dashes, leaving 32 hex characters, and the first 16 are
            // kept.
            u = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        } else {
            // Example: Android ID "abc-12" becomes "abc12", is padded to "abc120000000000" (15
            // chars), and yields uid "dabc120000000000".
            String clean = aid.replaceAll("[^0-9a-zA-Z]", "");
            if (clean.length() > 15) clean = clean.substring(0, 15);
            while (clean.length() < 15) clean = clean + "0";
            u = "d" + clean;   // 16 位：前缀 d + 安卓ID
        }
        p.edit().putString("my_uid", u).apply(); return u;
    }
    /**
     * An empty or missing name falls back to "我".
     */
    public static String myName(Context c) { String n = sp(c).getString("my_name", ""); return (n == null || n.isEmpty()) ? "我" : n; }
    public static void setMyName(Context c, String v) { sp(c).edit().putString("my_name", v == null ? "" : v.trim()).apply(); }
    public static String famCode(Context c) { return sp(c).getString("fam_code", ""); }
    public static String famSecret(Context c) { return sp(c).getString("fam_secret", ""); }
    public static String famName(Context c) { return sp(c).getString("fam_name", ""); }
    /**
     * Returns -1 when no role has been stored.
     */
    public static int famRole(Context c) { return sp(c).getInt("fam_role", -1); }
    public static boolean inFamily(Context c) { String s = famSecret(c); return s != null && !s.isEmpty(); }
    public static void setFamily(Context c, String code, String secret, String name, int role) {
        sp(c).edit().putString("fam_code", code == null ? "" : code).putString("fam_secret", secret == null ? "" : secret)
            .putString("fam_name", name == null ? "" : name).putInt("fam_role", role).apply();
    }
    public static void setFamRole(Context c, int role) { sp(c).edit().putInt("fam_role", role).apply(); }
    public static int lastFamCloud(Context c) { return sp(c).getInt("fam_cloud_n", 0); }
    public static void setLastFamCloud(Context c, int n) { sp(c).edit().putInt("fam_cloud_n", n).apply(); }
    /**
     * fam_cloud_n is not removed here, so the last cloud count outlives leaving the family.
     */
    public static void clearFamily(Context c) { sp(c).edit().remove("fam_code").remove("fam_secret").remove("fam_name").remove("fam_role").apply(); }

    public static int getBook(Context c) { return sp(c).getInt("book", Db.BOOK_PERSONAL); }
    public static void setBook(Context c, int b) { sp(c).edit().putInt("book", b).apply(); }
}
