/*
 * Handles two kinds of broadcast. Boot and package-replaced events reschedule every reminder
 * through CycleReminder.scheduleAll. A reminder alarm posts a notification for one pending
 * recurring record, read from the id, book, off and due extras. The record is reloaded from Db,
 * and the notification appears only if the record still exists, is not deleted, has status 0 and
 * has a cycle, reminders are on, and on API 33+ notification permission is granted. Tapping the
 * notification opens CyclesActivity for that book.
 */
package com.zalsaro.ledger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * 周期待记的提醒接收端。
 *
 * 提醒触发：弹一条系统通知，点了直接跳到周期待记页。
 * 开机/升级：重新排一遍闹钟。
 */
public class CycleAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (ctx == null || intent == null) return;
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            CycleReminder.scheduleAll(ctx);   // 重启/升级后把闹钟补回来
            return;
        }
        try {
            long id = intent.getLongExtra("id", 0L);
            int book = intent.getIntExtra("book", Db.BOOK_PERSONAL);
            // off defaults to 1 and is used only to build the due text.
            int off = intent.getIntExtra("off", 1);
            long due = intent.getLongExtra("due", 0L);
            // A missing id reads as the default 0 and ends quietly.
            if (id <= 0) return;
            // 这笔已被删、状态不是 0 或没有周期 → 不响
            Db.Rec r = Db.get(ctx).byId(id);
            if (r == null || r.deleted == 1 || r.status != Db.ST_PENDING) return;
            if (r.cycle == null || r.cycle.isEmpty()) return;
            // Without a due extra, the record's own time serves as the due time.
            if (due <= 0) due = r.time;
            if (!CycleReminder.isOn(ctx)) return;                        // 总开关关着
            if (Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) return;

            // Called before notifying, because the builder below posts to the cycle_due channel.
            CycleReminder.ensureChannel(ctx);
            // 点通知 → 直接进周期待记页
            Intent open = new Intent(ctx, CyclesActivity.class);
            open.putExtra("book", book);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Serves as both the PendingIntent request code and the notification id, so a repeat
            // alarm for the same record replaces its earlier notification; ids equal modulo 100000
            // share one slot.
            int reqCode = (int) (id % 100000L);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent;
            // FLAG_IMMUTABLE keeps the intent from being altered by whoever fires it.
            PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = "待缴 · " + CycleReminder.titleOf(r);
            String text = "¥ " + CycleReminder.money(r.amount) + " · " + CycleReminder.dueText(due, off);
            Notification n = new NotificationCompat.Builder(ctx, "cycle_due")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text + "\n打开后点「记本期」即可入帐"))
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is skipped when the service is unavailable.
            if (nm != null) nm.notify(reqCode, n);
        } catch (Throwable ignore) { /* 通知失败静默忽略 */ }
    }
}
