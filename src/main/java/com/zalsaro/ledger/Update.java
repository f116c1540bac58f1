/*
 * Checks a remote version JSON against the installed versionCode, then downloads the APK on a
 * background thread and hands it to the system installer. check parses the metadata and reports
 * through Cb from its own worker thread. download takes the URL and size from that result and
 * streams them into a .part file that survives interruption. It resumes that file with a Range
 * request guarded by the ETag kept in private SharedPreferences. Once the size checks pass, the
 * .part becomes the final .apk, and the install intent plus onDone are posted to the main looper.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 应用内更新：查询最新版本 / 下载 APK / 调起安装。
 * 版本元数据为静态 JSON，字段：version(或 versionName)、versionCode、url、note(或 notes)、size。
 *
 * 下载支持「断点续传 + 自动重试」：
 *   ① 先把 APK 写到 .part 临时文件，HTTP Range 头从已下字节续传；
 *   ② 续传时带上记录的 ETag（If-Range），资源没变才续传、变了服务器返回整包重下；
 *   ③ 最多尝试 3 次，下完用大小校验；④ 全程持 PARTIAL_WAKE_LOCK；
 *   ⑤ 中断不删 .part，再次下载可接着下；进度回调携带已下字节，由调用方展示。
 */
public final class Update {
    /**
     * Private constructor, since the class is used only through its static members.
     */
    private Update() {}

    private static final int MAX_TRY = 3;          // 下载最多尝试 3 次（每次断点续传）
    private static final String SP = "upd_resume";  // 记录 ETag 与下载地址，用于 If-Range 续传校验
    /**
     * The ETag entry is sent back as If-Range on resume and removed after a completed download;
     * the url entry is written alongside it but not read in this class.
     */
    private static final String K_ETAG = "etag", K_URL = "url";

    /** 当前 versionCode（与 version.json 的 versionCode 比较）。 */
    public static int localCode(Context ctx) {
        // Any failure to read package info yields 0, so any remote versionCode above 0 then counts
        // as newer.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // On API 28 and later the long version code is narrowed to int; below that the older
            // int field is used.
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    public static String localName(Context ctx) {
        // Returns "?" both when versionName is null and when the lookup throws.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "?";
        } catch (Throwable t) { return "?"; }
    }

    /**
     * All three callbacks run on the background "update" thread, so a UI caller must switch to the
     * main thread itself.
     */
    public interface Cb {
        /** @param remoteName 线上版本显示名 */
        void onNew(String remoteName, String dlUrl, String note, long sizeBytes);
        /** 无更新：本地显示名、线上显示名、线上 versionCode、本地 versionCode，方便诊断真实线上值 */
        void onNone(String localName, String remoteName, int remoteCode, int localCode);
        void onFail(String reason);
    }

