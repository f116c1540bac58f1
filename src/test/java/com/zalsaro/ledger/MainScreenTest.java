/*
 * Robolectric tests that drive the main screen as a user would. Each test starts on a fresh
 * device, puts records straight into Db where it needs them, starts MainActivity and then taps
 * views and dialog texts through Ui. The assertions check the month title, the totals in fen
 * formatted as yuan, the list's row count, the month picker's cell colours, toasts and the crash
 * log. Helpers at the end build local-time millis from 1-based months and read a view's text or
 * colour.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * These are the text colours the month picker gives a cell: a month that holds records is
     * drawn DARK (last June in the picker test), and an empty month is drawn PALE.
     */
    private static final int DARK = 0xFF1F2A37, PALE = 0xFF9AA2AC;

    /**
     * Runs before every test, so records and settings from one test do not reach the next.
     */
    @Before public void fresh() { Ui.newDevice(); }

    @Test public void startShowsThisMonthOnAnEmptyBook() {
        MainActivity a = Ui.start();
        // Calendar.MONTH is zero-based, so 1 is added to match the 1–12 month in the title.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        assertEquals(month + " 月支出", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("¥ 0.00", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());
        String screen = Ui.text(a.getWindow().getDecorView());
        assertTrue(screen, screen.contains("记一笔") && screen.contains("我的") && screen.contains("开通云同步"));
    }

    @Test public void monthPickerLoadsAnotherMonthAndChangesYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Amounts are in fen, so 123400 shows as ¥ 1,234.00. Last June can only be reached by
        // paging the picker back one year.
        db().add(0, 123400, 0, "去年六月", at(year - 1, 6, 15, 10, 0, 0, 0), 0);
        db().add(0, 500, 0, "本月", System.currentTimeMillis(), 0);
        MainActivity a = Ui.start();
        a.findViewById(R.id.tvTitle).performClick(); Ui.idle();
        AlertDialog d = Ui.dialogWith("选择月份");
        assertTrue(Ui.text(d).contains(year + " 年"));
        // ‹ moves the picker back one year and › moves it forward. Taps that change the year keep
        // the same dialog open, so d is still the shown dialog.
        Ui.tap("‹");
        assertTrue(Ui.text(d).contains((year - 1) + " 年"));
        assertEquals(DARK, color(d, "6月"));
        assertEquals(PALE, color(d, "7月"));
        Ui.tap("›"); Ui.tap("›");
        assertTrue(Ui.text(d).contains((year + 1) + " 年"));
        Ui.tap("‹"); Ui.tap("‹");
        // Choosing a month closes the picker and reloads the screen. The row dated this month is
        // left out of June's total and list.
        Ui.tap("6月");
        assertFalse(d.isShowing());
        assertEquals("6 月支出", title(a));
        assertEquals("¥ 1,234.00", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals(1, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
        assertTrue(Ui.text(a.getWindow().getDecorView()).contains("去年六月"));
    }

    /** The month's ends are inclusive to the millisecond; December rolls into the next year; 环比 uses November; pending bills are left out. */
    @Test public void monthRangeBoundariesAndYearRollover() {
        int y = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // This is the last millisecond of November. It must stay out of December, but it is the
        // base for 环比.
        db().add(0, 10000, 0, "十一月", at(y, 11, 30, 23, 59, 59, 999), 0);
        db().add(0, 5000, 0, "月初", at(y, 12, 1, 0, 0, 0, 0), 0);
        db().add(0, 7000, 0, "月末", at(y, 12, 31, 23, 59, 59, 999), 0);
        db().add(1, 9900, 0, "收入", at(y, 12, 15, 12, 0, 0, 0), 0);
        // This pending rent of 2800.00 would push the total to 2920.00 if it were counted.
        db().addCycle(0, 280000, 3, "", at(y, 12, 25, 9, 0, 0, 0), "房租", "每月", 0, "", "");   // 待记，不算进本月
        // This is the first millisecond of the next year, one past December's inclusive end.
        db().add(0, 100000, 0, "次年", at(y + 1, 1, 1, 0, 0, 0, 0), 0);
        MainActivity a = Ui.start();
        // Tapping the total opens the same month picker as tapping the title.
        a.findViewById(R.id.tvTotal).performClick(); Ui.idle();
        AlertDialog d = Ui.dialogWith("选择月份");
        Ui.tap("‹");
        assertEquals(DARK, color(d, "12月"));
        assertEquals(PALE, color(d, "10月"));
        Ui.tap("12月");
        assertEquals("12 月支出", title(a));
        // The total is 50.00 + 70.00 = 120.00 from the two boundary rows. The November row, the
        // next-year row and the pending bill are all outside it.
        assertEquals("¥ 120.00", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());
        // The list holds the two December expenses and the income row, but not the pending bill.
        assertEquals(3, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("99.00", ((TextView) a.findViewById(R.id.tvStatInc)).getText().toString());
        // The balance is income minus expense: 99.00 − 120.00 = −21.00.
        assertEquals("-21.00", ((TextView) a.findViewById(R.id.tvStatBal)).getText().toString());
        // 环比 compares expenses with November: (120.00 − 100.00) / 100.00 = +20%.
        assertEquals("+20%", ((TextView) a.findViewById(R.id.tvStatMom)).getText().toString());
    }

    /** An update from an older install: pre-v4 rows take their old names' categories once; v6 rows move to today's indexes. */
    @Test public void olderDatabasesUpgradeIntoTodaysCategories() {
        // The first argument is the schema version and the rest are (type, cat) pairs. Pairs are
        // stored with times now, now−2, now−4, so the expected names follow the pairs' order.
        assertEquals("[报销, 红包, 其它支出]", upgradedCats(3, 1, 4, 1, 5, 0, 2));
        assertEquals("[社区补贴, 网上购物, 其它支出]", upgradedCats(6, 1, 5, 0, 11, 0, 10));
    }

    @Test public void familyTabWithoutFamilyOffersCreateOrJoinAndStaysPersonal() {
        MainActivity a = Ui.start();
        // The book switcher row stays hidden while no family exists.
        assertEquals(View.GONE, a.findViewById(R.id.rowBook).getVisibility());
        a.findViewById(R.id.tvBookFamily).performClick(); Ui.idle();
        AlertDialog d = Ui.dialogWith("创建一个家庭");
        String t = Ui.text(d);
        assertTrue(t, t.contains("家庭账本") && t.contains("创建家庭") && t.contains("输入邀请码"));
        // Cancelling the create-or-join dialog leaves the personal book (0) selected, with the
        // title and add button unchanged.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, Store.getBook(a));
        assertFalse(title(a).startsWith("家庭"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAdd).getVisibility());
    }

    @Test public void crashLogShowsAHandledCrashAndClears() {
        MainActivity a = Ui.start();
        Ui.mine(a, "故障日志");
        Ui.dialogWith("暂无崩溃记录");
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        // App's handler logs, then hands over to the one it found at onCreate: under Robolectric that is
        // null or an earlier test's App handler (nothing ends the JVM), so calling it here is safe.
        Thread t = new Thread("测试线程");
        // The default handler is called directly instead of throwing on a live thread, so the log
        // can be checked at once on the test's own thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(t, new IllegalStateException("故意的崩溃"));
        Ui.mine(a, "故障日志");
        String log = Ui.text(Ui.dialogWith("故意的崩溃"));
        assertTrue(log, log.contains("崩溃记录") && log.contains("线程：测试线程") && log.contains("IllegalStateException"));
        Ui.tap("清空日志");
        assertEquals("已清空", ShadowToast.getTextOfLatestToast());
        // Clearing leaves the stored log as an empty string, and the next open then shows 暂无崩溃记录
        // again.
        assertEquals("", App.readLog(a));
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        Ui.mine(a, "故障日志");
        Ui.dialogWith("暂无崩溃记录");
    }

    @Test public void dedupePersonalLeavesOneOfTwoWithinThreeMinutes() {
        Calendar c = Calendar.getInstance();
        // Noon on the first of this month keeps both rows inside the month shown at start,
        // whatever the date today.
        long t = at(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1, 12, 0, 0, 0);
        db().add(0, 2500, 2, "午饭", t, 0);
        db().add(0, 2500, 2, "午饭", t + 120000L, 0);
        MainActivity a = Ui.start();
        a.findViewById(R.id.btnSync).performClick(); Ui.idle();
        // A space is opened first, and the sync button is tapped again afterwards so that 整理重复 is
        // picked from the next sync dialog.
        Ui.tap("开通新空间");
        Ui.dialogWith("开通成功");
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        a.findViewById(R.id.btnSync).performClick(); Ui.idle();
        Ui.tap("整理重复");
        assertTrue(Ui.text(Ui.dialogWith("共 2 笔待检查")).contains("个人账本"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.dialogWith("已整理重复 1 笔");
        // Of the two 午饭 rows, the earlier one (time t) is the one kept, as the last assertion
        // checks.
        assertEquals(1, db().count(0));
        assertEquals(1, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(t, db().list(0, 0, Long.MAX_VALUE).get(0).time);
    }

    /** Same type, amount and trimmed note within 180 000 ms (inclusive) is one record; anything else stays. */
    @Test public void dedupeWindowAndSignature() {
        // The fixed base time makes the window checks independent of today's date.
        long t = 1700000000000L;
        Db db = db();
        db.add(0, 1000, 0, "a", t, 0);
        db.add(0, 1000, 0, "a ", t + 180000L, 0);     // 正好 3 分钟：重复
        db.add(0, 1000, 0, "a", t + 360001L, 0);      // 离保留的那笔 6 分钟：不算
        db.add(1, 1000, 0, "a", t + 1000L, 0);        // 类型不同
        db.add(0, 1001, 0, "a", t + 1000L, 0);        // 金额不同
        db.add(0, 1000, 0, "b", t + 1000L, 0);        // 备注不同
        db.add(0, 1000, 0, "a", t + 1000L, 1);        // 家庭账本不动
        db.add(0, 5000, 0, "x", t, 0);
        db.add(0, 5000, 0, "x", t + 180001L, 0);      // 超出 1 毫秒
        // Exactly one row goes, the "a " row at +180000. Seven of the eight book-0 rows remain,
        // and the single book-1 row is not touched.
        assertEquals(1, db.dedupeBook(0));
        assertEquals(7, db.count(0));
        assertEquals(1, db.count(1));
        // A second pass removes nothing.
        assertEquals(0, db.dedupeBook(0));
    }

    /** Leaves a database of that schema version holding rows of these (type, cat) pairs, starts the app, returns the rows' category names. */
    private static String upgradedCats(int version, int... typeCat) {
        Ui.newDevice();
        // This uses the file name the app's database goes by, so the app opens this hand-built
        // file when it starts.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("jyb3.db", 0, null);
        old.execSQL("CREATE TABLE rec (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, amount INTEGER NOT NULL, cat INTEGER NOT NULL,"
                + " cat_name TEXT DEFAULT '', note TEXT DEFAULT '', time INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, uid TEXT DEFAULT '',"
                + " upd INTEGER NOT NULL DEFAULT 0, book INTEGER NOT NULL DEFAULT 0, creator TEXT DEFAULT '', creator_name TEXT DEFAULT ''"
                + (version >= 6 ? ", title TEXT DEFAULT '', cycle TEXT DEFAULT '', status INTEGER NOT NULL DEFAULT 1)" : ")"));
        long now = System.currentTimeMillis();
        for (int i = 0; i < typeCat.length; i += 2) {
            // Every row gets amount 100, and its time is now − i, where i steps by 2 per pair.
            old.execSQL("INSERT INTO rec (type, amount, cat, time) VALUES (?, 100, ?, ?)", new Object[]{typeCat[i], typeCat[i + 1], now - i});
        }
        // This stamps the schema version, so the app finds an older database when it starts and
        // upgrades it.
        old.setVersion(version);
        old.close();
        ListView lv = Ui.start().findViewById(R.id.list);
        List<String> cats = new ArrayList<>();
        // Reads each listed record's category name after the upgrade.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) cats.add(((Db.Rec) lv.getAdapter().getItem(i)).catName);
        return cats.toString();
    }

    private static Db db() { return Db.get(RuntimeEnvironment.getApplication()); }

    private static long at(int y, int mon, int day, int h, int min, int s, int ms) {
        // clear() zeroes every field so nothing from the current time leaks in. set() takes a
        // zero-based month and no milliseconds, so both are handled here, and the result is in the
        // default time zone.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(y, mon - 1, day, h, min, s); c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    private static String title(MainActivity a) { return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString(); }

    /**
     * Finds the month cell's TextView in the picker by its text and returns the colour it is drawn
     * with.
     */
    private static int color(AlertDialog d, String cell) { return ((TextView) Ui.find(d.getWindow().getDecorView(), cell)).getCurrentTextColor(); }
}
