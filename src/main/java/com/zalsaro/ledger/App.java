/*
 * At app start, installs a default uncaught-exception handler that appends a crash report to a
 * UTF-8 text file in internal storage, then hands the crash to the handler that was there before.
 * Each report holds version and install/update times, device model and Android level, the value
 * from Store.myUid, the thread name and the stack trace. readLog and clearLog let other code show
 * or remove that file. Before each append, a file over MAX is cut to its last 100 KB.
 */
package com.zalsaro.ledger;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application：装一个全局异常处理器，把没被捕获的崩溃写进内部存储的文本文件。
 * 日志只写在本地。
 *
 * 文件超过 MAX 时才裁掉最老的部分，只保留最近的 100KB。
 */
public class App extends Application {

    private static final String FILE = "crash.log";
    /**
     * Byte size (204800) above which the file is trimmed before the next report is written.
     */
    private static final int MAX = 200 * 1024;

    @Override public void onCreate() {
        super.onCreate();
        // The old handler is captured before being replaced, so normal crash handling still runs
        // after logging.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Failures while logging are swallowed so they cannot mask the original crash.
            try { append(this, t, e); } catch (Throwable ignore) {}
            if (prev != null) prev.uncaughtException(t, e);   // 交回原来的处理器
        });
    }

    /** 崩溃日志文件，放内部存储，卸载即清。 */
    public static File logFile(Context c) {
        return new File(c.getFilesDir(), FILE);
    }

    /** 读全文，没有就返回空串。 */
    public static String readLog(Context c) {
        File f = logFile(c);
        if (!f.exists()) return "";
        try {
            // Loops because read may return fewer bytes than requested, and stops early at end of
            // stream.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            FileInputStream in = new FileInputStream(f);
            int off = 0;
            try {
                while (off < len) {
                    int n = in.read(buf, off, len - off);
                    if (n < 0) break;
                    off += n;
                }
            } finally { in.close(); }
            return new String(buf, "UTF-8");
        } catch (Throwable e) {
            // Errors come back as text rather than an exception, so callers can display the result
            // either way.
            return "(读取失败：" + e + ")";
        }
    }

    /** 删除日志文件。 */
    public static void clearLog(Context c) {
        try { File f = logFile(c); if (f.exists()) f.delete(); } catch (Throwable ignore) {}
    }

    private static void append(Context c, Thread t, Throwable e) {
        File f = logFile(c);
        // The trim runs before writing, so right after a write the file can exceed MAX by one
        // report until the next crash.
        if (f.exists() && f.length() > MAX) trim(f);   // 超 MAX 才裁

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        StringBuilder sb = new StringBuilder();
        sb.append("================ 崩溃记录 ================\n")
          .append("应用：").append("盯叮当记一笔").append("\n")
          .append("版本：").append(nameOf(c)).append("   build：").append(buildOf(c)).append("\n")
          .append("安装时间：").append(when(c, true)).append("\n")
          .append("更新时间：").append(when(c, false)).append("\n")
          .append("崩溃时间：").append(df.format(new Date())).append("\n")
          .append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
          .append("  Android ").append(Build.VERSION.RELEASE)
          .append("  API ").append(Build.VERSION.SDK_INT).append("\n")
          .append("设备标识：").append(Store.myUid(c)).append("\n")
          .append("线程：").append(t == null ? "-" : t.getName()).append("\n")
          .append("------------------------------------------\n");
        try {
            // Opens in append mode, so earlier reports stay in front of the new one.
            FileOutputStream os = new FileOutputStream(f, true);   // append
            OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
            w.write(sb.toString());
            w.write(sw.toString());
            w.write("\n");
            w.flush();
            w.close();
        } catch (Throwable ignore) {}
    }

    /** 超过 200KB 后，裁掉最老的部分，只留最近 100KB。 */
    private static void trim(File f) {
        try {
            long len = f.length();
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            byte[] keep;
            try {
                // trim runs only when the length exceeds MAX, so this offset is positive; e.g. a
                // 250 KB file seeks to 150 KB and keeps the last 100 KB.
                raf.seek(len - 100 * 1024);
                keep = new byte[100 * 1024];
                int n = raf.read(keep);
                // Shrinks the buffer to the bytes actually read, so no trailing zeros are written
                // back.
                if (n > 0 && n < keep.length) {
                    byte[] t = new byte[n]; System.arraycopy(keep, 0, t, 0, n); keep = t;
                }
            } finally { raf.close(); }
            // Opens without append, replacing the file with only the kept tail.
            FileOutputStream os = new FileOutputStream(f, false);
            try { os.write(keep); } finally { os.close(); }
        } catch (Throwable ignore) {}
    }

    // ---------- 版本信息 ----------
    private static PackageInfo pi(Context c) {
        // Any lookup failure returns null, which the helpers below print as "?".
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0); } catch (Throwable e) { return null; }
    }
    private static String buildOf(Context c) {
        PackageInfo p = pi(c); if (p == null) return "?";
        return String.valueOf(p.versionCode);
    }
    private static String nameOf(Context c) {
        PackageInfo p = pi(c); if (p == null) return "?";
        return p.versionName != null ? p.versionName : "?";
    }
    /** 安装时间（install 为 true）或最近一次更新时间。 */
    private static String when(Context c, boolean install) {
        PackageInfo p = pi(c); if (p == null) return "?";
        long t = install ? p.firstInstallTime : p.lastUpdateTime;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(t));
    }
}