    /** 查询线上版本：有新版回调 onNew，否则回调 onNone，出错回调 onFail */
    public static void check(Context ctx, Cb cb) {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // 带时间戳，避免拿到缓存的旧 JSON
                String vurl = "https://ledger-updates.example/jyb/app/version.json?t=" + System.currentTimeMillis();
                c = (HttpURLConnection) new URL(vurl).openConnection();
                // Uses a 6 s connect timeout and an 8 s read timeout; disabling the local cache
                // complements the no-cache request headers.
                c.setConnectTimeout(6000); c.setReadTimeout(8000); c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache"); c.setRequestProperty("Pragma", "no-cache");
                int code = c.getResponseCode();
                // Any status other than 200 ends the check with onFail before the body is read.
                if (code != 200) { cb.onFail("服务器返回 HTTP " + code); return; }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                // Malformed JSON throws here and reaches onFail through the catch below.
                JSONObject j = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
                // Missing fields default to versionCode 0, empty strings and size 0. "version"
                // falls back to "versionName" and "note" falls back to "notes".
                int rc = j.optInt("versionCode", 0);
                String name = j.optString("version", j.optString("versionName", ""));
                String u = j.optString("url", "");
                String note = j.optString("note", j.optString("notes", ""));
                long size = j.optLong("size", 0);
                int lc = localCode(ctx);
                // An update is offered only when the remote code is strictly greater and a url
                // exists. For example, remote 12 against local 11 gives onNew, while equal codes
                // or an empty url give onNone with both codes.
                if (rc > lc && !u.isEmpty()) cb.onNew(name, u, note, size);
                else cb.onNone(localName(ctx), name, rc, lc);
            } catch (Throwable t) { cb.onFail(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()); }
            finally { if (c != null) try { c.disconnect(); } catch (Throwable ig) {} }
        }, "update").start();
    }

    /**
     * Called after every buffer written, on the download thread; percent is -1 while the total
     * size is unknown.
     */
    public interface Progress {
        /** 返回 false 以中止下载（已下部分留在 .part 可续传） */
        boolean on(int percent, long doneBytes, long totalBytes);
    }
    /**
     * Download errors and pauses arrive on the background thread, but an install failure arrives
     * on the main thread.
     */
    public interface Fail { void on(String msg); }

    /**
     * 后台下载（断点续传 + 自动重试）。完成后在主线程弹系统安装器，再回调 onDone；失败回调 fail。
     * 中断不删 .part，再次下载时接着下，不必从 0 重来。
     */
    public static void download(Context ctx, String apkUrl, String version, long sizeHint,
                                Progress prog, Runnable onDone, Fail fail) {
        new Thread(() -> {
            File dir = ctx.getExternalFilesDir(null);
            // Prefers the app-specific external directory and falls back to the internal cache
            // when that directory is null.
            dir = dir != null ? new File(dir, "update") : new File(ctx.getCacheDir(), "update");
            if (!dir.exists() && !dir.mkdirs()) { fail.on("无法创建缓存目录"); return; }
            File part = new File(dir, "jyb-" + version + ".apk.part");   // 断点续传临时文件
            File f = new File(dir, "jyb-" + version + ".apk");
            // Rejects any version string that would place either file outside dir, such as one
            // containing a path separator or "..".
            if (!inDir(dir, part) || !inDir(dir, f)) { fail.on("版本号无效：" + version); return; }
            SharedPreferences sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);

            // 已经有完整安装包（比如上次下完但还没装）：直接复用，不重下
            if (f.exists() && f.length() > 50 * 1024 && (sizeHint <= 0 || f.length() >= sizeHint * 95 / 100)) {
                // Reached when an earlier complete file is over 50 KiB and, if a hint exists, at
                // least 95% of it. For example, a hint of 20,000,000 needs at least 19,000,000
                // bytes.
                post(onDone, () -> { try { install(ctx, f); } catch (Throwable t) { fail.on(t + ""); } });
                return;
            }
            // 存储空间预检（至少要有 安装包大小 + 1/6 的余量）
            if (sizeHint > 0) {
                try {
                    StatFs sf = new StatFs(dir.getAbsolutePath());
                    long avail = sf.getAvailableBytes();
                    // For example, a 30 MB hint requires 35 MB free; if StatFs throws, the check
                    // is skipped and the download proceeds.
                    long need = sizeHint + sizeHint / 6;
                    if (avail < need) {
                        fail.on("存储空间不足：还需约 " + mb(need - avail) + "，请先清理后再试");
                        return;
                    }
                } catch (Throwable ig) {}
            }
            // 持 WakeLock（最多 15 分钟），息屏时也继续下载
            PowerManager pm = ctx.getSystemService(PowerManager.class);
            PowerManager.WakeLock wl = null;
            try {
                // Not reference-counted, so a single release drops it; the timeout frees it after
                // 15 minutes regardless.
                if (pm != null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jyb:update"); wl.setReferenceCounted(false); wl.acquire(15L * 60 * 1000); }
            } catch (Throwable ig) { wl = null; }

            // Starts as the hint and is replaced on each attempt by the size the server declares.
            long total = sizeHint;
            Throwable lastErr = null;
            boolean ok = false;
            // Each attempt reopens the connection from the current .part length, so bytes saved by
            // a failed attempt are kept.
            for (int attempt = 1; attempt <= MAX_TRY && !ok; attempt++) {
                HttpURLConnection c = null; FileOutputStream out = null;
                long done = 0;
                try {
                    done = part.exists() ? part.length() : 0;
                    c = (HttpURLConnection) new URL(apkUrl).openConnection();
                    c.setConnectTimeout(8000); c.setReadTimeout(30000); c.setUseCaches(false);
                    boolean resume = false;
                    if (done > 0) {
                        // Requests the bytes from offset done onward. With If-Range, the server
                        // sends 206 only while the stored ETag still matches, and otherwise sends
                        // the whole file as 200.
                        c.setRequestProperty("Range", "bytes=" + done + "-");
                        String oldEtag = sp.getString(K_ETAG, "");
                        if (!oldEtag.isEmpty()) c.setRequestProperty("If-Range", oldEtag);
                    }
                    int code = c.getResponseCode();
                    // Range 越界：.part 已是完整文件，直接进入下面的校验
                    if (code == 416) { ok = true; break; }
                    if (code != 200 && code != 206) throw new Exception("HTTP " + code);
                    // A 206 response appends to the .part file. A 200 response is a full body, so
                    // the old part is discarded and the stream below opens without append.
                    if (code == 206) resume = true;
                    else { part.delete(); done = 0; }
                    // 记录 ETag / URL，供下次续传校验（If-Range）
                    String etag = c.getHeaderField("ETag");
                    // Saved on every response that carries one, so a later call can resume with
                    // If-Range.
                    if (etag != null && !etag.isEmpty())
                        sp.edit().putString(K_ETAG, etag).putString(K_URL, apkUrl).apply();
                    // 总大小：206 取 Content-Range 的 total，否则取 Content-Length
                    long declared = c.getContentLength();
                    if (code == 206) {
                        // For example, "bytes 1000-4999/5000" yields 5000; an unparsable header
                        // yields 0 and the previous total stays.
                        long r = totalFromContentRange(c.getHeaderField("Content-Range"));
                        if (r > 0) total = r;
                    } else if (declared > 0) total = declared;
                    if (total <= 0) total = sizeHint;

                    InputStream in = c.getInputStream();
                    out = new FileOutputStream(part, resume);
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); done += n;
                        // For example, 3,000,000 of 12,000,000 bytes gives 25; the cap holds at
                        // 100 if more arrives than declared.
                        int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                        // A false return pauses the download: the stream closes, the wake lock is
                        // released and the thread exits, with .part kept for the next call.
                        if (!prog.on(pct, done, total)) {
                            fail.on("已暂停（已下 " + mb(done) + "，下次接着下）");
                            try { out.close(); } catch (Throwable ig) {}
                            if (wl != null) try { wl.release(); } catch (Throwable ig) {}
                            return;
                        }
                    }
                    out.flush(); out.close(); out = null; in.close();
                    ok = true;
                } catch (Throwable t) {
                    // The error is kept for the final message; the partial file is closed but left
                    // on disk so the next attempt resumes.
                    lastErr = t; ok = false;
                    if (out != null) { try { out.close(); } catch (Throwable ig) {} out = null; }
                } finally {
                    if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
                }
                // The wait grows linearly: 1.2 s, 2.4 s, then 3.6 s after the last failed attempt.
                if (!ok) { try { Thread.sleep(1200L * attempt); } catch (InterruptedException ig) {} }
            }
            try {
                if (!ok) {
                    long pt = part.exists() ? part.length() : 0;
                    String tip = (lastErr != null && lastErr.getMessage() != null ? lastErr.getMessage() : "网络中断");
                    fail.on(tip + (pt > 0 ? "（已保存 " + mb(pt) + "，下次接着下）" : ""));
                    return;
                }
                // 完整性校验：不小于 50KB，且（若知道大小）≥ 总大小 95%；否则报错
                long got = part.length();
                if (got < 50 * 1024) throw new Exception("下载的文件不完整（" + got + " 字节）");
                // For example, a total of 20,000,000 requires at least 19,000,000 bytes; a
                // shortfall throws and leaves .part on disk.
                if (total > 0 && got < total * 95 / 100) throw new Exception("下载不完整：" + got + " / " + total + " 字节，请重试");
                if (f.exists()) f.delete();
                // If the rename fails, the bytes are copied instead, and the .part is deleted
                // either way.
                if (!part.renameTo(f)) copyTo(part, f);
                part.delete();
                // Clearing the ETag keeps a later download from sending a stale If-Range.
                sp.edit().remove(K_ETAG).apply();
                post(onDone, () -> { try { install(ctx, f); } catch (Throwable t) { fail.on(t + ""); } });
            } catch (Throwable t) { fail.on(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()); }
            finally { if (wl != null) try { wl.release(); } catch (Throwable ig) {} }
        }, "download").start();
    }

    /** 从 Content-Range: bytes start-end/total 取 total；失败返回 0 */
    private static long totalFromContentRange(String cr) {
        // Returns 0 for null, for a header without a slash, or for a non-numeric total such as
        // "*".
        if (cr == null) return 0L;
        int s = cr.lastIndexOf('/');
        if (s < 0) return 0L;
        try { return Long.parseLong(cr.substring(s + 1).trim()); } catch (Throwable t) { return 0L; }
    }
    /** 文件必须直接位于 dir 目录下 */
    private static boolean inDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks, so only files directly inside dir pass.
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (Throwable t) { return false; }
    }
    private static void copyTo(File from, File to) throws Exception {
        InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to);
        try { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n); out.flush(); }
        finally { try { in.close(); } catch (Throwable ig) {} try { out.close(); } catch (Throwable ig) {} }
    }
    private static void post(Runnable onDone, Runnable first) {
        // Runs install and then onDone on the main thread, swallowing exceptions from each, so
        // onDone runs even if install failed.
        new Handler(Looper.getMainLooper()).post(() -> { try { first.run(); } catch (Throwable ig) {} try { onDone.run(); } catch (Throwable ig) {} });
    }
    /**
     * Uses binary megabytes: 5,242,880 bytes gives "5.0 MB".
     */
    private static String mb(long b) { return String.format(Locale.CHINA, "%.1f MB", b / 1024.0 / 1024.0); }

    private static void install(Context ctx, File apk) {
        // The authority must match a FileProvider declared by the app whose paths cover the update
        // directory.
        Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(u, "application/vnd.android.package-archive");
        // NEW_TASK allows starting the installer from a non-Activity context; the read grant lets
        // it open the content URI.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(it);
    }
}
