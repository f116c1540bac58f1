/*
 * Exercises the personal cloud space end to end: each test starts on a fresh device, seeds records
 * into Db, and works the sync and 我的 dialogs through Ui. Some tests play two devices in turn;
 * Ui.newDevice switches device, and leave/backTo save and restore the first device's database file
 * and preferences so it can sync again later. Results are checked both in the on-screen list and
 * on the server's copy, which the tests fetch directly by posting form requests that carry the
 * space secret. The merge-rules test calls Db's JSON export and merge with no UI at all.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Personal cloud space: open, copy, sync (button and pull-down), join on a second device, note, cleanup, self-check, clear. */
@RunWith(RobolectricTestRunner.class)
public class SpaceSyncTest {
    /**
     * Every test starts on a fresh device, and tests that need a second one call Ui.newDevice
     * again part-way through.
     */
    @Before public void fresh() { Ui.newDevice(); }

    @Test public void openSpaceCopyCodeSyncNowAndPullDown() throws Exception {
        add("午饭", 2500);
        MainActivity a = Ui.start();
        String code = openSpace(a);
        // The code shown in 开通成功 is the one Store keeps for this device.
        assertEquals(code, Store.getCode(a));
        Ui.tap("复制空间码");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // 复制空间码 places exactly that code on the clipboard as the first clip item.
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Once a space exists, the sync button reads 云同步.
        assertEquals("云同步", ((android.widget.TextView) a.findViewById(R.id.btnSync)).getText().toString());
        syncNow(a);
        // The cloud holds the one live record with its note.
        assertEquals("[午饭]", notes(cloud(a), 0));
        // 下拉：在列表顶上按下、往下拖过门槛、松开
        add("晚饭", 3000);
        // The pull-down is tested by feeding touch events to the PullRefresh view itself.
        PullRefresh p = a.findViewById(R.id.pull);
        // The touch events below only work once the view has been laid out.
        assertTrue("pull view not laid out", p.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f;
        // Each pair is a MotionEvent action and a y position in pixels. The drag runs from y 10 to
        // 260, 250 px downward, and every event is sent with the same down time and event time.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 260}, {MotionEvent.ACTION_UP, 260}};
        for (int[] m : moves) p.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], x, m[1], 0));
        // The sync runs off the test thread, so the test polls until the 已同步 toast appears.
        Ui.waitFor(() -> "已同步".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The row added after the first sync is now in the cloud as well.
        assertEquals("[午饭, 晚饭]", notes(cloud(a), 0));
    }

    @Test public void secondDeviceJoinsWithCodeAndPullsWrongCodeFails() throws Exception {
        add("房租", 150000);
        add("打车", 1800);
        MainActivity a = Ui.start();
        String code = openSpace(a);
        syncNow(a);
        deleteRow(a, "打车");
        // After this sync the cloud holds 打车 as a deleted row.
        syncNow(a);

        Ui.newDevice();
        MainActivity b = Ui.start();
        // This well-formed code belongs to no space, so the server rejects it and the device keeps
        // no space.
        join(b, "ZZZZ0000");
        String err = Ui.text(Ui.dialogWith("接入失败"));
        assertTrue(err, err.contains("空间码不存在"));
        assertFalse(Store.hasSpace(b));
        // Joining with the real code succeeds on this second device.
        join(b, code);
        Ui.dialogWith("已接入空间 " + code);
        Ui.press(AlertDialog.BUTTON_POSITIVE);  // 拉取云端账目
        String done = Ui.text(Ui.dialogWith("拉取完成"));
        // Only the live record arrives on the second device; the deleted 打车 is not counted or
        // shown.
        assertTrue(done, done.contains("本机个人账本 1 笔"));
        assertEquals("[房租]", shown(b));
    }

    @Test public void syncBothWaysMergesAndDeletionReachesOtherDevice() throws Exception {
        add("早饭", 800);
        add("电费", 12000);
        MainActivity a = Ui.start();
        String code = openSpace(a);
        syncNow(a);
        // 水果 exists only in device one's database, because it was added after that device's last
        // sync.
        add("水果", 2000);  // 第一台还没传上去的
        // leave() keeps device one so that backTo can resume it later.
        Object[] first = leave();

        Ui.newDevice();
        add("加油", 30000);  // 第二台自己的账
        MainActivity b = Ui.start();
        join(b, code);
        Ui.dialogWith("已接入空间 " + code);
        // The negative button skips the pull, so the next sync has to merge device two's own row
        // with the cloud's rows.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);  // 先不拉取，直接合并同步
        syncNow(b);
        // After the merge, device two shows its own 加油 row together with device one's two uploaded
        // rows.
        assertEquals("[加油, 早饭, 电费]", shown(b));
        deleteRow(b, "早饭");
        openRow(b, "电费");
        ((android.widget.EditText) Ui.dialog().findViewById(R.id.etAmount)).setText("150");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        syncNow(b);

        // Device one comes back with its pending 水果 row, which has not been uploaded yet.
        a = backTo(first);
        String msg = syncNow(a);
        // Three live rows remain: 水果 is uploaded, 加油 arrives, and 早饭 drops out because device two
        // deleted it.
        assertTrue(msg, msg.contains("个人账本共 3 笔"));
        assertEquals("[加油, 水果, 电费]", shown(a));
        assertEquals(15000, openRow(a, "电费").amount);  // 另一台改的金额也到了
        assertEquals("[加油, 水果, 电费]", notes(cloud(a), 0));
        // The deletion is kept in the cloud as a row flagged deleted.
        assertEquals("[早饭]", notes(cloud(a), 1));
    }

    @Test public void spaceNoteSavedRefusedOverTwelveAndShownInLabel() throws Exception {
        MainActivity a = Ui.start();
        String code = openSpace(a);
        // Thirteen characters are refused with a toast, and nothing is sent, so the server-side
        // name stays empty.
        note(a, "一二三四五六七八九十一二三");
        assertEquals("最多 12 个字", ShadowToast.getTextOfLatestToast());
        assertEquals("", api("action=sinfo&space=" + Store.getSecret(a)).getString("name"));
        // Exactly twelve characters are accepted and saved as the space's name.
        note(a, "一二三四五六七八九十一二");
        Ui.waitFor(() -> "已保存备注：一二三四五六七八九十一二".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("一二三四五六七八九十一二", api("action=sinfo&space=" + Store.getSecret(a)).getString("name"));
        tap(a, R.id.btnSync);
        // The sync dialog label shows the space code followed by its note in full-width brackets.
        assertTrue(Ui.text(Ui.dialog()).contains("当前空间：" + code + "（一二三四五六七八九十一二）"));
    }

    @Test public void cleanCloudDeletedReportsCount() throws Exception {
        add("咖啡", 3000);
        add("奶茶", 1500);
        add("面包", 1200);
        MainActivity a = Ui.start();
        openSpace(a);
        deleteRow(a, "奶茶");
        deleteRow(a, "面包");
        syncNow(a);
        // Both rows deleted on the device reach the cloud as deleted rows.
        assertEquals("[奶茶, 面包]", notes(cloud(a), 1));
        Ui.mine(a, "清理云端已删");
        Ui.press(AlertDialog.BUTTON_POSITIVE);  // 确认清理
        String msg = Ui.text(Ui.dialogWith("清理完成"));
        assertTrue(msg, msg.contains("云端已清理 2 笔已删除记录"));
        // After cleaning, only the live 咖啡 row is left in the cloud.
        assertEquals(1, cloud(a).length());
    }

    @Test public void selfCheckShowsServerVersionAndTables() throws Exception {
        MainActivity a = Ui.start();
        Ui.mine(a, "同步自检");
        String msg = Ui.text(Ui.dialogWith("服务器正常"));
        // The ping is fetched separately so the dialog can be compared with what the server
        // reports.
        JSONObject ping = get("https://sync.ledger.example/jyb/api.php?action=ping");
        assertTrue(msg, msg.contains("同步自检 · 服务器正常") && msg.contains("版本：v" + ping.getString("version")));
        JSONArray tabs = ping.getJSONArray("tables");
        // A table name may carry a suffix starting with a full-width bracket; it is stripped from
        // （ onward before matching.
        for (int i = 0; i < tabs.length(); i++) assertTrue(msg, msg.contains("· " + tabs.getString(i).replaceAll("（.*", "")));
    }

    @Test public void clearAllLocalAndCloudEmptiesBothBooksAndCloud() throws Exception {
        add("超市", 8800);
        MainActivity a = Ui.start();
        String code = openSpace(a);
        syncNow(a);
        // Creating a family here makes this device its admin.
        familyHere(null);  // 管理员，家庭账本里有账
        clearAll(a);
        String msg = Ui.text(Ui.dialogWith("清空完成"));
        assertTrue(msg, msg.contains("个人账本已清空（本机 + 云端）") && msg.contains("家庭账本已清空"));
        assertEquals(0, Db.get(a).count(0) + Db.get(a).count(1));
        // The cloud copy of the personal space is empty too.
        assertEquals(0, cloud(a).length());

        Ui.newDevice();
        MainActivity b = Ui.start();
        join(b, code);
        Ui.dialogWith("已接入空间");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.dialogWith("拉取完成");
        // A device that joins later pulls nothing back from the emptied space.
        assertEquals(0, Db.get(b).count(0));
    }

    // ---- rules the jobs rest on ----

    @Test public void personalJsonRoundTripAndMergeRules() throws Exception {
        Db db = Db.get(app());
        // A cycle row whose pending status must survive the JSON round trip.
        long keep = db.addCycle(1, 500000, 2, "月薪", 1700000000000L, "工资", "每月", 0, "", "");
        long gone = db.add(0, 990, 12, "宠物粮", 1700000001000L, 0);
        // out is taken before the soft delete and del after it, so the two exports differ only in
        // gone's deleted state.
        JSONArray out = db.personalToJson();
        db.softDelete(gone);
        JSONArray del = db.personalToJson();
        // A fresh device gives an empty database to merge into.
        Ui.newDevice();
        db = Db.get(app());
        // The merge returns how many rows it changed: both rows are new here, so it returns 2.
        assertEquals(2, db.mergePersonal(out, null));
        // The export after the merge equals the one received, so every exported field survives the
        // trip.
        assertEquals(out.toString(), db.personalToJson().toString());  // 另一台收到的与发出的一样
        assertEquals(Db.ST_PENDING, db.byId(keep).status);
        // Merging the same rows again changes nothing and returns 0.
        assertEquals(0, db.mergePersonal(out, null));  // 再合并一次什么都不变
        // 云端那行更新（upd 更大）→ 本机取云端的内容
        JSONObject newer = new JSONObject(out.getJSONObject(0).toString()).put("amount", 550000).put("note", "涨薪").put("upd", db.byId(keep).upd + 1);
        assertEquals(1, db.mergePersonal(new JSONArray().put(newer), null));
        assertEquals(550000, db.byId(keep).amount);
        assertEquals("涨薪", db.byId(keep).note);
        // 分类名：「其它」用云端的 cat_name，自定义 id 用分类表；没有 id 的行跳过
        JSONArray extra = new JSONArray().put(new JSONObject().put("id", 0).put("type", 0).put("cat", 3).put("amount", 1))
                .put(new JSONObject().put("id", 41).put("type", 0).put("cat", 13).put("cat_name", "宠物").put("amount", 100))
                .put(new JSONObject().put("id", 42).put("type", 0).put("cat", 905).put("amount", 700));
        // The id-0 row is skipped, so only rows 41 and 42 are added; 905's name comes from the map
        // that catNameMap builds.
        assertEquals(2, db.mergePersonal(extra, Db.catNameMap(new JSONArray().put(new JSONObject().put("id", 905).put("name", "猫咪")))));
        assertEquals("宠物", db.byId(41).catName);
        assertEquals("猫咪", db.byId(42).catName);
        // 云端删了 → 本机跟着删；云端没删的副本（哪怕更新）不会把本机已删的救活
        assertEquals(1, db.mergePersonal(del, null));
        assertEquals(1, db.byId(gone).deleted);
        // Even an upd a minute in the future cannot revive a deleted row through a copy that is
        // not deleted.
        out.getJSONObject(1).put("upd", System.currentTimeMillis() + 60000);
        db.mergePersonal(out, null);
        assertEquals(1, db.byId(gone).deleted);
        // The live rows are keep, 41 and 42.
        assertEquals(3, db.count(0));
    }

    @Test public void joinCodeIsNormalizedAndShortCodeRefused() throws Exception {
        MainActivity a = Ui.start();
        String code = openSpace(a);
        Ui.newDevice();
        MainActivity b = Ui.start();
        // A five-character code is refused before any join, because codes are 8 characters long.
        join(b, "abc12");
        String err = Ui.text(Ui.dialogWith("接入失败"));
        assertTrue(err, err.contains("空间码是 8 位"));
        // Surrounding spaces, lower case and a hyphen in the middle are all accepted and
        // normalised to the stored code.
        join(b, " " + code.substring(0, 4).toLowerCase() + "-" + code.substring(4) + " ");
        Ui.dialogWith("已接入空间 " + code);
        assertEquals(code, Store.getCode(b));
    }

    @Test public void memberClearAllEmptiesFamilyBookHere() throws Exception {
        add("话费", 5000);
        MainActivity a = Ui.start();
        openSpace(a);
        // Device one creates the family and hands back the invite code for device two.
        String fam = familyHere(null);
        Ui.newDevice();
        add("菜钱", 4000);
        MainActivity b = Ui.start();
        openSpace(b);
        // Device two joins with the invite code as an ordinary member.
        familyHere(fam);  // 普通成员，本机家庭账本里有账
        clearAll(b);
        Ui.dialogWith("清空完成");
        // After clearing, both the personal and family books on device two are empty.
        assertEquals(0, Db.get(b).count(0) + Db.get(b).count(1));
    }

    // ---- helpers ----

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Adds an expense (type 0, cat 2) to the personal book, with the amount in fen and a time one
     * second in the past.
     */
    private static void add(String note, long fen) { Db.get(app()).add(0, fen, 2, note, System.currentTimeMillis() - 1000, 0); }

    private static void tap(MainActivity a, int id) { a.findViewById(id).performClick(); Ui.idle(); }

    /** 开通云同步 → 开通新空间; returns the 空间码 that 开通成功 shows. */
    private static String openSpace(MainActivity a) {
        tap(a, R.id.btnSync);
        Ui.tap("开通新空间");
        String msg = Ui.text(Ui.dialogWith("开通成功"));
        // The code is 8 digits or capital letters, followed by a line break in the 开通成功 message.
        Matcher m = Pattern.compile("空间码 ([0-9A-Z]{8})\n").matcher(msg);
        assertTrue(msg, m.find());
        return m.group(1);
    }

    private static String syncNow(MainActivity a) {
        tap(a, R.id.btnSync);
        Ui.tap("立即同步");
        return Ui.text(Ui.dialogWith("同步完成"));
    }

    private static void join(MainActivity a, String code) {
        tap(a, R.id.btnSync);
        // The dialog entry reads 换空间码 once a space exists and 输入空间码 before that.
        Ui.tap(Store.hasSpace(a) ? "换空间码" : "输入空间码");
        Ui.type(code);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void note(MainActivity a, String name) {
        tap(a, R.id.btnSync);
        Ui.tap("设置空间备注");
        Ui.type(name);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** 我的 → 清空数据 → 输入「清空」→ 本机 + 云端一起清 */
    private static void clearAll(MainActivity a) {
        Ui.mine(a, "清空数据");
        Ui.type("清空");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.dialogWith("选择清空方式");
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
    }

    /** Taps the list row with this note, which opens its edit dialog; returns the row's record. */
    private static Db.Rec openRow(MainActivity a, String note) {
        ListView lv = a.findViewById(R.id.list);
        int i = 0;
        while (!note.equals(((Db.Rec) lv.getAdapter().getItem(i)).note)) i++;
        // The click passes a null view, with position and id both i.
        lv.performItemClick(null, i, i);
        Ui.idle();
        // The record is read from the adapter after the click, so it shows any reload the dialog
        // caused.
        return (Db.Rec) lv.getAdapter().getItem(i);
    }

    /** Taps the list row with this note, 删除, then confirms. */
    private static void deleteRow(MainActivity a, String note) {
        openRow(a, note);
        // In the edit dialog, the neutral button is 删除, which asks for confirmation next.
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        Ui.dialogWith("删除这笔");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Notes of the rows the main list shows, sorted. */
    private static String shown(MainActivity a) {
        ListView lv = a.findViewById(R.id.list);
        TreeSet<String> s = new TreeSet<>();
        // A TreeSet sorts the notes and folds equal notes into one.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) s.add(((Db.Rec) lv.getAdapter().getItem(i)).note);
        return s.toString();
    }

    private static String notes(JSONArray recs, int deleted) throws Exception {
        TreeSet<String> s = new TreeSet<>();
        // optInt returns 0 when deleted is missing, so such rows count as live.
        for (int i = 0; i < recs.length(); i++) if (recs.getJSONObject(i).optInt("deleted") == deleted) s.add(recs.getJSONObject(i).getString("note"));
        return s.toString();
    }

    /** This device's space as the stand-in holds it. */
    private static JSONArray cloud(Context c) throws Exception { return api("action=pull&space=" + Store.getSecret(c)).getJSONArray("records"); }

    private static JSONObject api(String form) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL("https://sync.ledger.example/jyb/api.php").openConnection();
        // setDoOutput turns the request into a POST whose body is the raw form string, encoded as
        // UTF-8.
        h.setDoOutput(true);
        h.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONObject get(String url) throws Exception {
        return new JSONObject(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Creates (code null) or joins a family through Cloud, then puts one family row here; returns the invite code. */
    private static String familyHere(String code) {
        Cloud.Fam[] f = {null};
        // Either callback stores its result in f[0], and waitFor polls until the result arrives.
        if (code == null) Cloud.familyCreate(app(), "清空测试", r -> f[0] = r); else Cloud.familyJoin(app(), code, r -> f[0] = r);
        Ui.waitFor(() -> f[0] != null);
        assertTrue(f[0].msg, f[0].ok);
        // Adds one family-book row under this device's uid, so the device has family records to
        // clear.
        Db.get(app()).addFamily(0, 6600, 2, "家用", System.currentTimeMillis() - 1000, Store.myUid(app()), "我");
        return f[0].code;
    }

    /** Keeps this device's database and settings, so the test can come back to it after playing another device. */
    private static Object[] leave() throws Exception {
        // The database is closed first, so the file on disk holds all committed data before it is
        // copied.
        Db.get(app()).close();
        // The preferences are copied into a new map, so the next device's settings cannot change
        // the saved ones.
        return new Object[]{Files.readAllBytes(app().getDatabasePath("jyb3.db").toPath()), new HashMap<>(app().getSharedPreferences("jyb_v3", 0).getAll())};
    }

    @SuppressWarnings("unchecked")
    private static MainActivity backTo(Object[] dev) throws Exception {
        Ui.newDevice();
        File f = app().getDatabasePath("jyb3.db");
        // A new device may have no databases directory yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (byte[]) dev[0]);
        SharedPreferences.Editor e = app().getSharedPreferences("jyb_v3", 0).edit();
        for (Map.Entry<String, ?> kv : ((Map<String, ?>) dev[1]).entrySet()) {
            // Integer values are written back as ints, and every other value is stored as its
            // string form.
            if (kv.getValue() instanceof Integer) e.putInt(kv.getKey(), (Integer) kv.getValue()); else e.putString(kv.getKey(), String.valueOf(kv.getValue()));
        }
        // commit() writes synchronously, so the restored settings are in place before the activity
        // starts.
        e.commit();
        return Ui.start();
    }
}
