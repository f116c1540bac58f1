/*
 * Runs the family-ledger features of the main screen: creating or joining a family, showing the
 * family panel, syncing, and tidying duplicate family records. Each entry point opens an
 * AlertDialog, and its buttons call further methods here. Network work goes through Cloud
 * callbacks, which hop back with runOnUiThread before touching the UI. Family state is read from
 * Store, and local records are counted and changed through Db. Book 1 is the family book: joining
 * sets it, and the record counts here pass 1. Any change to local records is followed by
 * refresh().
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ListView list;

    /**
     * Which book is shown. It starts at 0, and onFamilyChanged sets both this field and the stored
     * value to 1.
     */
    private int book = 0;

    /* ============ 家庭账本 ============ */

    private void openFamily() {
        // Someone not in a family gets the create-or-join choice. Only members reach the panel.
        if (!Store.inFamily(this)) {
            new AlertDialog.Builder(this).setTitle("家庭账本")
                    .setMessage("创建一个家庭，或凭邀请码加入。加入后，全家人的账会自动合并，顶部可以切换「个人 / 家庭」。")
                    .setPositiveButton("创建家庭", (di, i) -> askCreateFamily())
                    .setNeutralButton("输入邀请码", (di, i) -> askJoinFamily())
                    .setNegativeButton("取消", null).show();
            return;
        }
        familyPanel();
    }

    private void askCreateFamily() {
        EditText et = new EditText(this);
        et.setHint("家庭名称，例如：老王家");
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(this).setTitle("创建家庭账本")
                .setMessage("创建后你是管理员，可以邀请家人加入。")
                .setView(et).setPositiveButton("创建", (di, i) -> {
                    // A blank or missing name does not block creation. It falls back to the
                    // default family name.
                    String name = et.getText() == null ? "" : et.getText().toString().trim();
                    if (name.isEmpty()) name = "我的家庭";
                    toast("正在创建…");
                    // onFamilyChanged wraps its work in runOnUiThread, so it does not matter which
                    // thread this callback runs on.
                    Cloud.familyCreate(this, name, fam -> onFamilyChanged(fam));
                })
                .setNegativeButton("取消", null).show();
    }

    private void askJoinFamily() {
        EditText et = new EditText(this);
        et.setHint("8 位邀请码，例如 ABCD2345");
        // The caps flag only asks the keyboard for capitals. The code is passed on as typed,
        // trimmed, with no length check.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(this).setTitle("加入家庭账本")
                .setMessage("输入家人给的 8 位邀请码。加入后，全家人的账会合并到一起。")
                .setView(et).setPositiveButton("加入", (di, i) -> {
                    String code = et.getText() == null ? "" : et.getText().toString().trim();
                    // An empty code stops here without any network call. The dialog still closes.
                    if (code.isEmpty()) { toast("请输入邀请码"); return; }
                    toast("正在加入…");
                    Cloud.familyJoin(this, code, fam -> onFamilyChanged(fam));
                })
                .setNegativeButton("取消", null).show();
    }

    /** 创建/加入成功后：切到家庭账本、刷新、提示邀请码 */
    private void onFamilyChanged(Cloud.Fam fam) {
        runOnUiThread(() -> {
            // On failure the message is shown and the book selection is left as it was.
            if (!fam.ok) { show("家庭账本", fam.msg); return; }
            // The field and the stored book are both set before refresh(), so the list switches to
            // the family book.
            book = 1;
            Store.setBook(this, 1);
            refresh();
            // The title depends on fam.admin. A creator sees "family created". A joiner with
            // fam.name "老王家" sees "joined「老王家」".
            menu(fam.admin ? "家庭账本已创建" : "已加入「" + fam.name + "」",
                    "邀请码：" + fam.code + "\n\n把这串码发给家人，他们输入后即可加入。"
                            + "\n现在可以点「家庭同步」把账目合并。",
                    new String[]{"复制邀请码", "家庭同步"},
                    new Runnable[]{
                            () -> copy("家庭邀请码", Store.famCode(this)),
                            () -> {
                                toast("正在同步家庭账本…");
                                // Both outcomes hop back to the UI thread. Only success refreshes
                                // the list, because only then did local records change.
                                Cloud.familySync(this, new Cloud.Cb() {
                                    @Override public void onOk(String json) {
                                        runOnUiThread(() -> { show("家庭同步完成", json); refresh(); });
                                    }
                                    @Override public void onFail(String msg) {
                                        runOnUiThread(() -> show("家庭同步失败", msg));
                                    }
                                });
                            }
                    });
        });
    }

    /** 家庭面板：看邀请码 / 成员 / 同步 / 退出 */
    private void familyPanel() {
        toast("正在读取成员…");
        // The panel is built inside the member callback, so it appears only after the fetch
        // returns. It is still built when the fetch fails, with the failure text added.
        Cloud.familyMembers(this, fam -> runOnUiThread(() -> {
            StringBuilder m = new StringBuilder();
            m.append("家庭：").append(Store.famName(this)).append("\n");
            m.append("邀请码：").append(Store.famCode(this)).append("\n");
            // Role 0 is shown as administrator. Any other value is shown as member.
            m.append("我的角色：").append(Store.famRole(this) == 0 ? "管理员" : "成员").append("\n");
            m.append("本机家庭账目：").append(Db.get(this).count(1)).append(" 笔");
            // Zero or a negative value means the family book has never been synced. Otherwise the
            // count from the last sync is shown.
            m.append("　云端：").append(Store.lastFamCloud(this) <= 0 ? "还没同步过"
                    : (Store.lastFamCloud(this) + " 笔（上次同步）")).append("\n");
            m.append("本机设备标识：").append(Store.myUid(this)).append("\n");
            // A successful fetch with no members adds no member section at all.
            if (fam.ok && !fam.members.isEmpty()) {
                m.append("\n成员（").append(fam.members.size()).append("）：\n");
                for (String[] x : fam.members) {
                    // Each member row is uid, name and role. Role "0" gets the crown, an empty
                    // name shows as "member", and a uid equal to this device's is marked as "me".
                    m.append("0".equals(x[2]) ? "  👑 " : "  👤 ")
                            .append(x[1] == null || x[1].isEmpty() ? "成员" : x[1])
                            .append(x[0].equals(Store.myUid(this)) ? "（我）" : "")
                            .append("\n");
                }
            } else if (!fam.ok) {
                m.append("\n成员读取失败：").append(fam.msg).append("\n");
            }
            m.append("\n个人账本里的账想并进家庭？点下面「导入个人账目」。");
            m.append("\n\n不用这个家庭了？「退出家庭」里可以「解散」——彻底删掉并释放名额（一个账号最多建 3 个家庭，废弃的也占名额）。");
            // 管理员多出成员管理、清理和修复等选项
            String[] opts = (fam.ok && fam.admin)
                    ? new String[]{"复制邀请码", "家庭同步", "整理重复", "同步我的账到家庭",
                                   "成员管理", "清理云端已删", "修复旧版记录", "退出 / 解散"}
                    : new String[]{"复制邀请码", "家庭同步", "整理重复", "同步我的账到家庭", "退出家庭"};
            // Labels and actions are built in the same order, so label i pairs with action i. Add
            // or remove entries in both arrays together.
            Runnable[] acts = (fam.ok && fam.admin) ? new Runnable[]{
                    () -> copy("家庭邀请码", Store.famCode(this)),
                    () -> doFamilySync(),
                    () -> askDedupeFamily(),
                    () -> importPersonalToFamily(),
                    () -> askMemberRole(),
                    () -> askCleanFamilyDeleted(),
                    () -> askFixOldFamily(),
                    () -> askExitFamily()
            } : new Runnable[]{
                    () -> copy("家庭邀请码", Store.famCode(this)),
                    () -> doFamilySync(),
                    () -> askDedupeFamily(),
                    () -> importPersonalToFamily(),
                    () -> askExitFamily()
            };
            menu("家庭账本", m.toString(), opts, acts);
        }));
    }

    /** 整理重复第一步：先说明规则，确认后再整理 */
    private void askDedupeFamily() {
        long total = Db.get(this).count(1);
        // An empty family book stops here with a toast, before any dialog.
        if (total == 0) { toast("家庭账本还没有账单"); return; }
        new AlertDialog.Builder(this).setTitle("整理重复")
                .setMessage("家庭账本共 " + total + " 笔，检查规则：\n\n"
                        + "· **确定重复**：同一个人记的、类型金额相同、同一分钟、备注一模一样\n"
                        + "　→ 直接删，保留带记录人名字的那条\n\n"
                        + "· **疑似重复**：金额时间相同但备注不同\n"
                        + "　→ 只列出来让你自己勾选，默认一个都不删\n\n"
                        + "· 不同人记的账**不会**互相判重（你和家人同额同备注的账都会保留）\n\n"
                        + "另外会顺手清掉旧版本遗留的「无记录人」记录。现在开始吗？")
                .setPositiveButton("开始整理", (di, i) -> runDedupeFamily())
                .setNegativeButton("取消", null).show();
    }

    /** 本机整理：清旧记录、删确定重复，再把疑似重复交给用户勾选 */
    private void runDedupeFamily() {
        Db db = Db.get(this);
        // Legacy records are purged before the strict pass, so they neither count as duplicates
        // nor get kept as survivors. strict[1] is the number deleted.
        int legacy = db.purgeLegacyFamilyUids();
        int[] strict = db.dedupeFamilyStrict();
        // The list refreshes after the automatic deletions and before suspects are searched, so
        // the user sees the trimmed book behind the next dialog.
        refresh();
        // Each inner list is one group of records that look alike but were not deleted
        // automatically.
        List<List<Db.Rec>> suspects = db.findFamilySuspects();
        StringBuilder msg = new StringBuilder();
        msg.append("已清理旧记录 ").append(legacy).append(" 笔 · 删除确定重复 ")
           .append(strict[1]).append(" 笔\n家庭账本现在 ")
           .append(db.count(1)).append(" 笔。");
        if (suspects.isEmpty()) {
            show("整理完成", msg.toString()
                    + "\n\n没有发现疑似重复。\n点「家庭同步」把结果同步给家人。");
            return;
        }
        // The summary so far is passed on as the header, so every final message from the selection
        // step repeats what was already cleaned.
        askFamilySuspects(suspects, msg.toString());
    }

    /** 疑似重复列表：让人自己勾选要删的 */
    private void askFamilySuspects(List<List<Db.Rec>> suspects, String head) {
        // Groups are flattened so that checkbox index j maps straight to flat.get(j). labels is
        // built in the same loop to keep the indexes aligned.
        java.util.List<Db.Rec> flat = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA);
        for (List<Db.Rec> g : suspects) {
            for (Db.Rec r : g) {
                flat.add(r);
                String who = (r.creatorName != null && !r.creatorName.trim().isEmpty())
                        ? r.creatorName.trim() : "未署名";
                String nt = (r.note != null && !r.note.trim().isEmpty())
                        ? r.note.trim() : "（无备注）";
                // Builds a two-line label, for example "03-05 12:30 · category · -12.50" followed
                // by the note and who recorded it. Type 1 gets a plus sign, every other type a
                // minus.
                labels.add(f.format(new java.util.Date(r.time)) + " · "
                        + Db.catName(r.type, r.cat) + " · "
                        + (r.type == 1 ? "+" : "-") + fromFen(r.amount)
                        + "\n　" + nt + " · " + who);
            }
        }
        // Starts all false, so nothing is selected unless the user ticks it. The listener keeps it
        // matching the dialog.
        final boolean[] checked = new boolean[flat.size()];
        new AlertDialog.Builder(this).setTitle("疑似重复 · 请勾选要删的")
                .setMultiChoiceItems(labels.toArray(new String[0]), checked,
                        (d, w, on) -> checked[w] = on)
                .setPositiveButton("删除勾选的", (di, i) -> {
                    java.util.List<Long> ids = new java.util.ArrayList<>();
                    for (int j = 0; j < flat.size(); j++) {
                        if (checked[j]) ids.add(flat.get(j).id);
                    }
                    // Pressing delete with nothing ticked removes nothing and only reports that.
                    if (ids.isEmpty()) {
                        show("没有勾选", head + "\n\n疑似重复一条都没删（本来就需要你自己判断）。");
                        return;
                    }
                    Db db = Db.get(this);
                    // The count shown comes from killFamilyByIds, not from the number of ids sent.
                    int n = db.killFamilyByIds(ids);
                    refresh();
                    show("已删除 " + n + " 笔", head
                            + "\n\n这些是**本机**的家庭记录（软删），别的手机会在下次"
                            + "「家庭同步」时收到删除。\n\n"
                            + "⚠️ 如果删完又在「同步我的账到家庭」后出现，说明它们在"
                            + "个人账本里还是两笔，需要去个人账本也用「整理重复」清一次。");
                })
                .setNegativeButton("都不删", (di, i) -> show("没有删", head + "\n\n疑似重复一条都没删。"))
                .show();
    }

    /** 直接整理家庭账本的重复记录，不先询问 */
    private void dedupeFamilyNow() {
        // No confirmation step: the deletion happens at once and only the returned count decides
        // which message appears.
        int n = Db.get(this).dedupeFamily();
        refresh();
        show(n > 0 ? "已整理重复 " + n + " 笔" : "没有发现重复",
                n > 0
                ? "保留的是最早记录的那笔，其余标记为删除。\n下次「家庭同步」会把删除同步给全家设备。"
                : "同一笔账在两台设备上各录了一次，才会重复。\n以后尽量固定在一台设备记账，或者记完立刻同步。");
    }

    /** 诊断：把云端按记录人统计的有效数 / 总行数追加到 m */
    private void appendCloudByCreator(StringBuilder m) {
        JSONObject o = Cloud.famDiag(this);
        // A null result adds a single failure line and stops, without any per-person section.
        if (o == null) { m.append("\n按人统计：读取失败\n"); return; }
        JSONArray g = o.optJSONArray("by_creator");
        // Each row's uid is compared with this value to mark the current user's row. A missing
        // "me" defaults to the empty string.
        String me = o.optString("me", "");
        m.append("\n云端按记录人统计：\n");
        if (g == null || g.length() == 0) {
            m.append("  （云端一条记录都没有）\n"); return;
        }
        for (int i = 0; i < g.length(); i++) {
            JSONObject it = g.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a line. The alive and total
            // values default to 0 when absent.
            if (it == null) continue;
            String nm = it.optString("name", "");
            String uid = it.optString("uid", "");
            m.append("  · ").append(nm.isEmpty() ? "（无备注）" : nm)
             .append("：有效 ").append(it.optInt("alive")).append(" 笔")
             .append(" / 共 ").append(it.optInt("total")).append(" 行");
            if (uid.equals(me)) m.append("  ← 我");
            m.append("\n");
        }
    }

}
