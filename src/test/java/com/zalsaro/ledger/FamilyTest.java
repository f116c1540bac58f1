/*
 * Tests the family book across two phones that talk to one sync server inside a single Robolectric
 * process. park() closes the database and copies its file and preferences. restore() wipes the
 * device and writes that copy back, so a test can switch between phones. UI steps go through
 * after(), which runs an action, waits for a new non-empty dialog and returns its text. The later
 * tests call Db directly to pin down the merge, dedupe and mirror rules that the UI flows depend
 * on. In these tests, count(1) counts family-book records and count(0) personal ones.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 家庭账本：两台设备（同一个替身服务器）创建、加入、同步、成员管理、整理、退出与解散。 */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    /**
     * Button ids passed to Ui.press for the currently shown dialog.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE, NEUTRAL = AlertDialog.BUTTON_NEUTRAL;

    @Before public void fresh() { Ui.newDevice(); }

    @Test public void twoDevicesShareTheFamilyBookWithWhoRecorded() throws Exception {
        MainActivity a = phone("老王", 2550, "老王买菜");
        String made = create(a, "老王家");
        assertTrue(made, made.startsWith("家庭账本已创建"));
        String code = code(made);
        // The creator gets role 0, which the last test of adminPromotesAndDemotesButKeepsOneAdmin
        // shows is the admin role that cannot be dropped. A joiner gets role 1.
        assertEquals(0, Store.famRole(a));
        mirrorAndSync(a);
        // Saves the first phone before Ui.newDevice wipes it.
        Phone pa = park();

        Ui.newDevice();
        MainActivity b = phone("小李", 1800, "小李打车");
        // A new device must get a different uid from the parked phone.
        assertNotEquals(pa.prefs.get("my_uid"), Store.myUid(b));
        String joined = join(b, code);
        assertTrue(joined, joined.startsWith("已加入「老王家」") && joined.contains(code));
        assertEquals(1, Store.famRole(b));
        mirrorAndSync(b);
        // On each phone, only the other person's row carries the "· name" suffix. The phone's own
        // rows show none.
        assertEquals(List.of("小李打车 / 工作支出", "老王买菜 / 工作支出 · 老王"), rows(b));

        a = restore(pa);
        String synced = sync(a);
        assertTrue(synced, synced.contains("云端 2 笔"));
        assertEquals(List.of("小李打车 / 工作支出 · 小李", "老王买菜 / 工作支出"), rows(a));
        ListView lv = a.findViewById(R.id.list);
        String detail = after(() -> { lv.performItemClick(null, 0, 0); Ui.idle(); });
        // 1800 fen is shown as "-¥ 18", along with the name of the person who recorded it.
        assertTrue(detail, detail.contains("-¥ 18\n") && detail.contains("来源：这条是「小李」记录的\n"));
        Ui.mine(a, "同步自检");
        String diag = Ui.text(Ui.dialogWith("服务器正常"));
        // The self-check lists each member's valid rows and total rows, and marks the phone's own
        // line with "← 我".
        assertTrue(diag, diag.contains("家庭 " + code) && diag.contains("老王：有效 1 笔 / 共 1 行  ← 我")
                && diag.contains("小李：有效 1 笔 / 共 1 行\n"));
    }

    @Test public void adminPromotesAndDemotesButKeepsOneAdmin() throws Exception {
        MainActivity a = phone("老王", 100, "");
        String code = code(create(a, "升降家"));
        Phone pa = park();
        Ui.newDevice();
        join(phone("小李", 100, ""), code);
        a = restore(pa);

        panel(a);
        String list = after(() -> Ui.tap("成员管理"));
        assertTrue(list, list.contains("👑 我（我）　管理员") && list.contains("👤 我　普通成员"));
        // Tapping matches the start of an item's text: first the plain member, then that member as
        // admin.
        Ui.tap("👤 我　");
        String done = after(() -> Ui.press(OK));
        assertTrue(done, done.contains("已设为管理员（1 人）"));
        panel(a);
        assertTrue(after(() -> Ui.tap("成员管理")).contains("👑 我　管理员"));
        Ui.tap("👑 我　");
        done = after(() -> Ui.press(OK));
        assertTrue(done, done.contains("已降为普通成员（1 人）"));
        panel(a);
        assertTrue(after(() -> Ui.tap("成员管理")).contains("👤 我　普通成员"));
        Ui.tap("👑 我（我）");
        done = after(() -> Ui.press(OK));
        // Demoting the last admin is refused, and the phone's role stays 0.
        assertTrue(done, done.startsWith("调整失败") && done.contains("最后一个管理员不能降为普通成员"));
        assertEquals(0, Store.famRole(a));
    }

    @Test public void tidyDuplicatesAndCleanTheCloud() throws Exception {
        MainActivity a = Ui.start();
        Store.setSpaceName(a, "老王");
        // Aligned to a whole minute, so both lunch records fall in the same minute.
        long t = System.currentTimeMillis() / 60000 * 60000;
        Db db = Db.get(a);
        db.add(0, 1250, 0, "午饭", t, 0);
        // Same note and amount one second apart: an exact duplicate. The two taxi records below
        // share an amount but differ in note, so they are only suspects.
        db.add(0, 1250, 0, "午饭", t + 1000, 0);
        db.add(0, 3000, 3, "打车", t - 120000, 0);
        db.add(0, 3000, 3, "出租", t - 110000, 0);
        create(a, "整理家");
        // 云端还有一条旧版客户端留下的记录（"p"+数字编号）
        JSONObject old = new JSONObject().put("uid", "p12345").put("type", 0).put("amount", 990).put("cat", "餐饮")
                .put("note", "旧版").put("time", t).put("deleted", 0).put("creator", "old").put("upd", 1);
        // Puts a record with an old-style "p"+digits uid straight into the family cloud, as an
        // older client would have left it.
        assertTrue(api("action=freplace&fspace=" + Store.famSecret(a) + "&uid=" + Store.myUid(a)
                + "&data=" + URLEncoder.encode(new JSONObject().put("records", new JSONArray().put(old)).toString(), "UTF-8")).contains("\"ok\":true"));
        panel(a);
        Ui.tap("同步我的账到家庭");
        Ui.press(OK);
        assertEquals(4, db.count(1));

        panel(a);
        Ui.tap("整理重复");
        String suspects = after(() -> Ui.press(OK));
        // Suspects list only the two taxi records. The exact lunch duplicates are not offered for
        // a choice.
        assertTrue(suspects, suspects.startsWith("疑似重复") && suspects.contains("出租") && suspects.contains("打车")
                && !suspects.contains("午饭"));
        ListView lv = Ui.dialog().getListView();
        lv.performItemClick(null, 0, 0);
        String gone = after(() -> Ui.press(OK));
        assertTrue(gone, gone.startsWith("已删除 1 笔") && gone.contains("删除确定重复 1 笔\n家庭账本现在 3 笔"));
        // After tidying, the family book keeps 2 records locally: the chosen suspect and one exact
        // duplicate are gone.
        assertEquals(2, db.count(1));

        String synced = sync(a);
        // The upload counts 4 records, 2 of them deleted. The old record's uid is also converted
        // during this sync.
        assertTrue(synced, synced.contains("上传 4 笔") && synced.contains("（另有 2 笔已删除）") && synced.contains("其中旧编号已转新：1 笔"));
        panel(a);
        Ui.tap("清理云端已删");
        String cleaned = after(() -> Ui.press(OK));
        assertTrue(cleaned, cleaned.contains("家庭云端已清理 2 笔已删除记录"));
        panel(a);
        Ui.tap("修复旧版记录");
        String fixed = after(() -> Ui.press(OK));
        assertTrue(fixed, fixed.startsWith("修复完成") && fixed.contains("已清理 1 笔旧版记录"));
        // Once cleaning and the old-record repair are done, the cloud holds exactly the 2 live
        // local records.
        assertEquals(2, new JSONObject(api("action=fpull&fspace=" + Store.famSecret(a) + "&uid=" + Store.myUid(a))).getJSONArray("records").length());
    }

    @Test public void memberLeavesAndAdminDismissesWithTheCode() throws Exception {
        MainActivity a = phone("老王", 500, "早饭");
        String code = code(create(a, "散伙家"));
        mirrorAndSync(a);
        Phone pa = park();

        Ui.newDevice();
        MainActivity b = phone("小李", 100, "");
        join(b, code);
        // After joining, the main screen shows a family sync button.
        assertTrue(after(() -> Ui.tap("家庭同步")).startsWith("家庭同步完成"));
        assertEquals(1, Db.get(b).count(1));
        panel(b);
        // An ordinary member's panel has no member management.
        assertFalse(Ui.text(Ui.dialog()).contains("成员管理"));
        Ui.tap("退出家庭");
        String left = after(() -> Ui.press(OK));
        assertTrue(left, left.startsWith("已退出家庭账本") && left.contains("已退出「散伙家」"));
        assertFalse(Store.inFamily(b));
        // Leaving removes every family record from the member's phone, and the sync button goes
        // back to its opening label.
        assertEquals(0, Db.get(b).count(1));
        assertEquals("开通云同步", ((TextView) b.findViewById(R.id.btnSync)).getText().toString());

        a = restore(pa);
        panel(a);
        assertTrue(Ui.text(Ui.dialog()).contains("成员（1）"));
        Ui.tap("退出 / 解散");
        Ui.press(NEUTRAL);
        Ui.type("ABCD2345");
        String refused = after(() -> Ui.press(OK));
        assertTrue(refused, refused.startsWith("解散失败") && refused.contains("家庭码不对"));
        assertTrue(Store.inFamily(a));
        panel(a);
        Ui.tap("退出 / 解散");
        Ui.press(NEUTRAL);
        // The lowercase code is accepted, so the code check ignores case.
        Ui.type(code.toLowerCase());
        String gone = after(() -> Ui.press(OK));
        assertTrue(gone, gone.startsWith("已解散家庭账本") && gone.contains("家庭「散伙家」已解散"));
        assertFalse(Store.inFamily(a));
        assertEquals(0, Db.get(a).count(1));

        Ui.newDevice();
        String again = join(Ui.start(), code);
        // Once dismissed, the code no longer lets anyone join.
        assertTrue(again, again.contains("邀请码不存在或家庭已解散"));
    }

    @Test public void atMostThreeFamiliesPerCreator() {
        MainActivity a = Ui.start();
        for (int i = 1; i <= 3; i++) {
            assertTrue(create(a, "家" + i).startsWith("家庭账本已创建"));
            panel(a);
            Ui.tap("退出 / 解散");
            Ui.press(OK);   // 管理员退出：只清本机，家庭还在
            assertFalse(Store.inFamily(a));
        }
        String fourth = create(a, "家4");
        // The limit counts families created, even after the creator has left each of them.
        assertTrue(fourth, fourth.contains("每人最多创建 3 个家庭"));
        assertFalse(Store.inFamily(a));
    }

    // ---- 这些功能所依赖的规则 ----

    @Test public void mergeKeepsTheNewerCopyAndStableUids() throws Exception {
        Db db = Db.get(RuntimeEnvironment.getApplication());
        long t = System.currentTimeMillis();
        // In these assertions, slot 0 counts applied rows, slot 1 rows without a uid, slot 2
        // replaced old-style ids, and slot 3 copies skipped because they are not newer.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0}, db.mergeFamilyEx(arr(fam("ua_1", 1250, "午饭", t, 100))));
        Db.Rec r = db.byUid("ua_1");
        assertEquals(1, r.book);
        // The incoming category is sent by name (EXP_CATS[3]) and mapped back to local index 3.
        assertEquals(3, r.cat);   // 按分类名对回本机下标
        assertEquals("老王", r.creatorName);
        // 旧的副本不覆盖，同样新的也不覆盖
        assertArrayEquals(new int[]{0, 0, 0, 2, 0}, db.mergeFamilyEx(arr(fam("ua_1", 999, "午饭", t, 50), fam("ua_1", 999, "午饭", t, 100))));
        assertEquals(1250, db.byUid("ua_1").amount);
        // 更新的删除盖过本机
        assertArrayEquals(new int[]{1, 0, 0, 0, 0}, db.mergeFamilyEx(arr(fam("ua_1", 1250, "午饭", t, 200).put("deleted", 1))));
        // A deleted record is not counted in the family book.
        assertEquals(0, db.count(1));
        // 没有 uid 的记录每次得到同一个合成 uid，不会越并越多；旧版 "p"+数字 编号被换掉
        assertArrayEquals(new int[]{1, 1, 0, 0, 0}, db.mergeFamilyEx(arr(fam("", 800, "早饭", t, 10))));
        assertArrayEquals(new int[]{0, 1, 0, 1, 0}, db.mergeFamilyEx(arr(fam("", 800, "早饭", t, 10))));
        assertArrayEquals(new int[]{1, 0, 1, 0, 0}, db.mergeFamilyEx(arr(fam("p777", 600, "旧", t, 10))));
        assertEquals(null, db.byUid("p777"));
        // The two left are the record given a synthesized uid and the one whose p777 id was
        // replaced.
        assertEquals(2, db.count(1));
    }

    @Test public void duplicatesOnlyWithinOnePersonAndMinute() {
        Db db = Db.get(RuntimeEnvironment.getApplication());
        // Minute-aligned. Offsets of 30 s and 10 s stay in minute t, while +60000 moves to the
        // next minute.
        long t = System.currentTimeMillis() / 60000 * 60000;
        long unnamed = db.addFamily(0, 1250, 0, "午饭", t, "ua", "");
        long named = db.addFamily(0, 1250, 0, "午饭 ", t + 30000, "ua", "老王");
        long other = db.addFamily(0, 1250, 0, "午饭", t, "ub", "小李");
        db.addFamily(0, 1250, 0, "午饭", t + 60000, "ua", "老王");
        long dinner = db.addFamily(0, 1250, 0, "晚饭", t + 10000, "ua", "老王");
        // The unnamed copy is removed in favour of the named one, despite the trailing space in
        // the named copy's note. Another person's identical record and the next-minute record
        // survive.
        assertArrayEquals(new int[]{4, 1}, db.dedupeFamilyStrict());
        List<Long> alive = new ArrayList<>();
        for (Db.Rec r : db.list(1, 0, Long.MAX_VALUE)) alive.add(r.id);
        assertFalse(alive.contains(unnamed));   // 留下带记录人名字的那条
        assertTrue(alive.contains(named) && alive.contains(other));
        List<List<Db.Rec>> sus = db.findFamilySuspects();
        assertEquals(1, sus.size());
        // The only suspect pair is the same person, same minute and amount, with different notes
        // (dinner vs lunch).
        assertEquals(List.of(dinner, named), List.of(sus.get(0).get(0).id, sus.get(0).get(1).id));
    }

    @Test public void mirrorFollowsThePersonalBookAndUploadsOnlyMine() throws Exception {
        Db db = Db.get(RuntimeEnvironment.getApplication());
        long t = System.currentTimeMillis();
        String me = "ua1234567890abcd";
        long p1 = db.add(0, 1000, 0, "一", t, 0), p2 = db.add(0, 2000, 0, "二", t, 0);
        db.addFamily(0, 500, 0, "别人的", t, "ub", "小李");
        db.addFamily(0, 300, 0, "没署名", t, "", "");
        // Each call returns added, updated and a third count. A repeat call with no changes adds
        // nothing, and an edit is reported as one update.
        assertArrayEquals(new int[]{2, 0, 0}, db.syncPersonalToFamily(me, "老王"));
        assertArrayEquals(new int[]{0, 0, 0}, db.syncPersonalToFamily(me, "老王"));
        db.update(p1, 0, 1500, 0, "一", t);
        assertArrayEquals(new int[]{0, 1, 0}, db.syncPersonalToFamily(me, "老王"));
        // Two mirrors plus the two family records added directly.
        assertEquals(4, db.count(1));
        db.softDelete(p2);
        // Removes the mirror of the soft-deleted personal record from the family book.
        assertEquals(1, db.cleanMyDeletedMirrors(me));
        assertEquals(3, db.count(1));
        JSONArray up = db.familyToJson(me, "老王");
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < up.length(); i++) {
            JSONObject o = up.getJSONObject(i);
            assertEquals(me, o.getString("creator"));
            sent.add(o.getString("note") + o.getLong("amount") + "/" + o.getInt("deleted"));
        }
        sent.sort(null);
        // Only rows that are this user's or unsigned are sent, all stamped with this user as
        // creator. The other person's row is left out. The mirror of p2 is still sent, flagged as
        // deleted.
        assertEquals(List.of("一1500/0", "二2000/1", "没署名300/0"), sent);
        // A mirror's uid is "p" + the first 10 characters of the user id + "_" + the personal row
        // id, here "pua12345678_" + p1.
        assertTrue(db.byUid("p" + me.substring(0, 10) + "_" + p1) != null);
    }

    private static JSONObject fam(String uid, long fen, String note, long t, long upd) throws Exception {
        // A family record JSON from creator "ua". The category is sent by name, and upd decides
        // which copy is newer.
        return new JSONObject().put("uid", uid).put("type", 0).put("amount", fen).put("cat", Db.EXP_CATS[3]).put("note", note)
                .put("time", t).put("deleted", 0).put("creator", "ua").put("creator_name", "老王").put("upd", upd);
    }

    private static JSONArray arr(JSONObject... o) { JSONArray a = new JSONArray(); for (JSONObject x : o) a.put(x); return a; }

    // ---- 设备与界面的小帮手 ----

    /** 一台新手机：打开应用，设好记录人名（空间备注），个人账本记一笔。 */
    private static MainActivity phone(String name, long fen, String note) {
        MainActivity a = Ui.start();
        Store.setSpaceName(a, name);
        Db.get(a).add(0, fen, 0, note, System.currentTimeMillis(), 0);
        return a;
    }

    private static String create(MainActivity a, String name) {
        Ui.mine(a, "家庭账本");
        Ui.press(OK);   // 创建家庭
        Ui.type(name);
        return after(() -> Ui.press(OK));
    }

    private static String join(MainActivity b, String code) {
        Ui.mine(b, "家庭账本");
        Ui.press(NEUTRAL);   // 输入邀请码
        Ui.type(code);
        return after(() -> Ui.press(OK));
    }

    private static void panel(MainActivity a) {
        Ui.mine(a, "家庭账本");
        Ui.dialogWith("本机设备标识");
    }

    /** 家庭 → 同步我的账到家庭，再点主屏的「家庭同步」。 */
    private static void mirrorAndSync(MainActivity a) {
        panel(a);
        Ui.tap("同步我的账到家庭");
        String r = after(() -> Ui.press(OK));
        // Expects exactly the one personal record that phone() made.
        assertTrue(r, r.contains("新增 1 笔"));
        assertTrue(sync(a).startsWith("家庭同步完成"));
    }

    private static String sync(MainActivity a) {
        // On a family phone the main sync button runs the family sync. The result is read from the
        // dialog it leaves.
        return after(() -> { a.findViewById(R.id.btnSync).performClick(); Ui.idle(); });
    }

    private static String code(String text) {
        // The invite code is the 8 word characters after "邀请码：".
        Matcher m = Pattern.compile("邀请码：(\\w{8})").matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /** 做一步，等到出现一个新的对话框，返回它的文字。 */
    private static String after(Runnable step) {
        AlertDialog before = Ui.dialog();
        step.run();
        // Compares the dialog object itself, so a step that reshows an identical dialog still
        // counts only once a new one appears.
        Ui.waitFor(() -> Ui.dialog() != before && !Ui.text(Ui.dialog()).isEmpty());
        return Ui.text(Ui.dialog());
    }

    /** 主屏列表每行的「备注 / 分类名（· 记录人）」。 */
    private static List<String> rows(MainActivity a) {
        ListView lv = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no view to recycle.
            View v = lv.getAdapter().getView(i, null, lv);
            out.add(((TextView) v.findViewById(R.id.tvNote)).getText() + " / " + ((TextView) v.findViewById(R.id.tvName)).getText());
        }
        return out;
    }

    /** 一台暂放一边的手机：数据库文件和设置。 */
    private static final class Phone { byte[] db; Map<String, Object> prefs; }

    private static Phone park() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Closes the database so its file is complete before it is copied.
        Db.get(c).close();
        Phone p = new Phone();
        p.db = Files.readAllBytes(c.getDatabasePath("jyb3.db").toPath());
        // A copy of every preference entry, so the map is not tied to the live preferences.
        p.prefs = new HashMap<>(c.getSharedPreferences("jyb_v3", Context.MODE_PRIVATE).getAll());
        return p;
    }

    private static MainActivity restore(Phone p) throws Exception {
        // Wipes the current device first, then writes the parked file and preferences back.
        Ui.newDevice();
        Context c = RuntimeEnvironment.getApplication();
        File f = c.getDatabasePath("jyb3.db");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), p.db);
        SharedPreferences.Editor e = c.getSharedPreferences("jyb_v3", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> x : p.prefs.entrySet()) {
            // Integers keep their type. Any other value is written back as its string form.
            if (x.getValue() instanceof Integer) e.putInt(x.getKey(), (Integer) x.getValue());
            else e.putString(x.getKey(), String.valueOf(x.getValue()));
        }
        // commit is synchronous, so the preferences are in place before the activity starts.
        e.commit();
        return Ui.start();
    }

    /** 直接对同步替身发一个请求（扮演旧版客户端、或看云端）。 */
    private static String api(String form) throws Exception {
        // Posts the raw form to the sync endpoint and returns the response body. Any value that
        // needs escaping must be encoded by the caller, as the data parameter is.
        HttpURLConnection h = (HttpURLConnection) new URL("https://sync.ledger.example/jyb/api.php").openConnection();
        h.setDoOutput(true);
        try (OutputStream o = h.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        return new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
