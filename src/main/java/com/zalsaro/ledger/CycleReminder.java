/*
 * Reminders for pending recurring rows. A saved switch (off until turned on) decides whether any
 * alarm stays. scheduleAll first cancels the alarms it set last time (their count is kept in
 * SharedPreferences, so cancelling also works after a restart), then, when the switch is on, sets
 * two alarms for each pending recurring row of both books: 3 days before its due day and on the
 * due day, each at 9:00, skipping times already past. Each alarm is a broadcast to
 * CycleAlarmReceiver carrying the extras id, book, off (days before: 3 or 0) and due (ms).
 */
package com.zalsaro.ledger;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// 周期待记提醒：总开关 + 闹钟排程 + 通知文字
public final class CycleReminder {
    private static final String N = "cycle_remind";
    /** Alarm request codes run from BASE to BASE + n - 1, n being the saved count. */
    private static final int BASE = 31000;
    private CycleReminder() {}
    private static SharedPreferences sp(Context c) { return c.getApplicationContext().getSharedPreferences(N, Context.MODE_PRIVATE); }

    public static boolean isOn(Context c) { return sp(c).getBoolean("on", false); }
    public static void setOn(Context c, boolean on) { sp(c).edit().putBoolean("on", on).apply(); }

    /** 通知渠道 cycle_due（Android 8 起必须先建渠道才能发通知）。 */
    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(
                new NotificationChannel("cycle_due", "周期待缴提醒", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** 先撤掉上次排的闹钟；开关开着时，为两本账的每笔周期待记排「提前 3 天」和「当天」两次 9:00 提醒。 */
    public static void scheduleAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        SharedPreferences p = sp(c);
        int old = p.getInt("n", 0);
        for (int i = 0; i < old; i++) am.cancel(pi(c, BASE + i, new Intent(c, CycleAlarmReceiver.class)));
        int n = 0;
        if (isOn(c)) {
            long now = System.currentTimeMillis();
            for (int book = Db.BOOK_PERSONAL; book <= Db.BOOK_FAMILY; book++) {
                for (Db.Rec r : Db.get(c).listPendingCycles(book)) {
                    for (int off : new int[]{3, 0}) {
                        Calendar at = Calendar.getInstance(); at.setTimeInMillis(r.time);
                        at.add(Calendar.DAY_OF_MONTH, -off);
                        at.set(Calendar.HOUR_OF_DAY, 9); at.set(Calendar.MINUTE, 0);
                        at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
                        if (at.getTimeInMillis() <= now) continue;   // 已过的时间点不排
                        Intent it = new Intent(c, CycleAlarmReceiver.class)
                                .putExtra("id", r.id).putExtra("book", r.book)
                                .putExtra("off", off).putExtra("due", r.time);
                        PendingIntent pi = pi(c, BASE + n++, it);
                        // Inexact alarms need no exact-alarm permission; the idle variant still fires in Doze.
                        if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
                        else am.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
                    }
                }
            }
        }
        p.edit().putInt("n", n).apply();
    }

    private static PendingIntent pi(Context c, int code, Intent it) {
        return PendingIntent.getBroadcast(c, code, it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 通知标题用：有标题用标题，否则用分类名。 */
    public static String titleOf(Db.Rec r) {
        if (r.title != null && !r.title.trim().isEmpty()) return r.title.trim();
        // Db.catName always gives a name (its fallback is 其他), so the note is never needed here.
        return r.catName != null && !r.catName.isEmpty() ? r.catName : Db.catName(r.type, r.cat);
    }

    /** 分→「1,234.56」，与首页金额同一写法。 */
    public static String money(long fen) { return MainActivity.money(fen); }

    /** off=0 →「今天到期」；off=3 →「3 天后到期（12月21日）」。 */
    public static String dueText(long due, int off) {
        if (off <= 0) return "今天到期";
        return off + " 天后到期（" + new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(due)) + "）";
    }
}
