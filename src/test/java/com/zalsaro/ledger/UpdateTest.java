package com.zalsaro.ledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import androidx.core.content.FileProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** 我的 → 检查更新 against UpdateStub (stubs/update: version.json says 1.1, build 2; the manifest says build 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final Path LOG = Path.of("stubs/target/stubs.log");
    private static final String APK = "https://ledger-updates.example/jyb/app/jyb-1.1.apk";
    private byte[] served;
    private File dir;

    @Before public void fresh() throws Exception {
        Ui.newDevice();
        // FileProvider keeps its roots in a static map, which would still name the previous test's files dirs
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        served = Files.readAllBytes(Path.of("stubs/update/jyb-1.1.apk"));
        Context c = RuntimeEnvironment.getApplication();
        dir = new File(c.getExternalFilesDir(null), "update");
        ShadowStatFs.registerStats(c.getExternalFilesDir(null), 100000, 100000, 100000);   // a phone with ~400 MB free
    }

    @Test public void checkOffersNewVersionAndDownloadOpensInstaller() throws Exception {
        MainActivity a = Ui.start();
        Ui.mine(a, "检查更新");
        assertTrue(Ui.text(Ui.dialogWith("有新版本 v1.1")).contains("安装包 0.2 MB"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);                       // 下载安装
        AlertDialog dl = Ui.dialog();
        String shown = Ui.text(dl.getWindow().getDecorView());     // the download may be over and the dialog gone by now
        assertTrue(shown, shown.contains("正在下载 v1.1"));
        ProgressBar bar = find(dl.getWindow().getDecorView(), ProgressBar.class);
        TextView txt = (TextView) ((android.view.ViewGroup) bar.getParent()).getChildAt(0);
        Intent it = installer(a);
        assertEquals(100, bar.getProgress());
        assertEquals("100%  ·  0.2 MB / 0.2 MB", txt.getText().toString());
        assertEquals("下载完成，正在打开安装器…", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("com.zalsaro.ledger.fileprovider", it.getData().getAuthority());
        try (InputStream in = a.getContentResolver().openInputStream(it.getData())) { assertArrayEquals(served, in.readAllBytes()); }
    }

    @Test public void cancelledDownloadResumesWithRange() throws Exception {
        long logFrom = Files.size(LOG);
        MainActivity a = Ui.start();
        Ui.mine(a, "检查更新");
        Ui.dialogWith("有新版本 v1.1");
        File part = new File(dir, "jyb-1.1.apk.part");
        // Holding the main queue's lock stops the download thread at its first progress post, so 取消下载 lands part-way.
        synchronized (Looper.getMainLooper().getQueue()) {
            Ui.press(AlertDialog.BUTTON_POSITIVE);                   // 下载安装
            for (int i = 0; i < 200 && part.length() == 0; i++) Thread.sleep(50);
            Ui.press(AlertDialog.BUTTON_NEGATIVE);                   // 取消下载
        }
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已暂停"));
        long cut = part.length();
        assertTrue("cut at " + cut, cut > 0 && cut < served.length);

        Ui.mine(a, "检查更新");
        Ui.dialogWith("有新版本 v1.1");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        installer(a);
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "jyb-1.1.apk").toPath()));
        assertTrue(log(logFrom), log(logFrom).matches("(?s).*GET jyb-1\\.1\\.apk range=bytes=" + cut + "- if-range=\"\\w+\" -> 206.*"));
    }

    @Test public void sameBuildIsLatest() {
        MainActivity a = Ui.start();
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode = 2;
        Ui.mine(a, "检查更新");
        String s = Ui.text(Ui.dialogWith("已是最新版本"));
        assertTrue(s, s.contains("本机：v1.0（build 2）") && s.contains("服务器：v1.1（build 2）"));
    }

    /** Update.download's states: a whole .part (416), a .part of a changed file (If-Range → 200), a kept APK, a full disk. */
    @Test public void downloadResumeRules() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        long logFrom = Files.size(LOG);
        dir.mkdirs();
        File part = new File(dir, "jyb-1.1.apk.part"), apk = new File(dir, "jyb-1.1.apk");
        // the whole file already in .part: the server answers 416 and the .part becomes the APK
        Files.write(part.toPath(), served);
        assertEquals("done", download(c, APK, served.length));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertTrue(log(logFrom), log(logFrom).contains("range=bytes=" + served.length + "- if-range=null -> 416"));
        // half of an older file with its old ETag: If-Range fails, the whole file comes with 200 and replaces the .part
        apk.delete();
        Files.write(part.toPath(), new byte[served.length / 2]);
        c.getSharedPreferences("upd_resume", Context.MODE_PRIVATE).edit().putString("etag", "\"0ld\"").commit();
        assertEquals("done", download(c, APK, served.length));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertTrue(log(logFrom), log(logFrom).contains("range=bytes=" + served.length / 2 + "- if-range=\"0ld\" -> 200"));
        assertTrue(!part.exists() && c.getSharedPreferences("upd_resume", Context.MODE_PRIVATE).getString("etag", "").isEmpty());
        // a finished APK still there is installed again without a request (the address would give 404)
        byte[] kept = new byte[served.length];
        Files.write(apk.toPath(), kept);
        assertEquals("done", download(c, "https://ledger-updates.example/jyb/app/gone.apk", served.length));
        assertArrayEquals(kept, Files.readAllBytes(apk.toPath()));
        // not enough room: refused before any request
        apk.delete();
        ShadowStatFs.registerStats(c.getExternalFilesDir(null), 100, 0, 10);
        assertTrue(download(c, APK, served.length).startsWith("存储空间不足：还需约 0.2 MB"));
    }

    private static String download(Context c, String url, long size) {
        String[] out = new String[1];
        Update.download(c, url, "1.1", size, (pct, done, total) -> true, () -> out[0] = "done", e -> out[0] = e);
        Ui.waitFor(() -> out[0] != null);
        return out[0];
    }

    private static Intent installer(MainActivity a) {
        Ui.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The stand-in's log lines written since {@code from}, after a moment for its last line. */
    private static String log(long from) throws Exception {
        Thread.sleep(300);
        byte[] b = Files.readAllBytes(LOG);
        return new String(Arrays.copyOfRange(b, (int) from, b.length), "UTF-8");
    }

    private static <T> T find(android.view.View v, Class<T> k) {
        if (k.isInstance(v)) return k.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), k);
                if (t != null) return t;
            }
        }
        return null;
    }
}
