/*
 * Provides the ledger's add/edit entry dialog and the sync menu for the personal or family book,
 * depending on the `book` field. `openEdit` inflates a form and keeps its state (time, type) in
 * one-element arrays that its listeners share. Clipboard text, AI recognition, the wheel pickers
 * and the type tabs all write into that form, and the Save button reads it back into `Db`.
 * `onSync` branches on `book` and on whether a family or space is set up, then hands work to
 * `Cloud` and shows results on the UI thread.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {

    /**
     * Records currently listed; `openEdit` reads the record to edit by its position here, so a
     * position must index this list as it stands.
     */
    private final List<Db.Rec> data = new ArrayList<>();
    /** 0=个人账目 1=家庭账目。 */
    private int book = 0;

    /**
     * A `pos` of 0 or more edits `data.get(pos)`, and any negative `pos` opens a blank form for a
     * new record, so `r` is null then and every use of `r` is guarded by `pos >= 0`.
     */
    private void openEdit(int pos) {
        Db.Rec r = pos >= 0 ? data.get(pos) : null;
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        TextView tvExp = v.findViewById(R.id.tvExp), tvInc = v.findViewById(R.id.tvInc);
        EditText etAmount = v.findViewById(R.id.etAmount);
        Spinner spCat = v.findViewById(R.id.spCat);
        EditText etTitle = v.findViewById(R.id.etTitle);
        Spinner spCycle = v.findViewById(R.id.spCycle);
        EditText etNote = v.findViewById(R.id.etNote);
        TextView tvTime = v.findViewById(R.id.tvTime);
        TextView tvDate = v.findViewById(R.id.tvDate);
        View rowTime = v.findViewById(R.id.rowTime);
        View rowDate = v.findViewById(R.id.rowDate);

        // A one-element array lets the picker, paste and save lambdas all change the same
        // timestamp, which a plain local could not do. It starts from the record's time when
        // editing, otherwise from now.
        final long[] t = {pos >= 0 ? r.time : System.currentTimeMillis()};
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
        tvDate.setText(df.format(new java.util.Date(t[0])));
        tvTime.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(new java.util.Date(t[0])));

        // Held in an array for the same reason as `t`: the tab clicks, `fill` and Save all share
        // this expense/income flag.
        final int[] typeSel = {pos >= 0 ? r.type : 0}; // 0支出 1收入
        etAmount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // 周期：第一项「无（普通账）」，后面跟 CYCLES
        String[] cycleLabels = new String[Db.CYCLES.length + 1];
        // Slot 0 means no cycle, so spinner position i maps to `Db.CYCLES[i - 1]`. With three
        // cycles there are four labels, and position 2 picks `CYCLES[1]`.
        cycleLabels[0] = "无（普通账）";
        System.arraycopy(Db.CYCLES, 0, cycleLabels, 1, Db.CYCLES.length);
        ArrayAdapter<String> csa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cycleLabels);
        csa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCycle.setAdapter(csa);

        // Rebuilds the category adapter for the current type, which resets the category spinner.
        // Any category selection must therefore be made after this runs, as `fill` and the edit
        // backfill do.
        Runnable refreshTabs = () -> {
            boolean exp = typeSel[0] == 0;
            tvExp.setBackgroundResource(exp ? R.drawable.bg_tab_on : R.drawable.bg_tab_off);
            tvExp.setTextColor(exp ? Color.WHITE : Color.parseColor("#4A5563"));
            tvInc.setBackgroundResource(exp ? R.drawable.bg_tab_off_inc : R.drawable.bg_tab_on);
            tvInc.setTextColor(exp ? Color.parseColor("#A32D2D") : Color.WHITE);
            String[] cats = exp ? Db.EXP_CATS : Db.INC_CATS;
            ArrayAdapter<String> ca = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cats);
            ca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCat.setAdapter(ca);
        };

        // ===== 粘贴识别：剪贴板 → PasteParse 填金额/收支/分类（+AI 精修）=====
        View rowPaste = v.findViewById(R.id.rowPaste);
        View rowAi = v.findViewById(R.id.rowAi);
        // Applies a parse result to the form. Type always changes, amount and time only when
        // positive, and category only when its index fits the list for the parsed type. Note and
        // title are filled only if the user left them blank.
        Consumer<PasteParse.Result> fill = res -> {
            typeSel[0] = res.type;
            refreshTabs.run();
            if (res.amountFen > 0) { etAmount.setText(fromFen(res.amountFen)); etAmount.setSelection(etAmount.getText().length()); }
            String[] names = (res.type == 1) ? Db.INC_CATS : Db.EXP_CATS;
            if (res.catIndex >= 0 && res.catIndex < names.length) spCat.setSelection(res.catIndex);
            if ((etNote.getText() == null ? "" : etNote.getText().toString().trim()).isEmpty()
                    && !res.note.isEmpty()) etNote.setText(res.note);
            if ((etTitle.getText() == null ? "" : etTitle.getText().toString().trim()).isEmpty()
                    && res.title != null && !res.title.isEmpty()) etTitle.setText(res.title);
            if (res.time > 0) {
                t[0] = res.time; tvDate.setText(df.format(new java.util.Date(t[0])));
                tvTime.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(new java.util.Date(t[0])));
            }
            toast((res.type == 1 ? "收入" : "支出") + " · " + res.catName
                    + (res.catMatched ? "" : "（没认准，可手选）")
                    + (res.amountFen > 0 ? " · " + fromFen(res.amountFen) + (res.amountFrom.isEmpty() ? "" : "（" + res.amountFrom + "）") : " · 没识别到金额"));
        };
        // Takes only the first clip item, coerced to text. A missing clipboard service or an empty
        // clip both end in the empty-clipboard dialog.
        rowPaste.setOnClickListener(vv -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            CharSequence cs = (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                    && cm.getPrimaryClip().getItemCount() > 0)
                    ? cm.getPrimaryClip().getItemAt(0).coerceToText(this) : null;
            String raw = cs == null ? "" : cs.toString().trim();
            if (raw.isEmpty()) { show("剪贴板是空的", "先在微信/支付宝里长按那条支付通知复制，再回来点这里。\n\n也可以点下面的「图片识别」，直接识别截图。"); return; }
            PasteParse.Result res = PasteParse.parse(raw);
            // When the rules found no amount and AI is not configured, the form is left untouched.
            // The raw text is shown instead, cut to 200 characters, so a 250-character clip shows
            // its first 200 plus an ellipsis.
            if (res.amountFen <= 0 && !AiConfig.ready(this)) {   // 规则没中 + 没配 AI → 不污染表单
                show("没识别到金额", "剪贴板里的内容：\n" + (raw.length() > 200 ? raw.substring(0, 200) + "…" : raw)
                        + "\n\n建议：复制整条支付通知（含金额那行）再试；\n或在「我的 → AI 识图设置」填个 Key，让 AI 兜底。");
                return;
            }
            // The rule result fills the form first. An AI recheck, if the parse asks for it and AI
            // text checking is enabled, reuses the same `fill` consumer to apply its refinement.
            fill.accept(res);
            if (res.needsAi && AiConfig.ready(this) && AiConfig.textCheck(this)) aiRecheck(raw, res, fill);
        });
        // Image recognition needs AI configured. Without it, the user is offered the settings
        // screen instead of the picker.
        rowAi.setOnClickListener(vv -> {
            if (!AiConfig.ready(this)) {
                new AlertDialog.Builder(this).setTitle("先配置 AI 识图")
                        .setMessage("AI 识图需要先选模型并填 API Key（Key 只存在本机）。\n\n当前：暂无 Key")
                        .setPositiveButton("去设置", (d, w) -> openAiSettings()).setNegativeButton("取消", null).show();
                return;
            }
            pickImage(fill);
        });

        // Only year, month and day change, so the time of day is kept. The picker's month is
        // 1-based and Calendar's is 0-based, and the day is clamped to the month's length, so 31
        // picked for a 30-day month becomes 30.
        rowDate.setOnClickListener(vv -> {
            java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(t[0]);
            WheelDialog.pickDate(this, c, picked -> {
                java.util.Calendar nc = java.util.Calendar.getInstance(); nc.setTimeInMillis(t[0]);
                nc.set(java.util.Calendar.YEAR, picked[0]); nc.set(java.util.Calendar.MONTH, picked[1] - 1);
                int maxDay = nc.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                nc.set(java.util.Calendar.DAY_OF_MONTH, Math.min(picked[2], maxDay));
                t[0] = nc.getTimeInMillis();
                tvDate.setText(df.format(new java.util.Date(t[0])));
            });
        });
        // Only hour and minute change, and seconds are zeroed. The label is built from the picked
        // values rather than from `t`.
        rowTime.setOnClickListener(vv -> {
            java.util.Calendar c = java.util.Calendar.getInstance(); c.setTimeInMillis(t[0]);
            WheelDialog.pickTime(this, c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), picked -> {
                java.util.Calendar nc = java.util.Calendar.getInstance(); nc.setTimeInMillis(t[0]);
                nc.set(java.util.Calendar.HOUR_OF_DAY, picked[0]); nc.set(java.util.Calendar.MINUTE, picked[1]);
                nc.set(java.util.Calendar.SECOND, 0);
                t[0] = nc.getTimeInMillis();
                tvTime.setText(String.format(java.util.Locale.CHINA, "%02d:%02d", picked[0], picked[1]));
            });
        });

        tvExp.setOnClickListener(vv -> { typeSel[0] = 0; refreshTabs.run(); });
        tvInc.setOnClickListener(vv -> { typeSel[0] = 1; refreshTabs.run(); });
        // Runs before the edit backfill so that the category adapter exists when the saved
        // category is selected.
        refreshTabs.run();

        // 编辑态：回填现有数据
        if (pos >= 0) {
            etAmount.setText(fromFen(r.amount));
            etAmount.setSelection(etAmount.getText().length());
            etNote.setText(r.note);
            etTitle.setText(r.title == null ? "" : r.title);
            String[] cats = (typeSel[0] == 0) ? Db.EXP_CATS : Db.INC_CATS;
            if (r.cat >= 0 && r.cat < cats.length) spCat.setSelection(r.cat);
            // 周期回填到 spinner 位置
            int cycleIdx = 0;
            if (r.cycle != null && !r.cycle.isEmpty()) {
                for (int i = 0; i < Db.CYCLES.length; i++) {
                    if (Db.CYCLES[i].equals(r.cycle)) { cycleIdx = i + 1; break; }
                }
            }
            spCycle.setSelection(cycleIdx);
        }

        // 底部按钮：普通对话框，删除可用；编辑态用中性按钮触发二次确认。
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(pos >= 0 ? "修改这一笔" : (book == 1 ? "记一笔（家庭）" : "记一笔"))
                .setView(v)
                .setPositiveButton("保存", null)
                .setNegativeButton("取消", null)
                .setNeutralButton(pos >= 0 ? "删除" : null, null)
                .create();
        // Buttons are wired after `show()` because `getButton` has no button to return before the
        // dialog is shown. A listener set this way also stops the automatic dismiss, so a failed
        // check keeps the form open.
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            // An amount that converts to zero or less, including empty input, is rejected and the
            // dialog stays open.
            long amt = toFen(etAmount.getText() == null ? "" : etAmount.getText().toString());
            if (amt <= 0) { toast("请输入金额"); return; }
            int cat = spCat.getSelectedItemPosition();
            // The spinner reports a negative position when nothing is selected; that case is
            // stored as category 0.
            if (cat < 0) cat = 0;
            String note = etNote.getText() == null ? "" : etNote.getText().toString().trim();
            String title = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
            int cyc = spCycle.getSelectedItemPosition();
            String cycle = (cyc > 0 && cyc <= Db.CYCLES.length) ? Db.CYCLES[cyc - 1] : "";
            Db ldb = Db.get(this);
            // An update leaves the record's book as it was. New family records carry this user's
            // uid and name, while new personal records get empty creator fields.
            if (pos >= 0) {
                ldb.update(r.id, typeSel[0], amt, cat, note, t[0], title, cycle);
            } else if (book == 1) {
                ldb.addWithCycle(typeSel[0], amt, cat, note, t[0], 1, title, cycle, Store.myUid(this), Store.myName(this));
            } else {
                ldb.addWithCycle(typeSel[0], amt, cat, note, t[0], 0, title, cycle, "", "");
            }
            dlg.dismiss();
            refresh();
        });
        if (pos >= 0) {
            // Deleting is blocked only for a family-book record with a non-empty creator who is
            // not this user, when the family role is not 0. Records with an empty creator pass
            // this check.
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(b -> {
                if (r.book == 1 && Store.famRole(this) != 0
                        && !r.creator.isEmpty() && !r.creator.equals(Store.myUid(this))) {
                    toast("这笔是" + (r.creatorName.isEmpty() ? "其他成员" : r.creatorName) + "记的，只有本人或管理员能改");
                    return;
                }
                // Asks for confirmation, then soft-deletes by id, closes the edit dialog and
                // refreshes the list.
                new AlertDialog.Builder(this).setTitle("删除这笔")
                        .setMessage("删除后不可恢复，下次同步也会从云端一并删掉。确定吗？")
                        .setPositiveButton("删除", (d, w) -> { Db.get(this).softDelete(r.id); dlg.dismiss(); refresh(); })
                        .setNegativeButton("取消", null).show();
            });
        }
    }

    /** 「同步」按钮：家庭副页同步家庭账本；个人页同步个人账本。 */
    private void onSync() {
        // The family book needs a family; without one the family screen opens instead of syncing.
        // Results are shown through `runOnUiThread` because they arrive in callbacks.
        if (book == 1) {   // 家庭：同步家庭账本
            if (!Store.inFamily(this)) { openFamily(); return; }
            toast("正在同步家庭账本…");
            Cloud.familySync(this, new Cloud.Cb() {
                @Override
                public void onOk(String r) { runOnUiThread(() -> { show("家庭同步完成", r); refresh(); }); }
                @Override
                public void onFail(String e) { runOnUiThread(() -> show("家庭同步失败", e)); }
            });
            return;
        }
        // 个人（未接入空间）：弹流程说明——开通新空间 / 已有空间码接入
        if (!Store.hasSpace(this)) {
            menu("云同步",
                "先把账目存到你自己的服务器：\nhttps://ledger.example/jyb/api.php\n\n"
                + "· 开通：申请一个新空间，会拿到 8 位空间码\n"
                + "· 接入：已有空间码（换手机 / 换空间）就输进来",
                new String[]{"开通新空间", "输入空间码"},
                new Runnable[]{ () -> {
                    toast("正在申请空间…");
                    // Inside the anonymous callback, `this` is the callback, so the copy action
                    // uses `MainActivity.this` as the context.
                    Cloud.register(this, new Cloud.Cb() {
                        @Override
                        public void onOk(String r) { runOnUiThread(() -> { refresh();
                            menu("开通成功", r + "\n\n建议现在就复制空间码存好，换手机时要用。",
                                 new String[]{"复制空间码","开始同步"},
                                 new Runnable[]{ () -> copy("空间码", Store.getCode(MainActivity.this)), () -> doPersonalSync() }); }); }
                        @Override
                        public void onFail(String e) { runOnUiThread(() -> show("开通失败", e)); }
                    });
                }, () -> askJoinSpace() });
            return;
        }
        // 个人（已在某空间）：立即同步 / 复制空间码 / 换空间码
        menu("云同步",
            "当前空间：" + Store.spaceLabel(this) + "\n\n"
            + "· 立即同步：本机账目传上去，再拉回来核对\n"
            + "· 换空间码：接入另一个空间（会先只拉取，不覆盖云端）\n"
            + "· 导出 Excel 备份：生成 .xlsx，可直接发微信/QQ/邮件",
            new String[]{"复制空间码", "立即同步", "设置空间备注", "整理重复", "导出 Excel 备份", "导入 Excel", "换空间码"},
            new Runnable[]{ () -> copy("空间码", Store.getCode(this)), () -> doPersonalSync(),
                            () -> askSpaceNote(), () -> askDedupe(), () -> exportExcel(), () -> pickExcel(), () -> askJoinSpace() });
    }

}
