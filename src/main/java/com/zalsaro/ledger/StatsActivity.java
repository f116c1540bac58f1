/*
 * Shows ledger statistics for the personal or family book as a list of rows, in one of five modes:
 * by month, quarter or year, by category, or over a chosen date range with one row per day. Every
 * tap on the book switch, a tab, a range button or the category picker changes a field and then
 * calls repaint(). repaint() redraws the header controls, reloads all records through load() into
 * the shared rows list and allRecs, refreshes the adapter and rewrites the summary line. Tapping a
 * row opens a dialog built in code from allRecs and the same rows list, so a load must come before
 * any tap. Amounts are longs that money() formats as hundredths of a yuan.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds the view state (mode, book, range, category picks) in fields; rows and allRecs are rebuilt
 * from scratch on every repaint, so no list item outlives a reload.
 */
public class StatsActivity extends AppCompatActivity {

    /**
     * One list row. key is the sort and lookup key that rangeOf and showDayDetail parse or match,
     * and label is what the adapter shows. type and share stay -1 outside category mode, and the
     * adapter omits the percent whenever share is negative.
     */
    static class Row {
        String key;        // "2026-07" / "2026-Q2" / "2026"
        String label;      // "2026年7月" / "2026年第2季" / "2026年"
        long inc, exp;
        int count;
        int type = -1;     // 按分类模式：0=支出 1=收入
        int share = -1;    // 按分类模式：占本类总额比例 0~100

        /**
         * Can go negative; the adapter picks a different text colour in that case.
         */
        long bal() { return inc - exp; }
    }

    /**
     * Chooses both the loader used by load() and the layout used by StatsAdapter, and it also
     * indexes the tab array in paintTabs(), so tab order must follow these numbers.
     */
    private int mode = 0;       // 0月 1季 2年 3按分类 4按日期
    /**
     * Passed straight to Db.list; onCreate and the family tab only let it become 1 when
     * Store.inFamily is true.
     */
    private int book = Db.BOOK_PERSONAL;       // 0个人 1家庭

    // ===== 按日期 =====
    private int[] fromYmd = null;   // null = 不限制
    /**
     * Both ends are {year, month 1-12, day} arrays as built by ymdOf; loadByRange turns them into
     * whole-day millisecond bounds.
     */
    private int[] toYmd = null;     // null = 到今天
    /**
     * Compared with the quick-button tags in paintQuickBtn; an empty value leaves no quick button
     * lit.
     */
    private String rangeTag = "";   // "7" "30" "month" 或空（手选）
    private View rowBookS;
    private TextView tvSPersonal, tvSFamily, tvSummary, tvTabM, tvTabQ, tvTabY, tvTabC, tvTabD;
    private ListView listStats;
    private View rowDateRange;
    private TextView tvDateFrom, tvDateTo, tvRangeSum, tvCatPickTip;
    private TextView btnD7, btnD30, btnDMonth, btnDClear, btnCatPick;

    // ===== 日期范围内的"只看哪几类"（空 = 全部计入） =====
    private final Set<String> catPicked = new LinkedHashSet<>();

    /**
     * Shared by the adapter and the detail dialogs through list position, so a position is only
     * valid until the next load() clears and refills it.
     */
    private final List<Row> rows = new ArrayList<>();
    private StatsAdapter adapter;

