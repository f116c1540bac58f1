/*
 * Runs the family shared-ledger features of the main screen: syncing with the cloud, clearing
 * old-format family records, copying the personal book into the family book, showing one family
 * record, leaving or dismissing a family, and listing members for role changes. Each action opens
 * an AlertDialog, then calls the local Db or an asynchronous Cloud call. Cloud callbacks switch
 * back with runOnUiThread before they show a result dialog or refresh the list. The book and data
 * fields are shared state: clearLocalFamily resets book to 0 and drops every family row. The
 * dialog texts tell users to import their personal records first and run the family sync
 * afterwards.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Selected book, matching the values passed to Db.count and clearBook; clearLocalFamily sets
     * this and Store's copy to 0 together so they stay in step.
     */
    private int book = 0; // 0 个人 / 1 家庭
    /**
     * Rows behind the visible list; showFamilyDetail indexes into it by list position.
     */
    private final List<Db.Rec> data = new ArrayList<>();

    // ---------- 我 / 家庭共用：同步 ----------
    private void doFamilySync() {
        // 同步前先清理本机遗留的旧版家庭记录
        int purged = Db.get(this).purgeLegacyFamilyUids();
        // Refresh only when rows were actually purged, so the list stops showing them while the
        // cloud sync is still running.
        if (purged > 0) refresh();

        toast(purged > 0 ? "正在同步（已清理 " + purged + " 笔旧记录）…" : "正在同步家庭账本…");
        // Both callbacks move to the UI thread before showing dialogs or refreshing, because views
        // may only be touched on the main thread.
        Cloud.familySync(this, new Cloud.Cb() {
            @Override
            public void onOk(String msg) { runOnUiThread(() -> { show("家庭同步完成", msg); refresh(); }); }
            @Override
            public void onFail(String reason) { runOnUiThread(() -> show("家庭同步失败", reason)); }
        });
    }

    // ---------- 旧版遗留数据修复：清掉云端旧版格式的家庭记录 ----------
    private void askFixOldFamily() {
        new AlertDialog.Builder(this)
            .setTitle("修复旧版记录")
            .setMessage("如果出现「一台手机能看到对方的账、另一台看不到」，通常是旧版编号撞车造成的。\n\n" +
                "点「开始修复」会清掉云端**旧版格式**的家庭记录（新版记录不受影响）。\n" +
                "清理后请在**每台手机**上依次做：\n" +
                "① 家庭 → 同步我的账到家庭　② 家庭同步\n\n" +
                "现在开始吗？")
            .setPositiveButton("开始修复", (d, w) -> {
                toast("正在清理旧版记录…");
                // This changes only cloud data: there is no refresh on success, and the success
                // text tells the user to redo the import and the family sync on every phone.
                Cloud.cleanOldFamily(this, new Cloud.Cb() {
                    @Override
                    public void onOk(String msg) { runOnUiThread(() -> show(
                        "修复完成", msg + "\n\n接下来请在**每台手机**上：\n① 家庭 → 同步我的账到家庭\n② 家庭同步\n\n" +
                        "做完两台手机就能互相看到全部账单了。")); }
                    @Override
                    public void onFail(String reason) { runOnUiThread(() -> show("修复失败", reason)); }
                });
            })
            .setNegativeButton("取消", null)
            .show();
    }

    // ---------- 把“我名下”的个人账同步到家庭一次（改了金额/备注不会重复变两笔）----------
    private void importPersonalToFamily() {
        if (!Store.inFamily(this)) { toast("还没加入家庭账本"); return; }
        // Count of book 0 (personal); with zero records the method stops before any dialog is
        // shown.
        long total = Db.get(this).count(0);
        if (total == 0) { toast("个人账本还没有账单，先在个人账本记账"); return; }

        new AlertDialog.Builder(this)
            .setTitle("同步我的账到家庭")
            .setMessage("会把**你个人账本的 " + total + " 笔**同步到家庭账本：\n" +
                "· 家庭里你名下多出来的（个人账已删）会被移除\n" +
                "· 改了金额/备注的会更新，不会变成两笔\n" +
                "· **其他成员导入的账不受任何影响**\n\n" +
                "家庭里显示的记录人：" + (Store.getSpaceName(this).isEmpty()
                    ? "「" + Store.myName(this) + "」（还没设空间备注）" : "「" + Store.getSpaceName(this) + "」") +
                "\n\n现在同步吗？")
            .setPositiveButton("开始同步", (d, w) -> {
                // 先把家庭里我名下记录的记录人名字刷新成当前名字
                String who = Store.getSpaceName(this);
                // Name fallback: an empty space name means records are labelled with myName
                // instead, matching the name previewed in the dialog.
                if (who.isEmpty()) who = Store.myName(this);
                // Renaming comes before the sync, so records the sync leaves untouched still end
                // up showing the current name.
                Db.get(this).refreshMyFamilyName(Store.myUid(this), who);

                // The result is read as three counters in order: added, updated, removed, as in
                // the message below.
                int[] r = Db.get(this).syncPersonalToFamily(Store.myUid(this), who);
                refresh();
                show("同步完成", "新增 " + r[0] + " 笔 · 更新 " + r[1] + " 笔 · 移除 " + r[2] + " 笔\n\n" +
                    "家庭账本现在共 " + Db.get(this).count(1) +
                    " 笔。\n下一步点「家庭同步」，把你这部分推到云端给家人看。");
            })
            .setNegativeButton("取消", null)
            .show();
    }

    // ---------- 看家庭账单：去了哪、谁记的 ----------
    private void showFamilyDetail(int pos) {
        // Guards against a stale position, for example after a refresh has shrunk data.
        if (pos < 0 || pos >= data.size()) return;
        Db.Rec r = data.get(pos);
        // A stored category name on the record wins; otherwise the name is looked up from type and
        // cat.
        String catName = (r.catName != null && !r.catName.isEmpty())
            ? r.catName : Db.catName(r.type, r.cat);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

        StringBuilder msg = new StringBuilder();
        // Only type 1 counts as income and gets "+"; any other type is shown as an expense with
        // "-".
        msg.append(r.type == 1 ? "+" : "-").append("¥ ").append(fromFen(r.amount));
        msg.append("\n\n时间：").append(df.format(new Date(r.time)));
        msg.append("\n备注：").append((r.note != null && !r.note.isEmpty()) ? r.note : "（无）");
        msg.append("\n");
        String who = (r.creatorName != null && !r.creatorName.isEmpty()) ? r.creatorName : "";
        // Calling equals on myUid means a null creator simply gives false.
        boolean mine = Store.myUid(this).equals(r.creator);
        if (who.isEmpty()) msg.append("来源：这条来自一个未命名空间");
        else msg.append("来源：这条是「").append(who).append("」记录的").append(mine ? "（就是你）" : "");

        new AlertDialog.Builder(this)
            .setTitle(catName + " · " + (r.type == 1 ? "收入" : "支出"))
            .setMessage(msg.toString())
            .setPositiveButton("关闭", null)
            .setNeutralButton("查看来源", (d, w) -> show("家庭账本是怎么来的",
                "家庭账本是**只读汇总**，不能在这里直接记账或改账。\n\n" +
                "· 数据来源：每个人把自己「个人账本」的账同步进来\n" +
                "· 要改某笔：到**个人账本**改好，再回家庭账本点「同步我的账到家庭」\n" +
                "· 每人一份，互不影响；别人导入的账你看得到、改不了"))
            .show();
    }

    // ============ 家庭：离开 / 解散 ============

    /** 退出家庭账本。所有人都能「退出」（只清本机）；管理员另外还能「解散家庭」。 */
    private void askExitFamily() {
        // Role 0 is treated as admin throughout this file, both here and in doExitFamily.
        boolean isAdmin = Store.famRole(this) == 0;
        String code = Store.famCode(this);
        // Family record count taken when the dialog opens; it is passed into askDismiss only for
        // its warning text.
        long n = Db.get(this).count(1);

        String text = isAdmin
            ? "「退出」只清本机：家庭和其他人的账都还在，以后凭邀请码还能回来。\n\n" +
              "「解散」是彻底删除：全家的账、成员、家庭本身全部抹掉，不可恢复。\n" +
              "建了不用的空家庭，要用「解散」删掉，否则会占满「最多 3 个家庭」的名额。"
            : "「退出」只清本机：家庭和其他人的账都还在，以后凭邀请码还能回来。\n\n" +
              "（「解散家庭」只有管理员能做，你是普通成员。）";

        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("退出家庭账本")
            .setMessage(text)
            .setPositiveButton(isAdmin ? "退出（只清本机）" : "退出", (d, w) -> doExitFamily())
            .setNegativeButton("取消", null);
        // The dismiss button is added only for admins; other members see just exit and cancel.
        if (isAdmin) b.setNeutralButton("解散家庭", (d, w) -> askDismiss(code, n));
        b.show();
    }

    private void doExitFamily() {
        // 普通成员先通知服务端退出；其余情况只清本机
        if (Store.inFamily(this) && Store.famRole(this) != 0) {
            toast("正在退出…");
            Cloud.familyLeave(this, new Cloud.Cb() {
                @Override
                public void onOk(String msg) { runOnUiThread(() -> {
                    clearLocalFamily();
                    show("已退出家庭账本", msg + "\n\n已切回个人账本。");
                }); }
                @Override
                public void onFail(String reason) { runOnUiThread(() -> {
                    // 服务端失败也清掉本机的家庭数据
                    clearLocalFamily();
                    show("已退出（本机）", "服务端返回：" + reason + "\n\n本机已切回个人账本，家庭那边可能还留着你的成员记录。");
                }); }
            });
            return;
        }
        clearLocalFamily();
        // Reached only by admins or when not in a family, yet the text always speaks to an admin.
        toast("已退出家庭账本（本机）\n\n你是管理员，家庭还在；要彻底删除请用「解散家庭」。");
    }

    private void clearLocalFamily() {
        Store.clearFamily(this);
        Store.setBook(this, 0);
        book = 0;
        // 本机的家庭账目全部清掉
        Db.get(this).clearBook(1);
        // Refresh runs last, after book and the rows are reset, so the list redraws from the
        // personal book.
        refresh();
    }

    /** 解散家庭：一次性删除账目、成员和家庭本身。 */
    private void askDismiss(String code, long n) {
        final EditText input = new EditText(this);
        input.setHint("在这里输入家庭码 " + code);
        // The caps flag plus toUpperCase below mean a code typed in lower case is still sent in
        // upper case.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setPadding(40, 30, 40, 30);

        new AlertDialog.Builder(this)
            .setTitle("解散家庭账本")
            .setMessage("这会一次性删除：\n" +
                "· 全家的账目（本机看到 " + n + " 笔，其他成员的可能更多）\n" +
                "· 全部成员\n" +
                "· 家庭本身，邀请码 " + code + " 失效\n\n" +
                "删除后不可恢复。确定就输入上面的家庭码确认。")
            .setView(input)
            .setPositiveButton("确认解散", (d, w) -> {
                // There is no local check against code; the trimmed, upper-cased text goes to
                // familyDismiss as typed, and only blank input is rejected here.
                String typed = input.getText() == null ? "" : input.getText().toString().trim().toUpperCase();
                if (typed.isEmpty()) { toast("请输入家庭码确认"); return; }
                toast("正在解散…");
                Cloud.familyDismiss(this, typed, new Cloud.Cb() {
                    @Override
                    public void onOk(String msg) { runOnUiThread(() -> {
                        clearLocalFamily();
                        show("已解散家庭账本", msg + "\n\n已切回个人账本，「最多 3 个家庭」的名额已释放。");
                    }); }
                    @Override
                    public void onFail(String reason) { runOnUiThread(() -> show("解散失败", reason)); }
                });
            })
            .setNegativeButton("取消", null)
            .show();
    }

    // ---------- 管理员：成员管理 ----------
    private void askMemberRole() {
        toast("正在读取成员…");
        Cloud.familyMembers(this, r -> runOnUiThread(() -> {
            // Checks run in order: load failure, then not admin, then empty member list; each
            // shows a message and returns.
            if (!r.ok) { show("读取失败", r.msg); return; }
            if (!r.admin) { show("没有权限", "只有管理员可以调整成员角色"); return; }
            if (r.members.isEmpty()) { show("成员管理", "这个家庭里还没有成员"); return; }

            String[] items = new String[r.members.size()];
            for (int i = 0; i < items.length; i++) {
                String[] m = r.members.get(i);
                // Each member is an array of uid, name and role, where role "0" means admin.
                boolean admin = "0".equals(m[2]);
                boolean mine  = m[0].equals(Store.myUid(this));
                items[i] = (admin ? "👑 " : "👤 ")
                    + (m[1] == null || m[1].isEmpty() ? "未命名" : m[1])
                    + (mine ? "（我）" : "")
                    + (admin ? "　管理员" : "　普通成员");
            }
            new AlertDialog.Builder(this)
                .setTitle("成员管理")
                .setItems(items, (d, which) -> {
                    // which matches the member index because items was built from members in the
                    // same order.
                    String[] m = r.members.get(which);
                    askSetRole(m[0], m[1], "0".equals(m[2]));
                })
                .setNegativeButton("取消", null)
                .show();
        }));
    }

}
