/*
 * Checks recurring bills and their reminders. Flow tests add a monthly entry through the 记一笔 form,
 * open CyclesActivity from the intent MainActivity started, and tap its rows and dialogs. Reminder
 * tests flip the 我的 switch and inspect Robolectric's shadow AlarmManager and NotificationManager,
 * reading each alarm's saved intent extras (id, book, due, off). pending() asserts that exactly
 * one pending bill exists, so each flow works with a single bill at a time. Rule tests call
 * advanceCycle, cycleSkip and CycleReminder directly with fixed local times built by at() and
 * day().
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Recurring bills (我的 → 周期固定支出) and their reminders (我的 → 周期提醒, CycleAlarmReceiver). */
@RunWith(RobolectricTestRunner.class)
public class CycleTest {
    /**
     * The due-date format that the cycle screen prints under each bill.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void fresh() { Ui.newDevice(); }

    @Test public void monthlyBillShowsRecordsSkipsAndEdits() {
        // The controller is kept so the main activity can be paused and stopped while
        // CyclesActivity runs, then restarted to show the newly recorded entry.
        ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = m.get();
        addMonthly(a, "88.5", "房租");
        // The saved entry's time. The pending bill is expected exactly one monthly step after it.
        long t0 = Db.get(a).list(0, 0, Long.MAX_VALUE).get(0).time;
        CyclesActivity c = openCycles(a);
        m.pause().stop();
        Db.Rec p = pending();
        assertEquals(Db.advanceCycle(t0, "每月"), p.time);
        assertEquals("待记 1 笔 · 合计 ¥ 88.50", sum(c));
        // A bill row reads: title, three spaces, signed amount; then, on the next line, the due
        // date, 到期 and the cycle name.
        assertTrue(screen(c), screen(c).contains("房租   -¥ 88.50\n" + df.format(new Date(p.time)) + " 到期 · 每月"));

        row(c, "房租");
        // before and after bracket the tap. The new pending row must be dated one month after the
        // moment of recording, not one month after the old due date.
        long before = System.currentTimeMillis();
        Ui.tap("记本期");
        long after = System.currentTimeMillis();
        assertEquals("已记入账本", ShadowToast.getTextOfLatestToast());
        Db.Rec next = pending();
        assertTrue(next.id != p.id && next.time >= Db.advanceCycle(before, "每月") && next.time <= Db.advanceCycle(after, "每月"));
        // The recorded period keeps its id and turns ST_DONE, while a new row with a new id
        // becomes the pending one.
        assertEquals(Db.ST_DONE, Db.get(a).byId(p.id).status);
        String s = screen(c);
        // The recorded period is listed under 最近已记. The new due date must appear only as 到期, never
        // as 已记.
        assertTrue(s, s.contains("—— 最近已记 ——") && s.contains(df.format(new Date(next.time)) + " 到期") && !s.contains(df.format(new Date(next.time)) + " 已记"));
        c.findViewById(R.id.tvBack).performClick();
        assertTrue(c.isFinishing());
        m.restart().resume();
        Ui.idle();
        // Back on the main screen there are two entries: the entry first saved and the period just
        // recorded. The total is 88.50 × 2 = 177.00.
        assertEquals(2, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("¥ 177.00", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());

        c = openCycles(a);
        row(c, "房租");
        // Skipping keeps the same row id and moves its time one month from its own due date. It
        // adds no ledger entry, so the count stays 2.
        Ui.tap("跳过本期");
        Db.Rec skipped = pending();
        assertEquals(next.id, skipped.id);
        assertEquals(Db.advanceCycle(next.time, "每月"), skipped.time);
        assertEquals(2, Db.get(a).list(0, 0, Long.MAX_VALUE).size());

        row(c, "房租");
        Ui.tap("修改");
        AlertDialog edit = Ui.dialogWith("修改周期账单");
        // The amount is the first EditText in the edit dialog.
        EditText amt = (EditText) all(edit.getWindow().getDecorView(), EditText.class).get(0);
        amt.setText("120");
        // The target is one month past the skipped due date, on day 28. Every month has a 28th, so
        // no month-end clamping is involved.
        Calendar want = Calendar.getInstance(); want.setTimeInMillis(skipped.time);
        want.add(Calendar.MONTH, 1); want.set(Calendar.DAY_OF_MONTH, 28);
        Ui.tap("到期日：");
        pickDate(want);
        assertTrue(Ui.text(edit), Ui.text(edit).contains("到期日：" + df.format(want.getTime())));
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        Db.Rec edited = pending();
        assertEquals(12000, edited.amount);
        // want was built from skipped.time, so it keeps that bill's hour and minute. The edited
        // time matching it shows that choosing a date keeps the time of day.
        assertEquals(want.getTimeInMillis(), edited.time);
        assertEquals("待记 1 笔 · 合计 ¥ 120.00", sum(c));
        assertTrue(screen(c), screen(c).contains("房租   -¥ 120.00\n" + df.format(want.getTime()) + " 到期"));
    }

    @Test public void reminderSwitchSetsAndClearsAlarms() {
        MainActivity a = Ui.start();
        addMonthly(a, "30", "宽带");
        Ui.mine(a, "周期提醒：关");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("周期提醒已开启"));
        Ui.mine(a, "周期提醒：开（提前 3 天 + 当天 9:00）");   // the label tells the switch is on; tapping turns it off again
        assertEquals("周期提醒已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(0, alarms().size());
        Ui.mine(a, "周期提醒：关");
        Db.Rec p = pending();
        List<ScheduledAlarm> al = alarms();
        // One bill gets two alarms. Sorted by trigger time, index 0 is the one 3 days ahead (off
        // 3) and index 1 is on the day (off 0), both at 09:00.
        assertEquals(2, al.size());
        for (int i = 0; i < 2; i++) {
            Intent it = shadowOf(al.get(i).operation).getSavedIntent();
            assertEquals(CycleAlarmReceiver.class.getName(), it.getComponent().getClassName());
            assertEquals(p.id, it.getLongExtra("id", 0));
            assertEquals(0, it.getIntExtra("book", -1));
            assertEquals(p.time, it.getLongExtra("due", 0));
            assertEquals(i == 0 ? 3 : 0, it.getIntExtra("off", -1));
            assertEquals(nineAm(p.time, i == 0 ? 3 : 0), al.get(i).triggerAtTime);
        }
        // Switching reminders off must remove every alarm.
        Ui.mine(a, "周期提醒：开");
        assertEquals(0, alarms().size());
    }

    @Test public void alarmPostsNotificationThatOpensCycles() {
        MainActivity a = Ui.start();
        addMonthly(a, "1234.5", "物业费");
        Ui.mine(a, "周期提醒：关");
        // The notification permission is granted before the alarm fires, so the receiver may post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Db.Rec p = pending();
        am().fireAlarm(alarms().get(0));   // the one 3 days ahead
        Ui.idle();
        List<Notification> ns = shadowOf(nm()).getAllNotifications();
        assertEquals(1, ns.size());
        Notification n = ns.get(0);
        assertEquals("cycle_due", n.getChannelId());
        assertEquals("待缴 · 物业费", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The amount is formatted with a thousands separator; the due date is shown as month and
        // day.
        assertEquals("¥ 1,234.50 · 3 天后到期（" + new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(p.time)) + "）",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Already-recorded starts are cleared so the next started activity read is the one the
        // content intent opened.
        shadowOf(app).clearNextStartedActivities();
        try { n.contentIntent.send(); } catch (Exception e) { throw new RuntimeException(e); }
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CyclesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("book", -1));
        // An income bill (type 1, 120000 fen = 1,200.00) added straight to storage. It counts in
        // 待记 2 笔 but not in the 1,234.50 sum, and is listed with a plus sign.
        Db.get(a).addCycle(1, 120000, 0, "", p.time, "车位出租", "每月", 0, "", "");   // income: listed, not in 合计
        CyclesActivity c = Robolectric.buildActivity(CyclesActivity.class, open).setup().get();
        assertEquals("待记 2 笔 · 合计 ¥ 1,234.50", sum(c));
        assertTrue(screen(c), screen(c).contains("车位出租   +¥ 1,200.00"));
    }

    @Test public void bootResetsAlarmsAndGoneRowsPostNothing() {
        MainActivity a = Ui.start();
        addMonthly(a, "66", "话费");
        Ui.mine(a, "周期提醒：关");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<ScheduledAlarm> set = alarms();
        // Cancelling every alarm stands in for what a reboot does. BOOT_COMPLETED must then bring
        // back both alarms.
        for (ScheduledAlarm al : set) ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(al.operation);   // a reboot drops every alarm
        assertEquals(0, alarms().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        assertEquals(2, alarms().size());

        // recorded: the old alarm's broadcast still arrives after 记本期
        Intent stale = new Intent(shadowOf(alarms().get(0).operation).getSavedIntent());
        CyclesActivity c = openCycles(a);
        row(c, "话费");
        Ui.tap("记本期");
        app.sendBroadcast(stale);
        Ui.idle();
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
        // deleted: the next period is removed before its alarm fires
        Db.Rec next = pending();
        List<ScheduledAlarm> now = alarms();
        // After recording, the earliest alarm belongs to the new pending row. Soft-deleting that
        // row and then firing its alarm must also post nothing.
        assertEquals(next.id, shadowOf(now.get(0).operation).getSavedIntent().getLongExtra("id", 0));
        Db.get(a).softDelete(next.id);
        am().fireAlarm(now.get(0));
        Ui.idle();
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
    }

    // ---- rules the jobs rest on ----

    @Test public void advanceClampsMonthEndAndSkipMovesOnlyTheTime() {
        long jan31 = at(2024, 1, 31, 20, 15);
        // Monthly steps clamp to the month's end: 31 January goes to 29 February in a leap year
        // and 28 February otherwise. The same clamping applies to quarterly, half-yearly and
        // yearly steps. 每周 and an empty cycle leave the time unchanged.
        assertEquals(at(2024, 2, 29, 20, 15), Db.advanceCycle(jan31, "每月"));
        assertEquals(at(2023, 2, 28, 20, 15), Db.advanceCycle(at(2023, 1, 31, 20, 15), "每月"));
        assertEquals(at(2024, 11, 30, 8, 0), Db.advanceCycle(at(2024, 8, 31, 8, 0), "每季"));
        assertEquals(at(2025, 2, 28, 8, 0), Db.advanceCycle(at(2024, 8, 31, 8, 0), "每半年"));
        assertEquals(at(2025, 2, 28, 8, 0), Db.advanceCycle(at(2024, 2, 29, 8, 0), "每年"));
        assertEquals(jan31, Db.advanceCycle(jan31, "每周"));
        assertEquals(jan31, Db.advanceCycle(jan31, ""));

        Db db = Db.get(app);
        // A quarterly bill on 31 January, once skipped, lands on 30 April. It stays pending with
        // the same amount and writes no ledger entry.
        long id = db.addCycle(0, 500, 4, "电费", jan31, "", "每季", 0, "", "");
        db.cycleSkip(id);
        Db.Rec r = db.byId(id);
        assertEquals(at(2024, 4, 30, 20, 15), r.time);
        assertEquals(Db.ST_PENDING, r.status);
        assertEquals(500, r.amount);
        assertEquals(1, db.listPendingCycles(0).size());
        assertEquals(0, db.list(0, 0, Long.MAX_VALUE).size());
        // An entry without a cycle is left where it is when skipped.
        long plain = db.addWithCycle(0, 500, 4, "", jan31, 0, "", "", "", "");
        db.cycleSkip(plain);
        assertEquals(jan31, db.byId(plain).time);
    }

    @Test public void remindersAreThreeDaysAheadAndOnTheDayAtNineOnlyInTheFuture() {
        Db db = Db.get(app);
        // far is 10 days ahead, so it gets both alarms. soon is 2 days ahead, so its 3-day alarm
        // would fall in the past and only the on-the-day alarm remains. past gets no alarm. The
        // fourth bill (book 1) shows that the book is carried in the alarm.
        long far = day(10, 20, 30), soon = day(2, 12, 0), past = day(-1, 12, 0);
        long idFar = db.addCycle(0, 100, 4, "", far, "水费", "每月", 0, "", "");
        long idSoon = db.addCycle(0, 100, 4, "", soon, "", "每月", 0, "", "");
        db.addCycle(0, 100, 4, "", past, "过期", "每月", 0, "", "");
        long idFam = db.addCycle(0, 100, 5, "", far, "社保", "每年", 1, "u1", "甲");
        CycleReminder.scheduleAll(app);
        assertEquals(0, alarms().size());   // off until turned on
        CycleReminder.setOn(app, true);
        CycleReminder.scheduleAll(app);
        // Scheduling twice must give the same five alarms, not ten.
        CycleReminder.scheduleAll(app);    // a second run replaces, never adds
        List<String> got = new ArrayList<>();
        for (ScheduledAlarm al : alarms()) {
            Intent it = shadowOf(al.operation).getSavedIntent();
            long id = it.getLongExtra("id", 0);
            int off = it.getIntExtra("off", -1);
            long due = it.getLongExtra("due", 0);
            // Every trigger must be 09:00 on the due day minus off days.
            assertEquals(nineAm(due, off), al.triggerAtTime);
            got.add((id == idFar ? "far" : id == idSoon ? "soon" : id == idFam ? "fam" : "?") + off + "/" + it.getIntExtra("book", -1));
        }
        java.util.Collections.sort(got);
        assertEquals("[fam0/1, fam3/1, far0/0, far3/0, soon0/0]", got.toString());
        assertEquals("3 天后到期（" + new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(far)) + "）", CycleReminder.dueText(far, 3));
        // With an empty title, the reminder title falls back to the category name; category 4 is
        // 水电气话.
        assertEquals("水电气话", CycleReminder.titleOf(db.byId(idSoon)));   // no title: the category names it
        CycleReminder.setOn(app, false);
        CycleReminder.scheduleAll(app);
        assertEquals(0, alarms().size());
    }

    // ---- helpers ----

    private void addMonthly(MainActivity a, String amount, String title) {
        a.findViewById(R.id.btnAdd).performClick();
        Ui.idle();
        View form = Ui.dialogWith("记一笔").getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.etAmount)).setText(amount);
        ((EditText) form.findViewById(R.id.etTitle)).setText(title);
        Spinner cyc = form.findViewById(R.id.spCycle);
        // Position 1 is checked to be 每月 before selecting it, so a reordered cycle list fails here
        // rather than giving a silently wrong bill.
        assertEquals("每月", cyc.getItemAtPosition(1));
        cyc.setSelection(1);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    private CyclesActivity openCycles(MainActivity a) {
        Ui.mine(a, "周期固定支出");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(CyclesActivity.class.getName(), it.getComponent().getClassName());
        // Robolectric does not launch the started intent, so the test builds CyclesActivity from
        // that intent itself.
        CyclesActivity c = Robolectric.buildActivity(CyclesActivity.class, it).setup().get();
        Ui.idle();
        return c;
    }

    /** Taps the bill row that starts with {@code label}. */
    private static void row(CyclesActivity c, String label) { Ui.tap(c.findViewById(R.id.listCyc), label); }

