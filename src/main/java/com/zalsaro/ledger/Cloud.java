/*
 * Talks to the ledger's sync server for personal cloud space setup, pull, merge-and-upload,
 * cleanup, and family shared-book management. Each public method builds a form-encoded request
 * string and hands it to post(), which runs it on a new thread and returns the raw body through
 * Raw. The method then parses the JSON, checks its "ok" flag, updates Store or Db, and reports the
 * outcome. Personal calls are keyed by the space secret from Store, and family calls by the family
 * secret plus the user's uid. sync and familySync chain two requests, and the second one starts
 * only inside the first one's success callback.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// 云同步轻封装：开通/接入空间、拉取、合并、上传，以及家庭账本相关接口
public final class Cloud {
    /**
     * The class is never instantiated; every member is static.
     */
    private Cloud() { }

    /**
     * Builds a Handler on the main looper and posts the runnable to it. Family and Promote
     * callbacks go through here, so their done() runs on the main thread.
     */
    private static void runOnMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /**
     * Each request reports exactly one of onOk or onFail. Network results arrive on the worker
     * thread, not the main thread. Precondition failures call onFail synchronously on the caller's
     * thread.
     */
    public interface Cb { void onFail(String err); void onOk(String msg); }

    // 连通自检：直接 ping 云端接口，把真实情况原样吐回来（诊断用，不写数据）
    public static void ping(Context c, Cb cb) {
        // Runs on its own "ping" thread and does not use post(), so it sends a GET with shorter
        // timeouts than the other requests.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://sync.ledger.example/jyb/api.php?action=ping").openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(6000); conn.setReadTimeout(8000); conn.setUseCaches(false);
                // Blocks until the status line arrives; connect or read timeouts throw into the
                // catch below.
                int code = conn.getResponseCode();
                // 不假定 200：把 HTTP 码 + 返回体完整吐出来，连 500/空 body 都看得明白
                InputStream in = (code == 200) ? conn.getInputStream() : conn.getErrorStream();
                // getErrorStream can return null when the error response has no body, so this
                // reports only the status code.
                if (in == null) { cb.onFail("服务器返回 HTTP " + code + "（没有正文）"); return; }
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                // Decodes only after all chunks are collected, so a multi-byte UTF-8 character
                // split across two 4096-byte reads still decodes correctly.
                String body = bo.toString("UTF-8");
                if (body.trim().isEmpty()) {
                    cb.onFail("服务器返回了空响应（HTTP " + code + "）。\n说明 PHP 那边出错了，具体原因在服务器错误日志里。");
                    return;
                }
                // A non-JSON body throws here and is reported by the catch below with the
                // connection-failure prefix.
                JSONObject jo = new JSONObject(body);
                if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "自检失败")); return; }
                StringBuilder sb = new StringBuilder();
                sb.append("接口：").append(jo.optString("msg", "记一笔接口正常")).append("\n");
                sb.append("版本：v").append(jo.optString("version", "?")).append("\n");
                sb.append("路径：").append(jo.optString("path", "")).append("\n\n");
                sb.append("数据表：\n");
                JSONArray tabs = jo.optJSONArray("tables");
                // When "tables" is missing, only the section heading is printed.
                if (tabs != null) for (int i = 0; i < tabs.length(); i++) sb.append("· ").append(tabs.optString(i)).append("\n");
                sb.append("\n分类名列：").append(jo.optString("cat_name_col", "?")).append("\n");
                // Appends the local state: space code, family code or a not-joined note, and
                // record counts. Book 0 is the personal ledger and book 1 the family ledger, read
                // on this worker thread.
                sb.append("\n本机：空间码 ").append(Store.getCode(c))
                  .append("　家庭 ").append(Store.inFamily(c) ? Store.famCode(c) : "未加入")
                  .append("\n个人 ").append(Db.get(c).count(Db.BOOK_PERSONAL)).append(" 笔　家庭 ")
                  .append(Db.get(c).count(Db.BOOK_FAMILY)).append(" 笔");
                cb.onOk(sb.toString());
            } catch (Exception e) {
                cb.onFail("连不上服务器：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage())
                        + "\n地址：https://sync.ledger.example/jyb/api.php");
            } finally { if (conn != null) try { conn.disconnect(); } catch (Throwable ig) {} }
        }, "ping").start();
    }

    // 开通云同步：向服务器申请空间码和空间密钥
    public static void register(Context c, Cb cb) {
        // Asks the server to create a new space; success needs both a code and a secret in the
        // reply.
        post("action=register&token=" + enc("YOUR_APP_TOKEN"), new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "申请失败")); return; }
                    String code = jo.optString("code", ""), sec = jo.optString("secret", "");
                    // Both values are checked before anything is saved, so Store never ends up
                    // holding only half of the pair.
                    if (code.isEmpty() || sec.isEmpty()) { cb.onFail("服务器没返回空间码"); return; }
                    // The code is what the user sees and retypes on another phone; the secret is
                    // what later requests send as "space".
                    Store.setCode(c, code);
                    Store.setSecret(c, sec);
                    cb.onOk("云同步已开通\n空间码 " + code + "\n换手机时输入这串码即可找回");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail(e); }
        });
    }

    // 接入已有空间码，沿用云端那篮数据
    public static void join(Context c, String code, Cb cb) {
        // Strips every non-alphanumeric character and uppercases the rest. For example, "
        // ab12-cd34 " becomes "AB12CD34", which passes the 8-character check. A null code becomes
        // "" and fails it.
        String normalized = (code == null ? "" : code).replaceAll("[^0-9A-Za-z]", "").toUpperCase();
        if (normalized.length() != 8) { cb.onFail("空间码是 8 位（字母+数字），请再检查一下"); return; }
        post("action=join&code=" + enc(normalized), new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "接入失败")); return; }
                    String sec = jo.optString("secret", "");
                    // Prefers the code echoed by the server and falls back to the normalized input
                    // when the reply omits it.
                    String retCode = jo.optString("code", normalized);
                    if (sec.isEmpty()) { cb.onFail("服务器没返回空间密钥"); return; }
                    // Saves the secret before the code; both are written only after the secret was
                    // found non-empty.
                    Store.setSecret(c, sec);
                    Store.setCode(c, retCode);
                    cb.onOk(retCode);
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail(e); }
        });
    }

    // 拉取个人账本：覆盖本机个人账本
    public static void pullPersonal(Context c, Cb cb) {
        // Without a stored space there is nothing to pull, so this fails before any network call.
        if (!Store.hasSpace(c)) { cb.onFail("还没开通或接入云同步"); return; }
        post("action=pull&space=" + enc(Store.getSecret(c)), new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "拉取失败")); return; }
                    // Overwrites the local personal book with the cloud copy instead of merging.
                    // Category entries are first turned into a name map by Db.catNameMap.
                    Db.get(c).replacePersonal(jo.optJSONArray("records"), Db.catNameMap(jo.optJSONArray("categories")));
                    cb.onOk("已从云端拉取\n本机个人账本 " + Db.get(c).count(Db.BOOK_PERSONAL) + " 笔");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail(e); }
        });
    }

    // 双向合并同步：先把云端的补进本地，再把合并后的全量覆盖回服务器
    public static void sync(Context c, Cb cb) {
        if (!Store.hasSpace(c)) { cb.onFail("还没开通云同步，请先点「开通」"); return; }
        final Db db = Db.get(c);
        post("action=pull&space=" + enc(Store.getSecret(c)), new Raw() {
            public void onRaw(String s) {
                // Declared final so the nested upload callback can read it. Every failure path in
                // the try returns, so it is always assigned before use.
                final int merged;
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "拉取失败")); return; }
                    JSONArray fromCloud = jo.optJSONArray("records");
                    // Folds cloud records into the local personal book; the returned count is
                    // shown to the user at the end.
                    merged = db.mergePersonal(fromCloud, Db.catNameMap(jo.optJSONArray("categories")));
                } catch (Exception e) { cb.onFail("拉取结果解析失败：" + e.getMessage()); return; }

                String body;
                try {
                    JSONObject payload = new JSONObject();
                    // Packs the personal book after the merge, so the push carries local and cloud
                    // records together and replaces the server copy wholesale.
                    payload.put("records", db.personalToJson());
                    payload.put("categories", new JSONArray());  // 分类这里传空数组
                    body = payload.toString();
                } catch (Exception e) { cb.onFail("打包失败：" + e.getMessage()); return; }

                // The upload starts only after a successful pull and merge, on a second worker
                // thread. The entire JSON payload travels URL-encoded in the data field.
                post("action=push&space=" + enc(Store.getSecret(c)) + "&data=" + enc(body), new Raw() {
                    public void onRaw(String s2) {
                        try {
                            JSONObject jo = new JSONObject(s2);
                            if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "上传失败")); return; }
                        } catch (Exception e) { cb.onFail("上传结果解析失败：" + e.getMessage()); return; }
                        // The merged count comes from the pull step; the total is read again after
                        // the upload succeeds.
                        cb.onOk("同步完成\n从云端合并 " + merged + " 笔\n个人账本共 "
                                + db.count(Db.BOOK_PERSONAL) + " 笔");
                    }
                    public void onErr(String e) { cb.onFail("上传失败：" + e); }
                });
            }
            public void onErr(String e) { cb.onFail("拉取失败：" + e); }
        });
    }

    // ===== 家庭共享账本 =====
    public static class Fam {
        /**
         * Result holder for family calls. Role 0 means admin and 1 means member (familyJoin sets
         * admin = role == 0), while -1 means not set. The string fields start empty so callers
         * never see null.
         */
        public boolean ok; public String msg = ""; public String code = ""; public String secret = ""; public String name = ""; public int role = -1; public boolean admin = false;
        public List<String[]> members = new ArrayList<>(); // {uid,name,role}
    }
    /**
     * done() is always posted to the main thread, on both success and failure.
     */
    public interface FamCb { void done(Fam f); }

    public static void familyCreate(Context c, String famName, FamCb cb) {
        // The family name is trimmed, and a null name is sent as "". The creator's uid and display
        // name come from Store.
        post("action=fcreate&uid=" + enc(Store.myUid(c)) + "&name=" + enc(Store.myName(c)) + "&fname=" + enc(famName == null ? "" : famName.trim()), new Raw() {
            public void onRaw(String s) {
                Fam f = new Fam();
                try {
                    JSONObject jo = new JSONObject(s);
                    f.ok = jo.optBoolean("ok");
                    // Reads "msg" on success and "error" on failure, each with its own default
                    // text.
                    f.msg = jo.optString(f.ok ? "msg" : "error", f.ok ? "已创建" : "创建失败");
                    // The creator is always marked admin locally. Code, secret, name and role are
                    // saved to Store only when ok is true.
                    if (f.ok) { f.code = jo.optString("code", ""); f.secret = jo.optString("secret", ""); f.name = jo.optString("name", ""); f.role = jo.optInt("role", 0); f.admin = true; Store.setFamily(c, f.code, f.secret, f.name, f.role); }
                } catch (Exception e) { f.ok = false; f.msg = "解析失败：" + e.getMessage(); }
                runOnMain(() -> cb.done(f));
            }
            // Network errors are also wrapped in a Fam, so callers handle a single result shape.
            public void onErr(String e) { Fam f = new Fam(); f.ok = false; f.msg = e; runOnMain(() -> cb.done(f)); }
        });
    }

    public static void familyJoin(Context c, String code, FamCb cb) {
        // The code is trimmed and uppercased but, unlike join(), not stripped or length-checked
        // before sending.
        post("action=fjoin&code=" + enc(code == null ? "" : code.trim().toUpperCase()) + "&uid=" + enc(Store.myUid(c)) + "&name=" + enc(Store.myName(c)), new Raw() {
            public void onRaw(String s) {
                Fam f = new Fam();
                try {
                    JSONObject jo = new JSONObject(s);
                    f.ok = jo.optBoolean("ok");
                    f.msg = jo.optString(f.ok ? "msg" : "error", f.ok ? "已加入" : "加入失败");
                    // Role defaults to 1 (member) when absent, and admin is derived from role 0.
                    if (f.ok) { f.code = jo.optString("code", ""); f.secret = jo.optString("secret", ""); f.name = jo.optString("name", ""); f.role = jo.optInt("role", 1); f.admin = (f.role == 0); Store.setFamily(c, f.code, f.secret, f.name, f.role); }
                } catch (Exception e) { f.ok = false; f.msg = "解析失败：" + e.getMessage(); }
                runOnMain(() -> cb.done(f));
            }
            public void onErr(String e) { Fam f = new Fam(); f.ok = false; f.msg = e; runOnMain(() -> cb.done(f)); }
        });
    }

    public static void familyMembers(Context c, FamCb cb) {
        post("action=fmembers&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)), new Raw() {
            public void onRaw(String s) {
                Fam f = new Fam();
                try {
                    JSONObject jo = new JSONObject(s);
                    f.ok = jo.optBoolean("ok");
                    // On success msg stays empty; only failures carry text.
                    f.msg = f.ok ? "" : jo.optString("error", "读取失败");
                    if (f.ok) {
                        f.code = jo.optString("code", ""); f.name = jo.optString("name", ""); f.admin = jo.optBoolean("admin", false);
                        // 按服务端返回的 admin 推出本机身份
                        f.role = f.admin ? 0 : 1;
                        JSONArray arr = jo.optJSONArray("members");
                        // Each member becomes {uid, name, role-as-string}, with role defaulting to
                        // "1". Array entries that are not objects are skipped.
                        if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject m = arr.optJSONObject(i); if (m != null) f.members.add(new String[]{ m.optString("uid", ""), m.optString("name", ""), String.valueOf(m.optInt("role", 1)) }); }
                    }
                } catch (Exception e) { f.ok = false; f.msg = "解析失败：" + e.getMessage(); }
                runOnMain(() -> cb.done(f));
            }
            public void onErr(String e) { Fam f = new Fam(); f.ok = false; f.msg = e; runOnMain(() -> cb.done(f)); }
        });
    }

    // 家庭云诊断（阻塞，须在后台线程调）：最多等 12 秒，失败返回 null
    public static JSONObject famDiag(Context c) {
        // Returns null right away when the device is not in a family, without any network call.
        if (!Store.inFamily(c)) return null;
        // A one-element array lets the anonymous callback hand the result back to this blocked
        // thread.
        final JSONObject[] out = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        post("action=fdiag&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)), new Raw() {
            // The latch is counted down on every path. A reply whose "ok" is false, or that cannot
            // be parsed, leaves the result null.
            public void onRaw(String s) { try { JSONObject jo = new JSONObject(s); if (jo.optBoolean("ok")) out[0] = jo; } catch (Exception e) {} latch.countDown(); }
            public void onErr(String e) { latch.countDown(); }
        });
        // When 12 seconds pass or the wait is interrupted, this returns whatever has been stored
        // so far, normally null.
        try { latch.await(12, TimeUnit.SECONDS); } catch (InterruptedException e) {}
        return out[0];
    }

    // 清理云端旧版家庭账本记录
    public static void cleanOldFamily(Context c, Cb cb) {
        if (!Store.inFamily(c)) { cb.onFail("还没加入家庭账本"); return; }
        // Sends the fixed confirmation word CLEAN along with the family secret and uid.
        post("action=fcleanold&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)) + "&confirm=CLEAN", new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "清理失败")); return; }
                    // A missing "cleaned" value is shown as 0.
                    cb.onOk("已清理 " + jo.optInt("cleaned") + " 笔旧版记录");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("清理失败：" + e); }
        });
    }

    // 拉取我的空间名（给设置页显示/编辑用）
    public static void pullSpaceName(Context c, Cb cb) {
        if (!Store.hasSpace(c)) { cb.onFail("还没开通云同步"); return; }
        post("action=sinfo&space=" + enc(Store.getSecret(c)), new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "读取失败")); return; }
                    String name = jo.optString("name", "");
                    // The name is saved locally before it is reported, so the settings page can
                    // read it from Store.
                    Store.setSpaceName(c, name);
                    cb.onOk(name);
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("读取失败：" + e); }
        });
    }

    // 修改空间名（存到服务器）
    public static void renameSpace(Context c, String newName, Cb cb) {
        if (!Store.hasSpace(c)) { cb.onFail("还没开通云同步"); return; }
        post("action=srename&space=" + enc(Store.getSecret(c)) + "&name=" + enc(newName == null ? "" : newName), new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "保存失败")); return; }
                    // Stores the name echoed by the server, which may differ from what was sent,
                    // then reports the value read back from Store.
                    Store.setSpaceName(c, jo.optString("name", ""));
                    cb.onOk(Store.getSpaceName(c));
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("保存失败：" + e); }
        });
    }

    // 清理个人云端里的「已删除记录」
    public static void cleanDeleted(Context c, Cb cb) {
        if (!Store.hasSpace(c)) { cb.onFail("还没开通云同步，没有云端数据"); return; }
        // Sends the fixed confirmation word CLEAN with the personal space secret.
        post("action=pclean&space=" + enc(Store.getSecret(c)) + "&confirm=CLEAN", new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "清理失败")); return; }
                    cb.onOk("云端已清理 " + jo.optInt("cleaned") + " 笔已删除记录");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("清理失败：" + e); }
        });
    }

    // 清理家庭云端里的「已删除记录」
    public static void familyCleanDeleted(Context c, Cb cb) {
        if (!Store.inFamily(c)) { cb.onFail("还没加入家庭账本"); return; }
        post("action=fclean&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)) + "&confirm=CLEAN", new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "清理失败")); return; }
                    cb.onOk("家庭云端已清理 " + jo.optInt("cleaned") + " 笔已删除记录");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("清理失败：" + e); }
        });
    }

    // 家庭账本彻底清空：云端清空成功后本机同步清空
    public static void familyClear(Context c, Cb cb) {
        if (!Store.inFamily(c)) { cb.onFail("还没加入家庭账本"); return; }
        post("action=fclear&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)) + "&confirm=CLEAR", new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "清空失败")); return; }
                    // The local family book is cleared only after the server confirms; on any
                    // failure it stays as it was.
                    Db.get(c).clearBook(Db.BOOK_FAMILY);
                    cb.onOk("家庭账本已清空（云端 " + jo.optInt("cleared") + " 笔）");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("清空失败：" + e); }
        });
    }

    // 个人账本彻底清空：没有空间则只清本机；有空间则 push 空账本覆盖云端，成功后再清本机
    public static void personalClear(Context c, Cb cb) {
        // Without a space there is no cloud copy, so only book 0 is cleared, synchronously on the
        // caller's thread.
        if (!Store.hasSpace(c)) {
            Db.get(c).clearBook(Db.BOOK_PERSONAL);
            cb.onOk("本机个人账本已清空（未开通云同步，云端没有数据）");
            return;
        }
        // Pushes an empty records and categories payload to overwrite the cloud copy; book 0 is
        // cleared only once that push reports ok.
        post("action=push&space=" + enc(Store.getSecret(c)) + "&data=" + enc("{\"records\":[],\"categories\":[]}"), new Raw() {
            public void onRaw(String s) {
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "清空失败")); return; }
                    Db.get(c).clearBook(Db.BOOK_PERSONAL);
                    cb.onOk("个人账本已清空（本机 + 云端）");
                } catch (Exception e) { cb.onFail("解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail("清空失败：" + e); }
        });
    }

    // 家庭账本同步：整本上传替换自己的那部分，再整本下载回来合并进本机。
    public static void familySync(Context c, Cb cb) {
        final Db db = Db.get(c);
        // 先清扫本机自己的已删镜像
        final int cleaned = db.cleanMyDeletedMirrors(Store.myUid(c));
        String body;
        try {
            JSONObject payload = new JSONObject();
            // 全量上传，覆盖云端
            payload.put("records", db.familyToJson(Store.myUid(c), Store.myName(c)));
            body = payload.toString();
        } catch (Exception e) { cb.onFail("打包失败：" + e.getMessage()); return; }

        post("action=freplace&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)) + "&data=" + enc(body), new Raw() {
            public void onRaw(String s) {
                final int applied;
                try {
                    JSONObject jo = new JSONObject(s);
                    if (!jo.optBoolean("ok")) { cb.onFail(jo.optString("error", "上传失败")); return; }
                    // Shows -1 when the server omits "applied".
                    applied = jo.optInt("applied", -1);
                } catch (Exception e) { cb.onFail("上传结果解析失败：" + e.getMessage()); return; }

                // 上传成功后立刻从服务器下载全量回来
                post("action=fpull&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)), new Raw() {
                    public void onRaw(String s2) {
                        try {
                            JSONObject jo2 = new JSONObject(s2);
                            if (!jo2.optBoolean("ok")) { cb.onFail(jo2.optString("error", "下载失败")); return; }
                            JSONArray recs = jo2.optJSONArray("records");
                            int alive = jo2.optInt("alive", 0);
                            // When the server omits "alive" or sends 0, live records are counted
                            // locally as those with deleted == 0. For example, 5 records of which
                            // 2 have deleted=1 gives alive 3.
                            if (alive == 0 && recs != null) { for (int i = 0; i < recs.length(); i++) { JSONObject r = recs.optJSONObject(i); if (r != null && r.optInt("deleted") == 0) alive++; } }
                            // Everything in the array that is not counted as alive is reported as
                            // deleted; with alive 3 of 5, that gives 2.
                            int deleted = (recs == null) ? 0 : (recs.length() - alive);
                            // The cloud's live count is saved before merging, so it reflects the
                            // server state and not the local result.
                            Store.setLastFamCloud(c, alive);
                            int[] r = db.mergeFamilyEx(recs);
                            // Picks fields from the merge result: r[0] is added, r[1] plus r[2]
                            // are renumbered, and r[4] is write failures.
                            int added = r[0], renumbered = r[1] + r[2], failed = r[4];
                            int dedup = db.dedupeFamily();  // 合并后去掉重复记录
                            // Starts another asynchronous members request; the role update lands
                            // in Store after onOk below has already fired.
                            refreshMyRole(c);
                            cb.onOk("家庭同步完成" + (cleaned > 0 ? ("（已清理 " + cleaned + " 笔已删镜像）") : "")
                                    + "\n上传 " + applied + " 笔（服务端已写入）\n云端 " + alive + " 笔"
                                    + (deleted > 0 ? ("（另有 " + deleted + " 笔已删除）") : "") + " · 新合并 " + added + " 笔"
                                    + (renumbered > 0 ? ("\n其中旧编号已转新：" + renumbered + " 笔") : "")
                                    + (failed > 0 ? ("\n写入失败：" + failed + " 笔") : "")
                                    + (dedup > 0 ? ("\n已去掉重复 " + dedup + " 笔") : "")
                                    + "\n本机家庭账本 " + db.count(Db.BOOK_FAMILY) + " 笔");
                        } catch (Exception e) { cb.onFail("下载结果解析失败：" + e.getMessage()); }
                    }
                    public void onErr(String e) { cb.onFail("下载失败：" + e); }
                });
            }
            public void onErr(String e) { cb.onFail("上传失败：" + e); }
        });
    }

    /**
     * Result of a role change: ok, message, number changed, and the updated member list in the
     * same {uid, name, role} form as Fam.
     */
    public static class Promote { public boolean ok; public String msg = ""; public int changed = 0; public List<String[]> members = new ArrayList<>(); }
    public interface PromoteCb { void done(Promote p); }

    // 管理员调整成员身份，返回调整后的成员名录
    public static void familyPromote(Context c, String targets, int role, PromoteCb cb) {
        // targets is sent as one string exactly as given, and role as a raw integer; the server
        // decides what each means.
        post("action=fpromote&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)) + "&target=" + enc(targets == null ? "" : targets) + "&role=" + role, new Raw() {
            public void onRaw(String s) {
                Promote p = new Promote();
                try {
                    JSONObject jo = new JSONObject(s);
                    p.ok = jo.optBoolean("ok");
                    p.msg = jo.optString(p.ok ? "msg" : "error", p.ok ? "已调整" : "调整失败");
                    if (p.ok) {
                        p.changed = jo.optInt("changed", 0);
                        JSONArray arr = jo.optJSONArray("members");
                        if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject m = arr.optJSONObject(i); if (m != null) p.members.add(new String[]{ m.optString("uid", ""), m.optString("name", ""), String.valueOf(m.optInt("role", 1)) }); }
                    }
                } catch (Exception e) { p.ok = false; p.msg = "解析失败：" + e.getMessage(); }
                // Like the family callbacks, the result is posted to the main thread.
                runOnMain(() -> cb.done(p));
            }
            public void onErr(String e) { Promote p = new Promote(); p.ok = false; p.msg = e; runOnMain(() -> cb.done(p)); }
        });
    }

    // 解散家庭账本，需带确认词
    public static void familyDismiss(Context c, String confirm, Cb cb) {
        // The confirmation word is trimmed and uppercased before sending, so its case does not
        // matter.
        post("action=fdismiss&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)) + "&confirm=" + enc(confirm == null ? "" : confirm.trim().toUpperCase()), new Raw() {
            public void onRaw(String s) {
                // Only reports the server's answer; Store and Db are not touched here.
                try { JSONObject jo = new JSONObject(s); if (jo.optBoolean("ok")) cb.onOk(jo.optString("msg", "家庭账本已解散")); else cb.onFail(jo.optString("error", "解散失败")); }
                catch (Exception e) { cb.onFail("结果解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail(e); }
        });
    }

    // 退出家庭账本
    public static void familyLeave(Context c, Cb cb) {
        post("action=fleave&fspace=" + enc(Store.famSecret(c)) + "&uid=" + enc(Store.myUid(c)), new Raw() {
            public void onRaw(String s) {
                // Only reports the result; local family settings in Store stay as they are.
                try { JSONObject jo = new JSONObject(s); if (jo.optBoolean("ok")) cb.onOk(jo.optString("msg", "已退出")); else cb.onFail(jo.optString("error", "退出失败")); }
                catch (Exception e) { cb.onFail("结果解析失败：" + e.getMessage()); }
            }
            public void onErr(String e) { cb.onFail(e); }
        });
    }

    // 轻量拉下成员名录，刷新本机自己的家庭身份
    private static void refreshMyRole(Context c) {
        // Skips the request when the device is not in a family.
        if (!Store.inFamily(c)) return;
        // Applies the role only on success; a failed lookup leaves the stored role unchanged.
        familyMembers(c, f -> { if (f.ok) Store.setFamRole(c, f.role); });
    }

    /**
     * Form-encodes as UTF-8, turning null into "". For example, "a b&c" becomes "a+b%26c", so user
     * text cannot break the key=value&... body.
     */
    private static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }

    /**
     * post() calls one of these on its worker thread: onRaw with the body for HTTP 200, otherwise
     * onErr with a readable message.
     */
    private interface Raw { void onErr(String err); void onRaw(String body); }

    /**
     * Every API call goes through here: a single POST per new thread named "cloud", with no retry.
     */
    private static void post(final String body, final Raw cb) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://sync.ledger.example/jyb/api.php").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                // The body is already key=value pairs encoded by enc(), so it is sent as form
                // data.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count, not the character count. This lets
                // the connection stream the body without buffering it first.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // Only 200 is treated as success; any other status, including other 2xx codes,
                // goes to onErr.
                if (code == 200) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                    is.close();
                    // Decoded as UTF-8 only after the whole body has been read, then handed to
                    // onRaw unchanged.
                    String text = bos.toString("UTF-8");
                    cb.onRaw(text);
                } else {
                    // 非 200：把服务器的 HTTP 码和返回正文都带出来，排查才有抓手
                    String detail = "";
                    try {
                        InputStream es = conn.getErrorStream();
                        if (es != null) {
                            ByteArrayOutputStream eb = new ByteArrayOutputStream();
                            byte[] eb2 = new byte[2048]; int en;
                            while ((en = es.read(eb2)) > 0) eb.write(eb2, 0, en);
                            es.close();
                            detail = eb.toString("UTF-8");
                        }
                    } catch (Exception ig) {}
                    // Turns an error page into one line by replacing tags with spaces and
                    // collapsing whitespace. For example, "<h1>500 Error</h1>\n<p>x</p>" becomes
                    // "500 Error x".
                    String one = detail.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
                    // Keeps at most 160 characters so the message stays short enough to show.
                    if (one.length() > 160) one = one.substring(0, 160);
                    cb.onErr("服务器返回 HTTP " + code + (one.isEmpty() ? "" : "：" + one));
                }
            } catch (Exception e) {
                // Connect and read timeouts land here. When an exception has no message, its class
                // name is used instead.
                cb.onErr(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                // Always releases the connection; any error from disconnect is ignored.
                if (conn != null) try { conn.disconnect(); } catch (Throwable ig) {}
            }
        }, "cloud").start();
    }
}
