/*
 * Builds the Mine page and its maintenance actions. onMine assembles a status text from the
 * count(0) and count(1) totals and Store flags, then hands menu a label array and a Runnable
 * array. Every destructive action follows one path: a confirmation dialog, sometimes a typed gate,
 * then either a local clearBook or a Cloud call. The Cloud Cb results are posted back with
 * runOnUiThread before refresh and show touch the screen. Throughout, the labels treat book index
 * 0 as the personal book and 1 as the family book.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Forwarded as the "book" extra to the stats and cycles screens; it starts at 0, the index the
     * labels here use for the personal book.
     */
    private int book = 0;


    // 「我的」页：空间、家庭、提醒 + 一排按钮
    private void onMine() {
        StringBuilder sb = new StringBuilder();
        sb.append("版本：v").append(Update.localName(this)).append("\n");
        long meliao = Db.get(this).count(0);
        sb.append("个人记账：").append(meliao).append(" 笔\n");
        // The family block appears only when inFamily is true; famRole 0 prints the admin label
        // and any other value prints the member label.
        if (Store.inFamily(this)) {
            sb.append("家庭：").append(Store.famName(this))
                    .append("（").append(Store.famRole(this) == 0 ? "管理员" : "成员").append("）\n")
                    .append("邀请码：").append(Store.famCode(this)).append("\n")
                    .append("家庭记账：").append(Db.get(this).count(1)).append(" 笔\n");
        } else {
            sb.append("家庭账本：未加入\n");
        }
        // Without a space, the sync line shows the not-enabled text instead of a space label.
        if (Store.hasSpace(this)) {
            sb.append("空间码：").append(Store.spaceLabel(this)).append("\n");
        } else {
            sb.append("云同步：未开通\n");
        }
        sb.append("设备标识：").append(Store.myUid(this)).append("\n");
        if (Store.inFamily(this)) sb.append("家庭码：").append(Store.famCode(this)).append("\n");
        // Read once, so the reminder label shows the state at the moment the menu is built. The
        // two arrays passed to menu pair by index, so the i-th label runs the i-th Runnable, and
        // both must keep the same length and order.
        boolean on = CycleReminder.isOn(this);
        // 提醒按钮的文字直接显示当前开关状态
        menu("我的", sb.toString(), new String[]{
                        "收支统计",
                        "周期固定支出",
                        "周期提醒：" + (on ? "开（提前 3 天 + 当天 9:00）" : "关"),
                        "AI 识图设置",
                        "同步自检",
                        "清空数据",
                        "清理云端已删",
                        "检查更新",
                        "家庭账本",
                        "故障日志"},
                new Runnable[]{this::openStats, this::openCycles, this::toggleCycleRemind,
                        this::openAiSettings, this::syncDiag, this::askClearAll, this::askCleanDeleted,
                        this::checkUpdate, this::openFamily, this::showCrashLog});
    }

    // 清理云端已删：确认后让云端彻底删掉个人账本里的软删行
    private void askCleanDeleted() {
        // Guard before any dialog: with no space, nothing is sent to Cloud.
        if (!Store.hasSpace(this)) { toast("还没开通云同步，云端没有数据"); return; }
        new AlertDialog.Builder(this)
                .setTitle("清理云端已删记录")
                .setMessage("把云端里「已删除」的记录**彻底删掉**（软删行），云端只留有效账单。\n\n"
                        + "⚠️ 请先让**所有设备都同步过一次**，否则没同步过的手机会一直留着本地副本。\n"
                        + "（本机数据不受影响）")
                .setPositiveButton("确认清理", (dd, ww) -> {
                    toast("正在清理…");
                    // The callbacks are wrapped in runOnUiThread so show always runs on the main
                    // thread, whatever thread Cb is invoked on.
                    Cloud.cleanDeleted(this, new Cloud.Cb() {
                        @Override public void onOk(String msg) { runOnUiThread(() -> show("清理完成", msg)); }
                        @Override public void onFail(String err) { runOnUiThread(() -> show("清理失败", err)); }
                    });
                }).setNegativeButton("取消", null).show();
    }

    // 清理家庭云端已删：同上，作用于家庭账本，完成后刷新
    private void askCleanFamilyDeleted() {
        // Unlike the personal variant, there is no space or family check before the dialog.
        new AlertDialog.Builder(this)
                .setTitle("清理家庭云端已删记录")
                .setMessage("把家庭云端里「已删除」的记录彻底删掉。\n\n"
                        + "⚠️ 请先让家里**所有设备都同步过一次**，否则没同步过的手机会留着本地副本。")
                .setPositiveButton("确认清理", (dd, ww) -> {
                    toast("正在清理…");
                    Cloud.familyCleanDeleted(this, new Cloud.Cb() {
                        @Override public void onOk(String msg) {
                            // refresh runs before show so the family list is redrawn behind the
                            // result dialog; the personal cleanup does not refresh.
                            runOnUiThread(() -> { refresh(); show("清理完成", msg); });
                        }
                        @Override public void onFail(String err) { runOnUiThread(() -> show("清理失败", err)); }
                    });
                }).setNegativeButton("取消", null).show();
    }

    // 一键清空：先要求输入「清空」两个字，再选择只清本机还是本机 + 云端一起清
    private void askClearAll() {
        Db db = Db.get(this);
        long meliao = db.count(0);
        long jiating = db.count(1);
        // Only famRole 0 may clear the family data in the cloud; members are offered the local
        // clear for that book.
        boolean canCloud = Store.inFamily(this) && Store.famRole(this) == 0; // 管理员才清得动全家
        // Returns early only when both counts are zero; for example, 0 personal and 3 family still
        // continues to the dialog.
        if (meliao == 0 && jiating == 0) { toast("本机已经是空的"); return; }

        // The same scope text is shown in the gate and again in the choice dialog, so both report
        // identical counts.
        final String scope = "将清空：\n"
                + "· 个人账本 " + meliao + " 笔" + (Store.hasSpace(this) ? "（本机 + 云端）" : "（仅本机，未开通云同步）") + "\n"
                + "· 家庭账本 " + jiating + " 笔"
                + (canCloud ? "（本机 + 云端全家）" : (Store.inFamily(this) ? "（你是普通成员，只能清本机）" : "（未加入家庭）")) ;

        EditText inp = new EditText(this);
        inp.setHint("请输入「清空」两个字");
        inp.setInputType(InputType.TYPE_CLASS_TEXT);
        inp.setPadding(40, 30, 40, 30);
        // The positive button gets a null listener here and its real handler is attached after
        // show.
        AlertDialog gate = new AlertDialog.Builder(this)
                .setTitle("一键清空")
                .setMessage(scope + "\n\n"
                        + "⚠️ 云端数据会同时删除，其他设备下次同步后也会变空。\n"
                        + "⚠️ 这步不可恢复，请先导出 Excel 备份。\n\n"
                        + "确认请在下面输入「清空」：")
                .setView(inp)
                .setPositiveButton("确认清空", null)
                .setNegativeButton("取消", null).create();
        gate.show();

        // Counts and admin flag are captured as they were when the dialog opened, and doClearAll
        // decides with these snapshot values.
        final boolean fAdmin = canCloud;
        final long fM = meliao, fJ = jiating;
        // A listener set directly on the button replaces the default auto-dismiss, so wrong input
        // keeps the dialog open. getButton needs show() to have run first.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The text is trimmed, so " 清空 " with surrounding spaces passes, while any other word
            // only toasts.
            if (!"清空".equals(inp.getText().toString().trim())) {
                toast("请输入「清空」两个字再点确认");
                return;
            }
            gate.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle("选择清空方式")
                    .setMessage(scope)
                    .setPositiveButton("只清本机", (d, w) -> doClearLocalOnly())
                    .setNeutralButton("本机 + 云端一起清", (d, w) -> doClearAll(fAdmin, fM, fJ))
                    .setNegativeButton("取消", null).show();
        });
    }

    // 只清本机：云端不动，下次同步时云端数据会被拉回
    private void doClearLocalOnly() {
        Db db = Db.get(this);
        // Both books are cleared locally and no Cloud call is made.
        db.clearBook(0); db.clearBook(1);
        refresh();
        show("本机已清空",
                "个人账本和家庭账本的本机数据都已删除，云端没有动。\n\n"
                        + "⚠️ 下次「云同步 / 家庭同步」时，云端的数据会重新拉回到本机。\n"
                        + "想彻底清干净，请用「本机 + 云端一起清」。");
    }

    // 先清个人；家庭管理员且家庭账本有数据时，再接着清家庭
    private void doClearAll(boolean fAdmin, long fM, long fJ) {
        toast("正在清空…");
        // The personal cloud clear is always attempted first, and the family clear happens only
        // inside its success branch. An admin with fJ = 5 gets both clears; a member, or fJ = 0,
        // gets the personal clear alone.
        Cloud.personalClear(this, new Cloud.Cb() {
            @Override public void onOk(String msg) {
                runOnUiThread(() -> {
                    // If the personal clear fails, onFail below shows the error and the family
                    // book is never touched.
                    if (fAdmin && fJ != 0) {
                        Cloud.familyClear(MainActivity.this, new Cloud.Cb() {
                            @Override public void onOk(String m2) {
                                runOnUiThread(() -> { refresh();
                                    show("清空完成", msg + "\n" + m2); });
                            }
                            @Override public void onFail(String err) {
                                // 个人已清空，只有家庭这边失败
                                runOnUiThread(() -> { refresh();
                                    // Both messages are joined so the user sees the personal
                                    // success alongside the family error.
                                    show("个人已清空，家庭清空失败", msg + "\n" + err); });
                            }
                        });
                    } else {
                        refresh();
                        show("清空完成", msg);
                    }
                });
            }
            @Override public void onFail(String err) {
                // The failure path does not call refresh, because nothing is known to have
                // changed.
                runOnUiThread(() -> show("清空失败", err));
            }
        });
    }

    // 只清家庭账本，不碰个人账本
    private void askClearFamilyOnly() {
        // Only the count(1) total matters here; an empty family book exits before any dialog.
        long jiating = Db.get(this).count(1);
        if (jiating == 0) { toast("家庭账本已经是空的"); return; }
        EditText inp = new EditText(this);
        inp.setHint("请输入「清空」两个字");
        inp.setInputType(InputType.TYPE_CLASS_TEXT);
        inp.setPadding(40, 30, 40, 30);
        AlertDialog gate = new AlertDialog.Builder(this)
                .setTitle("清空家庭账本")
                .setMessage("将清空家庭账本 " + jiating + " 笔（本机 + 云端全家）。\n\n"
                        + "⚠️ 全家设备下次同步后都会变空，这步不可恢复。\n\n"
                        + "确认请输入「清空」：")
                .setView(inp)
                .setPositiveButton("确认清空", null)
                .setNegativeButton("取消", null).create();
        gate.show();
        // The same typed gate as askClearAll: the button's own listener keeps the dialog open
        // until the text matches.
        gate.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!"清空".equals(inp.getText().toString().trim())) {
                toast("请输入「清空」两个字再点确认");
                return;
            }
            gate.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle("选择清空方式")
                    .setMessage("家庭账本共 " + jiating + " 笔")
                    .setPositiveButton("只清本机", (d, w) -> {
                        // A local-only clear touches book 1 alone and leaves the personal book
                        // intact.
                        Db.get(this).clearBook(1);
                        refresh();
                        show("本机家庭账本已清空",
                                "云端没有动。\n⚠️ 下次「家庭同步」会把全家的账重新拉回来，想彻底清干净请用「本机 + 云端一起清」。");
                    })
                    .setNeutralButton("本机 + 云端一起清", (d, w) -> {
                        toast("正在清空家庭账本…");
                        // There is no admin check on this path, unlike askClearAll's canCloud.
                        Cloud.familyClear(MainActivity.this, new Cloud.Cb() {
                            @Override public void onOk(String msg) {
                                runOnUiThread(() -> { refresh(); show("清空完成", msg); });
                            }
                            @Override public void onFail(String err) {
                                runOnUiThread(() -> show("清空失败", err));
                            }
                        });
                    })
                    .setNegativeButton("取消", null).show();
        });
    }

    private void syncDiag() {
        toast("正在自检…");
        // The ping result is shown as the diagnostic body; a failure goes straight to the error
        // dialog.
        Cloud.ping(this, new Cloud.Cb() {
            @Override public void onOk(final String msg) {
                // 在后台线程里补上家庭账本按创建人的统计，再回主线程显示
                new Thread(() -> {
                    final StringBuilder sb = new StringBuilder(msg);
                    if (Store.inFamily(MainActivity.this)) appendCloudByCreator(sb);
                    runOnUiThread(() -> show("同步自检 · 服务器正常", sb.toString()));
                }, "diag").start();
            }
            @Override public void onFail(String err) {
                runOnUiThread(() -> show("同步自检 · 服务器异常", err));
            }
        });
    }

    private void openStats() {
        startActivity(new Intent(this, StatsActivity.class).putExtra("book", book));
    }

    // 周期提醒开关：切换后重新安排提醒；开启时在 Android 13 及以上申请通知权限
    private void toggleCycleRemind() {
        // The new state is stored before ensureChannel and scheduleAll run, so scheduling sees the
        // flipped value for both on and off.
        boolean now = !CycleReminder.isOn(this);
        CycleReminder.setOn(this, now);
        CycleReminder.ensureChannel(this);
        CycleReminder.scheduleAll(this);
        // Notification permission is a runtime permission from API 33. It is requested only when
        // turning reminders on and not already granted; the request code 9001 is passed as is.
        if (now && Build.VERSION.SDK_INT >= 33) {
            try {
                if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9001);
            } catch (Throwable ignore) {}
        }
        toast(now ? "周期提醒已开启：到期前 3 天与当天早上 9:00 各提醒一次"
                : "周期提醒已关闭");
    }

    private void openCycles() {
        startActivity(new Intent(this, CyclesActivity.class).putExtra("book", book));
    }

    // 故障日志：显示崩溃堆栈，可复制或清空
    private void showCrashLog() {
        String log = App.readLog(this);
        // A null or whitespace-only log shows a menu with empty label and action arrays.
        if (log == null || log.trim().isEmpty()) {
            menu("故障日志", "暂无崩溃记录。\n\n如果刚才确实闪退/弹回首页，麻烦再操作一次复现，然后回到这里查看。",
                    new String[]{}, new Runnable[]{});
            return;
        }
        // 只显示最后 4000 字符
        String shown = log.length() > 4000 ? log.substring(log.length() - 4000) : log;
        menu("故障日志",
                "下面是崩溃堆栈，点「复制日志」发给我即可。\n（只看开头三行就能确认是哪个版本的包）\n\n" + shown,
                new String[]{"复制日志", "清空日志"},
                new Runnable[]{ () -> copy("crash", App.readLog(this)),
                        () -> { App.clearLog(this); toast("已清空"); } });
    }
}