    /** Sets the wheels of the latest 选择日期 dialog and presses 确定. */
    private void pickDate(Calendar to) {
        AlertDialog d = Ui.dialogWith("选择日期");
        // The wheels are taken in view order as year, month and day. Calendar months are 0-based,
        // hence the +1.
        List<View> w = all(d.getWindow().getDecorView(), NumberPicker.class);
        ((NumberPicker) w.get(0)).setValue(to.get(Calendar.YEAR));
        ((NumberPicker) w.get(1)).setValue(to.get(Calendar.MONTH) + 1);
        ((NumberPicker) w.get(2)).setValue(to.get(Calendar.DAY_OF_MONTH));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Pre-order depth-first collection of every view that is an instance of k, including v itself.
     */
    private static List<View> all(View v, Class<?> k) {
        List<View> out = new ArrayList<>();
        if (k.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), k));
        return out;
    }

    private Db.Rec pending() {
        List<Db.Rec> p = Db.get(app).listPendingCycles(0);
        assertEquals(1, p.size());
        return p.get(0);
    }

    private static String sum(CyclesActivity c) { return ((TextView) c.findViewById(R.id.tvCycSum)).getText().toString(); }

    private static String screen(CyclesActivity c) { return Ui.text(c.getWindow().getDecorView()); }

    private org.robolectric.shadows.ShadowAlarmManager am() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    private NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /** Scheduled alarms, earliest first. */
    private List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> l = new ArrayList<>(am().getScheduledAlarms());
        // Sorted so that index 0 is always the earliest alarm, which for one bill is the
        // 3-days-ahead alarm.
        l.sort((x, y) -> Long.compare(x.triggerAtTime, y.triggerAtTime));
        return l;
    }

    /**
     * Steps back daysBefore days, then sets the time to 09:00:00.000. For example, due at 20:30 on
     * the 15th with off 3 gives 09:00 on the 12th; Calendar.add handles a month boundary.
     */
    private static long nineAm(long due, int daysBefore) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(due);
        c.add(Calendar.DAY_OF_MONTH, -daysBefore);
        c.set(Calendar.HOUR_OF_DAY, 9); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long at(int y, int mo, int d, int h, int mi) {
        // clear() zeroes the seconds and milliseconds. mo is 1-based and is converted to
        // Calendar's 0-based month.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    private static long day(int fromToday, int h, int mi) {
        // Counts from now by whole days, then fixes hour and minute with zero seconds, so these
        // times match the minute-level times the app stores.
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, fromToday);
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, mi); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