    // 下钻明细用到的全量账目（由 load() 填入）
    private List<Db.Rec> allRecs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_stats);
        rowBookS   = findViewById(R.id.rowBookS);
        tvSPersonal= findViewById(R.id.tvSPersonal);
        tvSFamily  = findViewById(R.id.tvSFamily);
        tvSummary  = findViewById(R.id.tvSummary);
        tvTabM     = findViewById(R.id.tvTabM);
        tvTabQ     = findViewById(R.id.tvTabQ);
        tvTabY     = findViewById(R.id.tvTabY);
        tvTabC     = findViewById(R.id.tvTabC);
        tvTabD     = findViewById(R.id.tvTabD);
        listStats  = findViewById(R.id.listStats);
        rowDateRange = findViewById(R.id.rowDateRange);
        tvDateFrom = findViewById(R.id.tvDateFrom);
        tvDateTo   = findViewById(R.id.tvDateTo);
        tvRangeSum = findViewById(R.id.tvRangeSum);
        btnD7      = findViewById(R.id.btnD7);
        btnD30     = findViewById(R.id.btnD30);
        btnDMonth  = findViewById(R.id.btnDMonth);
        btnDClear  = findViewById(R.id.btnDClear);
        btnCatPick = findViewById(R.id.btnCatPick);
        tvCatPickTip = findViewById(R.id.tvCatPickTip);

        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
        tvSPersonal.setOnClickListener(v -> setBook(Db.BOOK_PERSONAL));
        tvSFamily.setOnClickListener(v -> {
            // 未入家庭：点了不切换，提示先去首页加入
            if (Store.inFamily(this)) setBook(Db.BOOK_FAMILY);
            else Toast.makeText(this, "还没加入家庭，先在首页「家庭」里加入", Toast.LENGTH_SHORT).show();
        });
        tvTabM.setOnClickListener(v -> setMode(0));
        tvTabQ.setOnClickListener(v -> setMode(1));
        tvTabY.setOnClickListener(v -> setMode(2));
        tvTabC.setOnClickListener(v -> setMode(3));
        tvTabD.setOnClickListener(v -> setMode(4));

        // 按日期条
        tvDateFrom.setOnClickListener(v -> pickRangeDate(true));
        tvDateTo.setOnClickListener(v -> pickRangeDate(false));
        btnD7.setOnClickListener(v -> setQuickRange("7"));
        btnD30.setOnClickListener(v -> setQuickRange("30"));
        btnDMonth.setOnClickListener(v -> setQuickRange("month"));
        btnDClear.setOnClickListener(v -> clearRange());
        btnCatPick.setOnClickListener(v -> openCatPick());

        // 带上传入的账本；家庭只认本设备已加入的家庭
        book = getIntent().getIntExtra("book", Db.BOOK_PERSONAL);
        if (book == Db.BOOK_FAMILY && !Store.inFamily(this)) book = Db.BOOK_PERSONAL;

        adapter = new StatsAdapter(this);
        listStats.setAdapter(adapter);
        // The click position indexes the same rows list the adapter draws, and showBreakdown
        // dispatches on the current mode.
        listStats.setOnItemClickListener((parent, view, position, id) -> showBreakdown(position));

        // The first repaint runs with mode 0, so the screen opens on month buckets.
        repaint();
    }

    /**
     * Leaves mode and date range as they are, so a date-range view keeps its dates after switching
     * books.
     */
    private void setBook(int b) {
        book = b;
        // 切账本时清掉分类勾选
        catPicked.clear();
        repaint();
    }

    private void setMode(int m) {
        mode = m;
        // 按日期：第一次点进来给个默认区间（最近 7 天），省得看到一张空表
        if (m == 4 && fromYmd == null && toYmd == null) {
            setQuickRange("7");
            return;
        }
        repaint();
    }

    /**
     * Order matters: load() must refill rows before notifyDataSetChanged and before the totals
     * below, and rangeExpCount is only current after load().
     */
    private void repaint() {
        paintBookRow();
        paintTabs();
        paintRangeBar();
        load();
        adapter.notifyDataSetChanged();
        long inc = 0, exp = 0; int cnt = 0;
        // Totals come from the rows, not from allRecs. Month mode keeps 24 rows and quarter mode
        // 12, so older records fall out of this sum, and in range mode only records that passed
        // the date and category filters are counted.
        for (Row r : rows) { inc += r.inc; exp += r.exp; cnt += r.count; }
        String bookName = (book == Db.BOOK_FAMILY) ? "家庭账本" : "个人账本";
        String head;
        if (mode == 4 && (fromYmd != null || toYmd != null)) {
            // 按日期：直接写清起止日期
            String f = fromYmd == null ? "最早" : fmtYmd(fromYmd);
            String t = toYmd == null ? "今天" : fmtYmd(toYmd);
            head = f + " ~ " + t + " · ";
        } else {
            head = bookName + " · ";
        }
        tvSummary.setText(head
                + "共 " + cnt + " 笔 · 收入 ¥ " + money(inc)
                + " · 支出 ¥ " + money(exp)
                + " · 结余 ¥ " + money(inc - exp));
        // 按日期：额外显示区间内一共花了多少
        if (mode == 4) {
            // Uses rangeExpCount, which loadByRange set during the load() call above.
            String pick = catPicked.isEmpty() ? "" : " · 只看 " + catPicked.size() + " 类";
            tvRangeSum.setText((fromYmd == null && toYmd == null ? "全部时间" : "这几天")
                    + "一共花了 ¥ " + money(exp) + "（" + rangeExpCount + " 笔支出）" + pick);
        }
    }

    /**
     * Each long[] is {sum, count} for one category name. The name comes from the record, then from
     * Db.catName, then falls back to a placeholder. Expense rows are appended before income rows.
     */
    private void loadByCat() {
        // 按分类模式不分日期，只按分类装一次 rows。
        Map<String, long[]> exp = new LinkedHashMap<>();
        Map<String, long[]> inc = new LinkedHashMap<>();
        for (Db.Rec r : allRecs) {
            String name = r.catName != null && !r.catName.isEmpty() ? r.catName
                    : Db.catName(r.type, r.cat);
            if (name == null || name.isEmpty()) name = "未分类";
            Map<String, long[]> m = r.type == Db.EXP ? exp : inc;
            long[] a = m.get(name);
            if (a == null) { a = new long[2]; m.put(name, a); }
            a[0] += r.amount; a[1] += 1;
        }
        // These per-type totals are the denominators for each row's share.
        long expTot = 0, incTot = 0;
        for (long[] a : exp.values()) expTot += a[0];
        for (long[] a : inc.values()) incTot += a[0];
        addCatRows(exp, Db.EXP, expTot);
        addCatRows(inc, Db.INC, incTot);
    }

    /**
     * Builds one sorted row per category of the given type and appends the group to rows. Every
     * preset name gets a row even with no records (count 0), and names found only in the records
     * are added after them with a fixed icon.
     */
    private void addCatRows(Map<String, long[]> map, int type, long total) {
        String[] base = type == Db.EXP ? Db.EXP_CATS : Db.INC_CATS;
        List<String[]> ordered = new ArrayList<>();   // {name, icon}
        // ordered.size() before the add equals this name's index in the preset table, so
        // Db.catIcon receives the table position.
        for (String c : base) ordered.add(new String[]{c, Db.catIcon(type, ordered.size())});
        // 账上还有不在预设表里的分类，照样要显示
        for (String n : map.keySet()) {
            boolean known = false;
            for (String[] o : ordered) if (o[0].equals(n)) { known = true; break; }
            if (!known) ordered.add(new String[]{n, "📦"});
        }

        List<Row> group = new ArrayList<>();
        for (String[] o : ordered) {
            long[] a = map.get(o[0]);
            Row r = new Row();
            r.label = o[1] + " " + o[0];
            r.exp = type == Db.EXP && a != null ? a[0] : 0;
            r.inc = type == Db.INC && a != null ? a[0] : 0;
            r.count = a == null ? 0 : (int) a[1];
            r.type = type;
            // Whole-number percent of the type's total, e.g. 25000 out of 100000 gives 25. It
            // stays -1 when the row has no amount or the total is zero.
            r.share = total > 0 && (r.exp + r.inc) > 0
                    ? (int) Math.round((r.exp + r.inc) * 100.0 / total) : -1;
            group.add(r);
        }
        // 金额大的排前面，一眼看出钱花哪了
        Collections.sort(group, (x, y) -> {
            long a = Math.abs(x.exp + x.inc), b = Math.abs(y.exp + y.inc);
            if (a != b) return a > b ? -1 : 1;
            return x.label.compareTo(y.label);
        });
        rows.addAll(group);
    }

    /**
     * Lists the records of the tapped category row, newest first, with a count and sum, in a
     * dialog.
     */
    private void showCatDetail(int position) {
        Row row = rows.get(position);
        // label 是 "图标 分类名"，把图标剥掉才好和账目的 catName 对上
        String cat = row.label.substring(row.label.indexOf(' ') + 1);
        int type = row.type;

        List<Db.Rec> hit = new ArrayList<>();
        for (Db.Rec r : allRecs) {
            String n = r.catName != null && !r.catName.isEmpty()
                    ? r.catName : Db.catName(r.type, r.cat);
            if (n == null) n = "未分类";
            if (n.equals(cat) && r.type == type) hit.add(r);
        }
        if (hit.isEmpty()) { Toast.makeText(this, "该分类暂无记录", Toast.LENGTH_SHORT).show(); return; }
        // Newest first, so the ten lines shown below are the most recent ones.
        hit.sort((x, y) -> Long.compare(y.time, x.time));

        // Density converts dp to pixels, e.g. 18dp at density 2.0 becomes 36px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (6 * d));

        long sum = 0;
        for (Db.Rec r : hit) sum += r.amount;
        TextView tv = new TextView(this);
        tv.setText((type == Db.EXP ? "支出" : "收入") + " · " + cat
                + "\n共 " + hit.size() + " 笔 · 合计 ¥ " + money(sum));
        tv.setTextSize(14f);
        tv.setTextColor(0xFF14304F);
        tv.setPadding(0, 0, 0, (int) (10 * d));
        box.addView(tv);

        // At most ten records are listed; the remainder is reported in a single trailing line.
        int show = Math.min(hit.size(), 10);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINA);
        for (int i = 0; i < show; i++) {
            Db.Rec r = hit.get(i);
            TextView line = new TextView(this);
            String note = r.note != null && !r.note.isEmpty() ? "（" + r.note + "）" : "";
            line.setText(sdf.format(new Date(r.time)) + "  " + money(r.amount) + note);
            line.setTextSize(13f);
            line.setTextColor(0xFF3D4B5C);
            line.setPadding(0, (int) (5 * d), 0, 0);
            box.addView(line);
        }
        if (hit.size() > show) {
            TextView more = new TextView(this);
            more.setText("…还有 " + (hit.size() - show) + " 笔，未全部列出");
            more.setTextSize(12f);
            more.setTextColor(0xFF8A97A6);
            more.setPadding(0, (int) (6 * d), 0, 0);
            box.addView(more);
        }

        new AlertDialog.Builder(this)
                .setTitle(cat)
                .setView(box)
                .setPositiveButton("关闭", null)
                .show();
    }

    // ====== tabs ======
    private void paintBookRow() {
        // 未入家庭：隐藏账本切换行
        boolean inF = Store.inFamily(this);
        // Without a family the switch row is hidden entirely, and book can only be 0 here.
        rowBookS.setVisibility(inF ? View.VISIBLE : View.GONE);
        // The personal and family buttons take opposite on/off backgrounds and text colours.
        boolean isFam = book == Db.BOOK_FAMILY;
        tvSPersonal.setBackgroundResource(isFam ? R.drawable.bg_book_off : R.drawable.bg_book_on);
        tvSPersonal.setTextColor(isFam ? 0xFFC7D6E5 : 0xFF14304F);
        tvSFamily.setBackgroundResource(isFam ? R.drawable.bg_book_on : R.drawable.bg_book_off);
        tvSFamily.setTextColor(isFam ? 0xFF14304F : 0xFFC7D6E5);
    }

    private void paintTabs() {
        // Array position equals the mode number, so index 3 is the category tab and 4 the date
        // tab.
        TextView[] tv = {tvTabM, tvTabQ, tvTabY, tvTabC, tvTabD};
        for (int i = 0; i < tv.length; i++) {
            boolean on = i == mode;
            tv[i].setBackgroundResource(on ? R.drawable.bg_stat_tab_on : R.drawable.bg_stat_tab_off);
            tv[i].setTextColor(on ? 0xFF14304F : 0xFFFFFFFF);
            tv[i].setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    private void paintRangeBar() {
        boolean on = mode == 4;
        rowDateRange.setVisibility(on ? View.VISIBLE : View.GONE);
        // Outside date mode the bar is hidden and its labels are not refreshed; they are rewritten
        // the next time mode 4 paints.
        if (!on) return;

        tvDateFrom.setText(fromYmd == null ? "开始日期" : fmtYmd(fromYmd));
        tvDateTo.setText(toYmd == null ? "结束日期" : fmtYmd(toYmd));

        paintQuickBtn(btnD7, "7");
        paintQuickBtn(btnD30, "30");
        paintQuickBtn(btnDMonth, "month");

        int picked = catPicked.size();
        btnCatPick.setText(picked == 0 ? "分类选择 · 全部计入"
                : "分类选择 · 只看 " + picked + " 类（其余已排除）");
        tvCatPickTip.setText(picked == 0
                ? "未勾选 = 全部计入；勾谁只统计谁。想排除某几类：全选后点掉它们"
                : "已选 " + picked + " 类 · 点上面可改选，点「清空」恢复全部计入");
    }

    private void paintQuickBtn(TextView b, String tag) {
        // Manual date picks set rangeTag to empty, so no quick button stays highlighted after one.
        boolean on = tag.equals(rangeTag);
        b.setBackgroundResource(on ? R.drawable.bg_stat_tab_on : R.drawable.bg_stat_tab_off);
        b.setTextColor(on ? 0xFF14304F : 0xFFFFFFFF);
    }

    /** 快捷区间：到今天为止，往前 N 天 / 本月 1 号起。 */
    private void setQuickRange(String tag) {
        // end is now and start is a copy; the two are shifted independently.
        Calendar end = Calendar.getInstance();
        Calendar start = (Calendar) end.clone();
        if ("month".equals(tag)) {
            // Month range runs from the first of the current month through today.
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            int days = "30".equals(tag) ? 30 : 7;
            // 含今天在内共 days 天：结束 days=7 → 起始往前 6 天
            start.add(Calendar.DAY_OF_MONTH, -(days - 1));
        }
        // Only year, month and day are kept; loadByRange widens them to the start of the first day
        // and the end of the last day.
        fromYmd = ymdOf(start);
        toYmd = ymdOf(end);
        rangeTag = tag;
        repaint();
    }

    /**
     * With both ends null, loadByRange uses 0 and Long.MAX_VALUE, so all records count.
     */
    private void clearRange() {
        fromYmd = null; toYmd = null; rangeTag = "";
        repaint();
    }

    // ====== 分类选择（日期范围内生效） ======

    /** 账目归到哪一类：优先存的中文名，缺省退回 cat 编号反查。 */
    private static String catNameOf(Db.Rec r) {
        // The same naming rule is used for the picker candidates and for the filter checks, so a
        // checked name matches exactly what the filter compares.
        String n = r.catName != null && !r.catName.isEmpty()
                ? r.catName : Db.catName(r.type, r.cat);
        return n == null || n.isEmpty() ? "未分类" : n;
    }

    /** 当前有没有在分类口径上做筛选（仅日期模式 + 勾了类）。 */
    private boolean catPickOn() {
        // Picks persist when leaving date mode but have no effect there.
        return mode == 4 && !catPicked.isEmpty();
    }

    /** 这一笔过不过分类关。没筛选 = 全过；筛了 = 只过勾中的类。 */
    private boolean catPickAllowed(Db.Rec r) {
        if (!catPickOn()) return true;
        return catPicked.contains(catNameOf(r));
    }

    /**
     * 分类多选框。候选 = 支出表 + 收入表，再补上账上实际存在、但不在两张表里的分类。
     */
    private void openCatPick() {
        // Candidate order is expense presets, then income presets, then extra names; checked[i],
        // boxes.get(i) and all.get(i) all follow this one order.
        List<String> exp = new ArrayList<>(), inc = new ArrayList<>(), ext = new ArrayList<>();
        Collections.addAll(exp, Db.EXP_CATS);
        Collections.addAll(inc, Db.INC_CATS);
        for (Db.Rec r : allRecs) {
            String n = catNameOf(r);
            // Collects each name seen in the records that is in neither preset list, once.
            if (!exp.contains(n) && !inc.contains(n) && !ext.contains(n)) ext.add(n);
        }
        List<String> all = new ArrayList<>();
        all.addAll(exp); all.addAll(inc); all.addAll(ext);
        // checked is a working copy; catPicked only changes when the dialog is confirmed, so
        // cancelling discards the edits.
        final boolean[] checked = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) checked[i] = catPicked.contains(all.get(i));

        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (6 * d));
        TextView tip = new TextView(this);
        tip.setText("未勾选 = 全部计入；勾谁只统计谁。\n想排除某几类：点「全选」，再点掉不要的。");
        tip.setTextSize(12f);
        tip.setTextColor(0xFF6B7A8D);
        tip.setPadding(0, 0, 0, (int) (10 * d));
        box.addView(tip);

        final List<CheckBox> boxes = new ArrayList<>();
        // 全选 / 清空
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView selectAll = quickBtn(d, "全选");
        TextView clear = quickBtn(d, "清空");
        row.addView(selectAll);
        row.addView(clear);
        box.addView(row);

        int idx = 0;
        // idx is carried across groups so that each checkbox's slot lines up with its name in all.
        idx = addCatGroup(box, "支出 · " + exp.size() + " 类", exp, idx, checked, boxes, d);
        idx = addCatGroup(box, "收入 · " + inc.size() + " 类", inc, idx, checked, boxes, d);
        if (!ext.isEmpty()) {
            addCatGroup(box, "账上其它分类 · " + ext.size() + " 类", ext, idx, checked, boxes, d);
        }

        // Both the array and the checkbox are updated; setChecked also fires the listener, which
        // writes the same value again.
        selectAll.setOnClickListener(v -> { for (int i = 0; i < all.size(); i++) { checked[i] = true; boxes.get(i).setChecked(true); } });
        clear.setOnClickListener(v -> { for (int i = 0; i < all.size(); i++) { checked[i] = false; boxes.get(i).setChecked(false); } });

        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        // A failure while building or showing the dialog is reported in a toast instead of
        // propagating.
        try {
            new AlertDialog.Builder(this)
                    .setTitle("分类选择 · 勾选 = 只看这些")
                    .setView(sv)
                    .setPositiveButton("确定", (dg, w) -> {
                        catPicked.clear();
                        for (int i = 0; i < all.size(); i++) if (checked[i]) catPicked.add(all.get(i));
                        repaint();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, "分类选择打不开：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Width 0 with weight 1 makes the two buttons share the row equally.
     */
    private TextView quickBtn(float d, String t) {
        TextView b = new TextView(this);
        b.setText(t);
        b.setTextSize(12f);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(0xFF14304F);
        int ph = (int) (14 * d), pv = (int) (7 * d);
        b.setPadding(ph, pv, ph, pv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, (int) (8 * d), (int) (8 * d));
        b.setLayoutParams(lp);
        b.setGravity(Gravity.CENTER);
        return b;
    }

    /**
     * Adds a heading and one checkbox per name and returns the next free index in checked, so the
     * caller can chain groups.
     */
    private int addCatGroup(LinearLayout box, String title, List<String> names, int idx,
                            boolean[] checked, List<CheckBox> boxes, float d) {
        TextView h = new TextView(this);
        h.setText(title);
        h.setTextSize(11f);
        h.setTextColor(0xFF8A97A8);
        h.setPadding(0, (int) (8 * d), 0, (int) (3 * d));
        box.addView(h);
        for (String n : names) {
            CheckBox cb = new CheckBox(this);
            cb.setText(n);
            cb.setTextSize(13f);
            cb.setTextColor(0xFF14304F);
            cb.setChecked(checked[idx]);
            final int i = idx;
            // i is copied per box so that each listener writes only its own slot.
            cb.setOnCheckedChangeListener((v, c) -> checked[i] = c);
            boxes.add(cb);
            box.addView(cb);
            idx++;
        }
        return idx;
    }

    private void pickRangeDate(boolean isFrom) {
        // Starts the wheel on the stored end of the range when one exists, otherwise on the
        // current time.
        Calendar init = Calendar.getInstance();
        int[] cur = isFrom ? fromYmd : toYmd;
        if (cur != null) {
            // clear() wipes the current time fields so only the set values remain.
            init.clear();
            init.set(cur[0], cur[1] - 1, cur[2], 12, 0, 0);
        }

        // The callback stores the chosen array as the new end of the range and then applies the
        // swap rule.
        WheelDialog.pickDate(this, init, ymd -> {
            if (isFrom) fromYmd = ymd; else toYmd = ymd;
            // 起始晚于结束时自动对调
            if (fromYmd != null && toYmd != null && cmpYmd(fromYmd, toYmd) > 0) {
                int[] t = fromYmd; fromYmd = toYmd; toYmd = t;
                Toast.makeText(this, "开始日期晚于结束日期，已自动对调", Toast.LENGTH_SHORT).show();
            }
            rangeTag = "";  // 手选了就脱离快捷按钮的选中态
            repaint();
        });
    }

    // ====== ranges ======
    private static long dayStart(int[] ymd) {
        // Local midnight of the day; clear() has already zeroed the milliseconds.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(ymd[0], ymd[1] - 1, ymd[2], 0, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Last millisecond of the day, so the inclusive check in loadByRange keeps records from the
     * whole end day.
     */
    private static long dayEnd(int[] ymd) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(ymd[0], ymd[1] - 1, ymd[2], 23, 59, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }

    private static int[] ymdOf(Calendar c) {
        // Calendar.MONTH is zero-based, hence +1; dayStart and dayEnd subtract it again.
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)};
    }

    private static String fmtYmd(int[] ymd) {
        return String.format(Locale.CHINA, "%04d-%02d-%02d", ymd[0], ymd[1], ymd[2]);
    }

    /**
     * Compares year, then month, then day, returning -1, 0 or 1.
     */
    private static int cmpYmd(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        return 0;
    }

    /** 当前范围内累计支出笔数（结余页"这几天花了多少"那行用） */
    private int rangeExpCount = 0;

    /**
     * "按日期"模式：自定义区间，一天一行，从新到旧。
     * 区间外的不算进来。
     */
    private void loadByRange() {
        // An open start becomes 0, so every record time is at or after it.
        long from = fromYmd == null ? 0L : dayStart(fromYmd);
        // 不限制结束时等于不封顶
        long to = toYmd == null ? Long.MAX_VALUE : dayEnd(toYmd);

        rangeExpCount = 0;
        // Keys are zero-padded, so string order is date order; the reverse comparator puts the
        // newest day first.
        TreeMap<String, Row> map = new TreeMap<>(Collections.reverseOrder());
        Calendar cal = Calendar.getInstance();
        for (Db.Rec r : allRecs) {
            // Both bounds are inclusive.
            if (r.time < from || r.time > to) continue;
            if (!catPickAllowed(r)) continue;   // 分类筛选：不勾就全计入，勾了只算勾中的
            cal.clear();
            cal.setTimeInMillis(r.time);
            // Same key format as fmtYmd and showDayDetail, which finds a day's records again by
            // matching this exact string.
            String k = String.format(Locale.CHINA, "%04d-%02d-%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            Row row = map.get(k);
            if (row == null) {
                row = new Row();
                row.key = k;
                row.label = k;   // 2026-05-02 这种自带年月日，不再拼"日"
                map.put(k, row);
            }
            if (r.type == Db.EXP) { row.exp += r.amount; rangeExpCount++; }
            else row.inc += r.amount;
            row.count++;
        }
        // Only days that have records get a row; empty days inside the range are not listed.
        rows.addAll(map.values());
    }

    // ====== buckets ======
    private void load() {
        // Every loader only appends, so rows must be emptied first.
        rows.clear();
        // Fetches the whole book once; every mode then filters and groups in memory, and the
        // detail dialogs reuse this list.
        allRecs = Db.get(this).list(book, 0L, Long.MAX_VALUE);

        if (mode == 3) {          // 按分类：不分月，直接按分类出表
            loadByCat();
            return;
        }
        if (mode == 4) {          // 按日期：自定义区间，一天一行，从新到旧
            loadByRange();
            return;
        }

        // Month, quarter and year keys are zero-padded strings, so the reversed TreeMap orders
        // them newest first.
        TreeMap<String, Row> map = new TreeMap<>(Collections.reverseOrder());
        Calendar cal = Calendar.getInstance();
        for (Db.Rec r : allRecs) {
            cal.clear();
            cal.setTimeInMillis(r.time);
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);  // 0-11
            String[] kv = keyLabel(y, m);
            Row row = map.get(kv[0]);
            if (row == null) { row = new Row(); row.key = kv[0]; row.label = kv[1]; map.put(kv[0], row); }
            if (r.type == Db.EXP) row.exp += r.amount; else row.inc += r.amount;
            row.count++;
        }
        // 当前周期即使没数据，也补一行
        Calendar now = Calendar.getInstance();
        String[] curKv = keyLabel(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        if (!map.containsKey(curKv[0])) {
            Row cur = new Row();
            cur.key = curKv[0];
            cur.label = curKv[1];
            map.put(curKv[0], cur);
        }

        rows.addAll(map.values());
        // 只保留最近若干周期
        int maxKeep = mode == 0 ? 24 : mode == 1 ? 12 : Integer.MAX_VALUE;
        while (rows.size() > maxKeep) rows.remove(rows.size() - 1);
    }

    /**
     * Builds the key and label for the current mode from a year and zero-based month. For month
     * index 7, quarter mode gives 7/3+1 = 3.
     */
    private String[] keyLabel(int y, int m) {
        if (mode == 0) {
            return new String[]{ String.format("%04d-%02d", y, m + 1), y + "年" + (m + 1) + "月" };
        } else if (mode == 1) {
            int q = m / 3 + 1;
            return new String[]{ String.format("%04d-Q%d", y, q), y + "年第" + q + "季" };
        } else {
            return new String[]{ String.format("%04d", y), y + "年" };
        }
    }

    // ====== 明细归口：点哪一行，把到那一段为止的账按分类拆开 ======
    /** 这个周期累计到哪一刻。月“到月底”，季“到季末”，年“到年底”。 */
    private long[] rangeOf(String key) {
        Calendar end = Calendar.getInstance();
        end.clear();
        if (mode == 0) {                       // 2026-07 → 2026年8月初前一刻
            String[] p = key.split("-");
            end.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, 1);
            end.add(Calendar.MONTH, 1);
        } else if (mode == 1) {                // 2026-Q2 → 该季季末
            String[] p = key.split("-Q");
            end.set(Integer.parseInt(p[0]), (Integer.parseInt(p[1]) - 1) * 3, 1);
            end.add(Calendar.MONTH, 3);
        } else {                               // 2026 → 年底
            end.set(Integer.parseInt(key), 0, 1);
            end.add(Calendar.YEAR, 1);
        }
        return new long[]{0L, end.getTimeInMillis() - 1};
    }

    /** 点分类行 → 明细；点日期行 → 看当天花在哪 */
    private void showBreakdown(int position) {
        if (mode == 3) { showCatDetail(position); return; }
        if (mode == 4) { showDayDetail(position); return; }   // 点日期行看当天
        Row row = rows.get(position);
        // Only the end is used; records up to the end of the period are counted.
        long end = rangeOf(row.key)[1];

        Map<String, long[]> exp = new LinkedHashMap<>();
        Map<String, long[]> inc = new LinkedHashMap<>();
        Calendar cal = Calendar.getInstance();
        for (Db.Rec r : allRecs) {
            if (r.time > end) continue;   // 只算到这个周期结束为止
            String name = r.catName == null || r.catName.isEmpty()
                    ? Db.catName(r.type, r.cat) : r.catName;
            if (name == null || name.isEmpty()) name = "未分类";
            Map<String, long[]> m = r.type == Db.EXP ? exp : inc;
            long[] a = m.get(name);
            if (a == null) { a = new long[2]; m.put(name, a); }
            // Here a[0] holds the expense sum and a[1] the income sum, unlike loadByCat's {sum,
            // count}; rankSection is told field 0 or 1 to match.
            if (r.type == Db.EXP) a[0] += r.amount; else a[1] += r.amount;
        }
        long expPool = 0, incPool = 0;
        for (long[] a : exp.values()) expPool += a[0];
        for (long[] a : inc.values()) incPool += a[1];

        // No records up to the period end means no dialog, only a toast.
        if (exp.isEmpty() && inc.isEmpty()) {
            Toast.makeText(this, row.label + " 没有记录", Toast.LENGTH_SHORT).show();
            return;
        }

        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (6 * d));

        // A section is added only when its type has a positive total.
        if (expPool > 0) {
            box.addView(secTitle("支出分类 · 共 ¥ " + money(expPool), d));
            box.addView(rankSection(box, exp, expPool, 0, d));
        }
        if (incPool > 0) {
            // The leading newline only adds spacing when an expense section sits above.
            box.addView(secTitle((expPool > 0 ? "\n" : "")
                    + "收入分类 · 共 ¥ " + money(incPool), d));
            box.addView(rankSection(box, inc, incPool, 1, d));
        }

        // 整块进 ScrollView，分类多也能滚着看
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this)
                .setTitle(row.label + " · 分类汇总")
                .setView(sv)
                .setPositiveButton("关闭", null)
                .show();
    }

    // ====== 点"按日期"某一天：这天花在哪 ======
    /** 当天一共多少笔、分类占比、最近几条明细。 */
    private void showDayDetail(int position) {
        // Finds the tapped day's records by rebuilding each record's day key and comparing it with
        // row.key. It applies the same category filter as loadByRange, so the totals agree. No
        // date bounds are rechecked, since the range always covers whole days.
        Row day = rows.get(position);
        List<Db.Rec> hit = new ArrayList<>();
        Map<String, long[]> exp = new LinkedHashMap<>();
        Map<String, long[]> inc = new LinkedHashMap<>();
        Calendar cal = Calendar.getInstance();
        for (Db.Rec r : allRecs) {
            cal.clear();
            cal.setTimeInMillis(r.time);
            String k = String.format(Locale.CHINA, "%04d-%02d-%02d",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            if (!k.equals(day.key) || !catPickAllowed(r)) continue;   // 分类筛选：统计与明细同口径
            hit.add(r);
            String name = r.catName == null || r.catName.isEmpty()
                    ? Db.catName(r.type, r.cat) : r.catName;
            if (name == null || name.isEmpty()) name = "未分类";
            Map<String, long[]> m = r.type == Db.EXP ? exp : inc;
            long[] a = m.get(name);
            if (a == null) { a = new long[2]; m.put(name, a); }
            if (r.type == Db.EXP) a[0] += r.amount; else a[1] += r.amount;
        }
        if (hit.isEmpty()) { Toast.makeText(this, day.label + " 没有记录", Toast.LENGTH_SHORT).show(); return; }

        // Expense sums sit in slot 0 and income sums in slot 1, the same layout as showBreakdown.
        long expPool = 0, incPool = 0;
        for (long[] a : exp.values()) expPool += a[0];
        for (long[] a : inc.values()) incPool += a[1];

        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (6 * d));

        // 开头一行把这天的账说清：几笔、花了多少、进了多少
        TextView summary = new TextView(this);
        summary.setText(day.label + "\n共 " + hit.size() + " 笔 · 支出 ¥ " + money(expPool)
                + " · 收入 ¥ " + money(incPool) + " · 结余 ¥ " + money(incPool - expPool));
        summary.setTextSize(14f);
        summary.setTextColor(0xFF14304F);
        summary.setPadding(0, 0, 0, (int) (10 * d));
        box.addView(summary);

        if (expPool > 0) {
            box.addView(secTitle("支出分类 · 共 ¥ " + money(expPool), d));
            box.addView(rankSection(box, exp, expPool, 0, d));
        }
        if (incPool > 0) {
            box.addView(secTitle("收入分类 · 共 ¥ " + money(incPool), d));
            box.addView(rankSection(box, inc, incPool, 1, d));
        }

        // 最近记录，从新到旧
        hit.sort((a, b) -> Long.compare(b.time, a.time));
        box.addView(secTitle("\n最近记录", d));
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        int show = Math.min(hit.size(), 10);
        for (int i = 0; i < show; i++) {
            Db.Rec r = hit.get(i);
            String name = r.catName == null || r.catName.isEmpty()
                    ? Db.catName(r.type, r.cat) : r.catName;
            if (name == null) name = "未分类";
            String note = r.note != null && !r.note.isEmpty() ? "（" + r.note + "）" : "";
            TextView line = new TextView(this);
            // A minus or plus sign is chosen from the record type, followed by time, amount,
            // category and optional note.
            line.setText(tf.format(new Date(r.time)) + "  " + (r.type == Db.EXP ? "-" : "+")
                    + money(r.amount) + " " + name + note);
            line.setTextSize(12f);
            line.setTextColor(0xFF3D4B5C);
            line.setPadding(0, (int) (4 * d), 0, 0);
            box.addView(line);
        }
        if (hit.size() > show) {
            TextView more = new TextView(this);
            more.setText("…还有 " + (hit.size() - show) + " 笔，未全部列出");
            more.setTextSize(11f);
            more.setTextColor(0xFF8A97A6);
            box.addView(more);
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this)
                .setTitle(day.label + " · 当天明细")
                .setView(sv)
                .setPositiveButton("关闭", null)
                .show();
    }

    private TextView secTitle(String s, float d) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(12f);
        tv.setTextColor(0xFF6B7683);
        tv.setPadding(0, 0, 0, (int) (6 * d));
        return tv;
    }

    /**
     * 分类占比：每个分类一行「名称 · 金额 · 占比」，
     * 下面一条细条表示这个分类占这一类总额的比重。
     */
    private LinearLayout rankSection(LinearLayout parent, Map<String, long[]> data, long pool,
                                      int field, float d) {
        List<Map.Entry<String, long[]>> ls = new ArrayList<>(data.entrySet());
        Collections.sort(ls, (a, b) -> Long.compare(b.getValue()[field], a.getValue()[field]));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        for (Map.Entry<String, long[]> e : ls) {
            long v = e.getValue()[field];
            if (v <= 0) continue;
            float share = pool > 0 ? (float) v / pool : 0f;

            // 文字行：名称 · 金额 · 占比
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = new TextView(this);
            name.setText(e.getKey());
            name.setTextSize(13f);
            name.setTextColor(0xFF1F2A37);
            line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView amt = new TextView(this);
            amt.setText(money(v));
            amt.setTextSize(13f);
            amt.setTextColor(0xFF14304F);
            amt.setPadding(0, 0, (int) (8 * d), 0);
            line.addView(amt, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView pct = new TextView(this);
            pct.setText(String.format("%.1f%%", share * 100));
            pct.setTextSize(11f);
            pct.setTextColor(0xFF9AA2AC);
            pct.setMinWidth((int) (44 * d));
            pct.setGravity(Gravity.END);
            line.addView(pct, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            col.addView(line, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, (int) (6 * d), 0, 0));

            // 细条
            LinearLayout track = new LinearLayout(this);
            track.setBackgroundResource(R.drawable.bg_track);
            View fill = new View(this);
            fill.setBackgroundResource(R.drawable.bg_fill);
            track.addView(fill, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(share, 0.02f)));
            View blank = new View(this);
            track.addView(blank, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1f - share, 0f)));
            col.addView(track, lp(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (5 * d), 0, (int) (4 * d), 0, (int) (4 * d)));
        }
        return col;
    }

    /**
     * Layout params with explicit width, height and margins in pixels.
     */
    private static LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }

    /**
     * Splits into yuan and fen, groups the yuan with commas and pads fen to two digits. Example:
     * 123456789 becomes 1234567 and 89, then 1,234,567.89.
     */
    static String money(long cents) {
        // A negative balance is formatted as its absolute value with a leading minus.
        if (cents < 0) return "-" + money(-cents);
        long yuan = cents / 100; long fen = cents % 100;
        StringBuilder sb = new StringBuilder();
        sb.append(yuan);
        // Commas are inserted from the right end leftward, so the positions still to be used are
        // not shifted.
        for (int i = sb.length() - 3; i > 0; i -= 3) sb.insert(i, ',');
        return sb.append(".").append(fen < 10 ? "0" + fen : String.valueOf(fen)).toString();
    }

    /**
     * Reads the activity's rows and mode directly, so it must be notified after every load().
     */
    private class StatsAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        StatsAdapter(Context c) { inf = LayoutInflater.from(c); }
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int p) { return rows.get(p); }
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled views keep their old state, so every branch below sets all fields,
            // including switching tvBal back to visible.
            if (v == null) v = inf.inflate(R.layout.item_stat, parent, false);
            Row r = rows.get(position);
            ((TextView) v.findViewById(R.id.tvPeriod)).setText(r.label);

            boolean byCat = mode == 3;
            // 按分类只显示本类金额，不显示结余
            ((TextView) v.findViewById(R.id.tvCount)).setText(byCat
                    ? (r.count == 0 ? "0 笔"
                       : r.count + " 笔" + (r.share >= 0 ? " · " + r.share + "%" : ""))
                    : (r.count == 0 ? "无记录" : r.count + " 笔"));
            // Category rows show only their own type's amount and hide the balance.
            if (byCat) {
                ((TextView) v.findViewById(R.id.tvInc)).setText(r.type == Db.INC ? "+" + money(r.inc) : "");
                ((TextView) v.findViewById(R.id.tvExp)).setText(r.type == Db.EXP ? "-" + money(r.exp) : "");
                v.findViewById(R.id.tvBal).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.tvBal).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.tvInc)).setText("+" + money(r.inc));
                ((TextView) v.findViewById(R.id.tvExp)).setText("-" + money(r.exp));
                TextView bal = v.findViewById(R.id.tvBal);
                bal.setText(money(r.bal()));
                // Negative balances get a different text colour from non-negative ones.
                bal.setTextColor(r.bal() < 0 ? 0xFFA32D2D : 0xFF14304F);
            }
            return v;
        }
    }
}
