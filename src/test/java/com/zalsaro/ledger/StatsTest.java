/*
 * Robolectric tests that drive the statistics screen as a user would. Before each test the device
 * is reset, and entries are written straight through Db. StatsActivity is opened from the intent
 * MainActivity starts, and each list row is read through its adapter into a
 * "period|count|income|expense[|balance]" string. Tabs, row taps, date wheels and dialog buttons
 * are clicked, then the main looper is idled through Ui so views have settled before any
 * assertion. Times come from at in the default time zone, so period edges fall on local midnight.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 我的 → 收支统计: the five tabs, a row's breakdown, the date range and the category pick. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * Runs before every test so the static Db instance, the database file and the preferences of
     * an earlier test cannot add rows or change sums here.
     */
    @Before public void fresh() { Ui.newDevice(); }

    @Test public void fiveTabsShowTheRightSumsAndARowBreaksDown() {
        // Amounts are in hundredths: 100000 + 2550 in March 2024 give the -1,025.50 asserted for
        // 2024年3月, and 800 in December 2023 gives -8.00.
        add(0, 100000, 0, "房租", at(2024, 3, 15, 12, 0, 0, 0));
        add(0, 2550, 1, "", at(2024, 3, 20, 12, 0, 0, 0));
        add(1, 300000, 0, "工资", at(2024, 5, 10, 12, 0, 0, 0));
        add(0, 800, 0, "", at(2023, 12, 20, 12, 0, 0, 0));
        StatsActivity s = open();
        List<String> r = rows(s);
        assertTrue(r.toString(), r.contains("2024年5月|1 笔|+3,000.00|-0.00|3,000.00"));
        assertTrue(r.toString(), r.contains("2024年3月|2 笔|+0.00|-1,025.50|-1,025.50"));
        assertTrue(r.toString(), r.contains("2023年12月|1 笔|+0.00|-8.00|-8.00"));
        assertEquals(4, r.size());   // 加上本月的空行
        // Expenses 1,000.00 + 25.50 + 8.00 = 1,033.50 and income 3,000.00 leave a balance of
        // 1,966.50.
        assertEquals("个人账本 · 共 4 笔 · 收入 ¥ 3,000.00 · 支出 ¥ 1,033.50 · 结余 ¥ 1,966.50", summary(s));
        tab(s, R.id.tvTabQ);
        r = rows(s);
        assertTrue(r.toString(), r.contains("2024年第2季|1 笔|+3,000.00|-0.00|3,000.00")
                && r.contains("2024年第1季|2 笔|+0.00|-1,025.50|-1,025.50") && r.contains("2023年第4季|1 笔|+0.00|-8.00|-8.00"));
        tab(s, R.id.tvTabY);
        r = rows(s);
        assertTrue(r.toString(), r.contains("2024年|3 笔|+3,000.00|-1,025.50|1,974.50") && r.contains("2023年|1 笔|+0.00|-8.00|-8.00"));
        tab(s, R.id.tvTabC);
        r = rows(s);
        // Expense category 0 holds 1,000.00 + 8.00 = 1,008.00, which is 1,008 / 1,033.50 ≈ 97.5%
        // shown as 98%. Category 1's 25.50 is about 2.5%, shown as 2%. Category rows leave the
        // income field empty and hide the balance.
        assertTrue(r.toString(), r.get(0).endsWith(Db.EXP_CATS[0] + "|2 笔 · 98%||-1,008.00"));
        assertTrue(r.toString(), r.get(1).endsWith(Db.EXP_CATS[1] + "|1 笔 · 2%||-25.50"));
        assertTrue(r.toString(), r.contains(Db.catIcon(1, 0) + " " + Db.INC_CATS[0] + "|1 笔 · 100%|+3,000.00|"));
        // Row 0 is the largest expense category, so its dialog totals that category's 1,008.00.
        tap(s, 0);
        assertTrue(Ui.text(Ui.dialog()), Ui.text(Ui.dialog()).contains("共 2 笔 · 合计 ¥ 1,008.00"));
        tab(s, R.id.tvTabM);
        // 明细累计到该月月底：2023年12月那笔也算进 2024年3月
        tap(s, rows(s).indexOf("2024年3月|2 笔|+0.00|-1,025.50|-1,025.50"));
        String d = Ui.text(Ui.dialogWith("2024年3月 · 分类汇总"));
        // 1,033.50 is March's 1,025.50 plus December's 8.00. No income section appears because
        // May's 3,000.00 lies after the end of March.
        assertTrue(d, d.contains("支出分类 · 共 ¥ 1,033.50") && !d.contains("收入分类"));
        tab(s, R.id.tvTabD);
        r = rows(s);
        assertEquals(0, r.size());   // 默认近 7 天，这些账都更早
        // With the range cleared all 4 entries are listed. The sum counts only the 3 expenses.
        s.findViewById(R.id.btnDClear).performClick(); Ui.idle();
        assertEquals(4, rows(s).size());
        assertEquals("全部时间一共花了 ¥ 1,033.50（3 笔支出）", text(s, R.id.tvRangeSum));
    }

    @Test public void quickRangesAndCategoryPickChangeTheRangeSum() {
        Calendar c = Calendar.getInstance();
        // Noon keeps the entry made 3 hours earlier on the same calendar day, so the day tab shows
        // both in one row.
        long noon = at(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 12, 0, 0, 0);
        add(0, 1200, 0, "今天", noon);
        add(1, 10000, 0, "", noon - 3 * 3600000L);
        long tenDays = noon - 10 * 86400000L;
        // Ten days back falls outside the default 7-day range but inside 30 days. The 40-day-old
        // entry falls outside both.
        add(0, 3000, 1, "十天前", tenDays);
        add(0, 50000, 0, "", noon - 40 * 86400000L);
        StatsActivity s = open();
        tab(s, R.id.tvTabD);
        assertEquals("这几天一共花了 ¥ 12.00（1 笔支出）", text(s, R.id.tvRangeSum));
        List<String> r = rows(s);
        assertEquals(1, r.size());
        assertTrue(r.get(0), r.get(0).endsWith("|2 笔|+100.00|-12.00|88.00"));
        tap(s, 0);
        assertTrue(Ui.text(Ui.dialog()), Ui.text(Ui.dialogWith("当天明细")).contains("共 2 笔 · 支出 ¥ 12.00 · 收入 ¥ 100.00 · 结余 ¥ 88.00"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        s.findViewById(R.id.btnD30).performClick(); Ui.idle();
        // The 30-day range adds the 30.00 from ten days back: 12.00 + 30.00 = 42.00.
        assertEquals("这几天一共花了 ¥ 42.00（2 笔支出）", text(s, R.id.tvRangeSum));
        s.findViewById(R.id.btnDMonth).performClick(); Ui.idle();
        Calendar t = Calendar.getInstance(); t.setTimeInMillis(tenDays);
        // The this-month range includes the ten-day-old entry only when it lies in the current
        // month, so the expected sum depends on the run date.
        boolean sameMonth = t.get(Calendar.MONTH) == c.get(Calendar.MONTH);
        assertEquals("这几天一共花了 ¥ " + (sameMonth ? "42.00（2" : "12.00（1") + " 笔支出）", text(s, R.id.tvRangeSum));
        s.findViewById(R.id.btnDClear).performClick(); Ui.idle();
        // All time: 12.00 + 30.00 + 500.00 = 542.00 across 3 expenses. The 100.00 income is left
        // out of the spending sum.
        assertEquals("全部时间一共花了 ¥ 542.00（3 笔支出）", text(s, R.id.tvRangeSum));
        s.findViewById(R.id.btnCatPick).performClick(); Ui.idle();
        AlertDialog pick = Ui.dialogWith("分类选择");
        // Ticking only expense category 1 leaves just the 30.00 entry, which the suffix "只看 1 类"
        // reports.
        check(pick, Db.EXP_CATS[1]);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("全部时间一共花了 ¥ 30.00（1 笔支出） · 只看 1 类", text(s, R.id.tvRangeSum));
        assertEquals(1, rows(s).size());
    }

    /** Period keys and the breakdown end at the last millisecond; picked days cover whole days; reversed ends swap. */
    @Test public void periodAndRangeBoundaries() {
        // The entry at 23:59:59.999 on 31 March goes to the first quarter and the one at midnight
        // on 1 April to the second. This gives Q1 1.00 + 8.00 = 9.00 and Q2 2.00.
        add(0, 100, 0, "", at(2024, 3, 31, 23, 59, 59, 999));
        add(0, 200, 0, "", at(2024, 4, 1, 0, 0, 0, 0));
        add(0, 400, 0, "", at(2023, 12, 31, 23, 59, 59, 999));
        add(0, 800, 0, "", at(2024, 1, 1, 0, 0, 0, 0));
        Calendar c = Calendar.getInstance();
        long today = at(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
        Calendar d6 = Calendar.getInstance(); d6.setTimeInMillis(today); d6.add(Calendar.DAY_OF_MONTH, -6);
        add(0, 1600, 0, "", d6.getTimeInMillis());          // 近 7 天的第一天 0 点：算
        add(0, 3200, 0, "", d6.getTimeInMillis() - 1);      // 再早 1 毫秒：不算
        StatsActivity s = open();
        tab(s, R.id.tvTabQ);
        List<String> r = rows(s);
        assertTrue(r.toString(), r.contains("2024年第2季|1 笔|+0.00|-2.00|-2.00") && r.contains("2024年第1季|2 笔|+0.00|-9.00|-9.00")
                && r.contains("2023年第4季|1 笔|+0.00|-4.00|-4.00"));
        tap(s, r.indexOf("2024年第1季|2 笔|+0.00|-9.00|-9.00"));
        // 13.00 is Q1's 9.00 plus the 4.00 at the last millisecond of 2023, because the breakdown
        // runs up to the quarter's end.
        assertTrue(Ui.text(Ui.dialog()), Ui.text(Ui.dialogWith("2024年第1季 · 分类汇总")).contains("共 ¥ 13.00"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        tab(s, R.id.tvTabY);
        r = rows(s);
        assertTrue(r.toString(), r.contains("2024年|3 笔|+0.00|-11.00|-11.00") && r.contains("2023年|1 笔|+0.00|-4.00|-4.00"));
        tab(s, R.id.tvTabD);
        // Only the 16.00 entry at midnight six days back falls in the default range.
        assertEquals("这几天一共花了 ¥ 16.00（1 笔支出）", text(s, R.id.tvRangeSum));
        pickDate(s, R.id.tvDateFrom, 2024, 4, 1);
        // Setting the end before the start makes the screen swap the two dates. Whole days from 1
        // January to 1 April then hold 8.00 + 1.00 + 2.00 = 11.00, while the 2023 entry stays
        // outside.
        pickDate(s, R.id.tvDateTo, 2024, 1, 1);
        assertEquals("开始日期晚于结束日期，已自动对调", ShadowToast.getTextOfLatestToast());
        assertEquals("2024-01-01", text(s, R.id.tvDateFrom));
        assertEquals("2024-04-01", text(s, R.id.tvDateTo));
        assertEquals("这几天一共花了 ¥ 11.00（3 笔支出）", text(s, R.id.tvRangeSum));
        assertTrue(summary(s), summary(s).startsWith("2024-01-01 ~ 2024-04-01 · 共 3 笔"));
    }

    /** Launched as the app does it: 我的 → 收支统计, with the intent MainActivity starts. */
    private static StatsActivity open() {
        MainActivity a = Ui.start();
        a.findViewById(R.id.btnMine).performClick(); Ui.idle();
        Ui.tap("收支统计");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), it.getComponent().getClassName());
        // Building from the captured intent gives the activity exactly the extras MainActivity
        // sent.
        StatsActivity s = Robolectric.buildActivity(StatsActivity.class, it).setup().get();
        Ui.idle();
        return s;
    }

    private static void add(int type, long amount, int cat, String note, long time) {
        Db.get(RuntimeEnvironment.getApplication()).add(type, amount, cat, note, time, 0);
    }

    private static long at(int y, int mon, int day, int h, int min, int sec, int ms) {
        // clear() zeroes every field, including the current time's seconds and milliseconds. The
        // month argument is 1-based and is shifted to Calendar's 0-based month.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(y, mon - 1, day, h, min, sec); c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    /** Each row as drawn by the list's adapter: period|count|income|expense[|balance]. */
    private static List<String> rows(StatsActivity s) {
        ListView lv = s.findViewById(R.id.listStats);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            String row = text(v, R.id.tvPeriod) + "|" + text(v, R.id.tvCount) + "|" + text(v, R.id.tvInc) + "|" + text(v, R.id.tvExp);
            // The balance is appended only while tvBal is visible, which is why category rows end
            // at the expense field.
            out.add(v.findViewById(R.id.tvBal).getVisibility() == View.VISIBLE ? row + "|" + text(v, R.id.tvBal) : row);
        }
        return out;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Looking up through the decor view reads the activity's own layout.
     */
    private static String text(StatsActivity s, int id) { return text(s.getWindow().getDecorView(), id); }

    private static String summary(StatsActivity s) { return text(s, R.id.tvSummary); }

    private static void tab(StatsActivity s, int id) { s.findViewById(id).performClick(); Ui.idle(); }

    private static void tap(StatsActivity s, int pos) {
        // Fails clearly when indexOf found no matching row and returned -1.
        assertTrue(pos >= 0);
        ListView lv = s.findViewById(R.id.listStats);
        // The row's position is also passed as its id. No row view is given.
        lv.performItemClick(null, pos, pos); Ui.idle();
    }

    /**
     * Ui.find matches the first visible text starting with name, so name must be the label of a
     * CheckBox in the dialog.
     */
    private static void check(AlertDialog d, String name) {
        ((CheckBox) Ui.find(d.getWindow().getDecorView(), name)).setChecked(true);
    }

    /** Taps a date end, turns the three wheels (年 月 日) and presses 确定. */
    private static void pickDate(StatsActivity s, int id, int y, int m, int day) {
        s.findViewById(id).performClick(); Ui.idle();
        AlertDialog d = Ui.dialogWith("选择日期");
        List<NumberPicker> w = new ArrayList<>();
        wheels(d.getWindow().getDecorView(), w);
        // The wheels arrive in depth-first order, which the picker lays out as year, month, day.
        // The month is set 1-based here.
        w.get(0).setValue(y); w.get(1).setValue(m); w.get(2).setValue(day);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void wheels(View v, List<NumberPicker> out) {
        // Recursion stops at a NumberPicker, so the picker's own child views are never added.
        if (v instanceof NumberPicker) { out.add((NumberPicker) v); return; }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) wheels(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }
}
