/*
 * The recurring-bills screen for one book (the "book" extra, default 0). The list shows the
 * pending recurring rows from Db.listPendingCycles, soonest first, then a header row and the
 * recently recorded ones from Db.listRecentCycles; tvCycSum shows the pending count and the
 * expense total.
 * Tapping a pending row offers 记本期 (Db.cycleDone now, which also schedules the next period),
 * 跳过本期 (Db.cycleSkip) and 修改 (amount, title and due date through Db.updateCycle). Every change
 * reloads the list and reschedules the reminders through CycleReminder.scheduleAll.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// 周期固定支出：待记列表 + 最近已记
public class CyclesActivity extends AppCompatActivity {
    private int book = Db.BOOK_PERSONAL;   // 0个人 1家庭
    private TextView tvCycSum;
    private ListView listCyc;
    /** Rows behind the list by position: the pending rows first; the header and done rows follow. */
    private final List<Db.Rec> pending = new ArrayList<>();
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_cycles);
        book = getIntent().getIntExtra("book", Db.BOOK_PERSONAL);
        tvCycSum = findViewById(R.id.tvCycSum);
        listCyc = findViewById(R.id.listCyc);
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        // Only pending rows react; the header and the done rows sit below them.
        listCyc.setOnItemClickListener((p, v, pos, id) -> { if (pos < pending.size()) openRow(pending.get(pos)); });
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        Db db = Db.get(this);
        pending.clear();
        pending.addAll(db.listPendingCycles(book));
        List<String> lines = new ArrayList<>();
        long total = 0;
        for (Db.Rec r : pending) {
            if (r.type == Db.EXP) total += r.amount;   // 合计只算支出
            lines.add(line("", r, " 到期 · "));
        }
        List<String> done = new ArrayList<>();
        for (Db.Rec r : db.listRecentCycles(book, 20)) {
            if (r.status == Db.ST_PENDING) continue;   // listRecentCycles also returns pending rows
            done.add(line("✓ ", r, " 已记 · "));
        }
        if (!done.isEmpty()) { lines.add("—— 最近已记 ——"); lines.addAll(done); }
        tvCycSum.setText(pending.isEmpty() ? "暂无周期账单：记一笔时选「每月」等周期即可"
                : "待记 " + pending.size() + " 笔 · 合计 ¥ " + CycleReminder.money(total));
        listCyc.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    /** 一行两排：标题与金额，日期与周期。 */
    private String line(String mark, Db.Rec r, String when) {
        return mark + CycleReminder.titleOf(r) + "   " + (r.type == Db.EXP ? "-" : "+") + "¥ " + CycleReminder.money(r.amount)
                + "\n" + df.format(new Date(r.time)) + when + r.cycle;
    }

    /** 数据变了：重载列表并重排提醒。 */
    private void changed() {
        load();
        CycleReminder.scheduleAll(this);
    }

    private void openRow(Db.Rec r) {
        // Same rule as the main screen: the family book is a read-only mirror of personal books.
        if (book == Db.BOOK_FAMILY) { toast("家庭账本只读：请在个人账本操作周期账单"); return; }
        new AlertDialog.Builder(this)
                .setTitle(CycleReminder.titleOf(r) + " · ¥ " + CycleReminder.money(r.amount))
                .setItems(new String[]{"记本期", "跳过本期", "修改"}, (d, w) -> {
                    if (w == 0) {
                        Db.get(this).cycleDone(r.id, System.currentTimeMillis(), r.amount, r.cat, r.note);
                        toast("已记入账本");
                    } else if (w == 1) {
                        Db.get(this).cycleSkip(r.id);
                        toast("已跳过本期");
                    } else { edit(r); return; }
                    changed();
                })
                .setNegativeButton("取消", null).show();
    }

    // 修改：金额、标题、到期日（日期改了保留原来的时刻）
    private void edit(Db.Rec r) {
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (18 * d);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(pad, pad / 2, pad, 0);
        EditText etAmt = new EditText(this); etAmt.setHint("金额");
        etAmt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAmt.setText(MainActivity.fromFen(r.amount));
        EditText etTitle = new EditText(this); etTitle.setHint("标题（可空）"); etTitle.setText(r.title);
        TextView tvDate = new TextView(this); tvDate.setTextSize(16); tvDate.setPadding(0, pad / 2, 0, pad / 2);
        final long[] t = {r.time};
        tvDate.setText("到期日：" + df.format(new Date(t[0])));
        tvDate.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(t[0]);
            WheelDialog.pickDate(this, c, picked -> {
                // WheelDialog gives a real date; the time of day stays.
                Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(t[0]);
                nc.set(picked[0], picked[1] - 1, picked[2]);
                t[0] = nc.getTimeInMillis();
                tvDate.setText("到期日：" + df.format(new Date(t[0])));
            });
        });
        box.addView(etAmt); box.addView(etTitle); box.addView(tvDate);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("修改周期账单").setView(box)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        // Wired after show() so that an empty amount keeps the dialog open.
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            long amt = MainActivity.toFen(etAmt.getText().toString());
            if (amt <= 0) { toast("请输入金额"); return; }
            Db.get(this).updateCycle(r.id, amt, r.cat, etTitle.getText().toString().trim(), t[0]);
            dlg.dismiss();
            toast("已保存");
            changed();
        });
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
