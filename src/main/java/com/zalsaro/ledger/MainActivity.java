/*
 * Main ledger screen for one calendar month and one book (0 personal, 1 family). pickMonth sets
 * the inclusive range monthStart..monthEnd, switchBook sets the book, and both lead to refresh(),
 * which reloads the list, the expense and income totals, the balance and the change against last
 * month from Db. refresh() also runs on every resume. An Excel file that arrives by a VIEW or SEND
 * intent is checked by URI so it is not handled twice; the user then picks a target book, and the
 * file is read on a worker thread before confirmImport runs on the UI thread. The family book is
 * read-only here: tapping a row opens a detail view and the add button is hidden.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 主界面：本月支出合计、收支统计与账目列表；点标题或合计可选择月份，其下「同步 / 我的」。
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQ_OCR_CAM = 4302;
    private static final int REQ_OCR_PICK = 4301;
    private static final int REQ_XLSX = 4201;
    /** 旧分类名 → 新分类名 */
    private static final Map<String, String> OLD_CAT_ALIAS = new HashMap<>();
    static {
        OLD_CAT_ALIAS.put("家庭保险", "缴费");
        OLD_CAT_ALIAS.put("子女教育", "孩子");
        OLD_CAT_ALIAS.put("业委商会", "社区事务");
        OLD_CAT_ALIAS.put("自媒支出", "副业支出");
        OLD_CAT_ALIAS.put("产险收入", "业务提成");
        OLD_CAT_ALIAS.put("综开收入", "业务提成");
        OLD_CAT_ALIAS.put("投资理财", "利息分红");
        OLD_CAT_ALIAS.put("自媒收入", "副业收入");
        OLD_CAT_ALIAS.put("业委收入", "社区补贴");
        OLD_CAT_ALIAS.put("优惠返点", "优惠折扣");
    }

    /**
     * Rows for the current book and month. refresh() refills this list in place and then notifies
     * the adapter.
     */
    private final List<Db.Rec> data = new ArrayList<>();
    private RecAdapter adapter;
    private TextView tvTitle, tvTotal, tvStatInc, tvStatBal, tvStatMom, btnSync;
    private AlertDialog dlDlg; private ProgressBar dlBar; private TextView dlTxt; private volatile boolean dlCancelled;
    private AppCompatActivity unusedHolder;
    /**
     * Both ends are inclusive, in milliseconds: monthStart is the first millisecond of the month
     * and monthEnd the last. Only pickMonth writes them.
     */
    private long monthStart, monthEnd;
    private PullRefresh pull;
    /**
     * book is 1 only while Store.inFamily holds; refresh() drops it back to 0 if membership is
     * gone.
     */
    private View rowBook; private TextView tvBookPersonal, tvBookFamily; private int book = 0;
    private android.widget.ListView list;
    private Uri ocrCameraUri;
    private Consumer<PasteParse.Result> ocrFill;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        tvTitle = findViewById(R.id.tvTitle);
        tvTotal = findViewById(R.id.tvTotal);
        tvStatInc = findViewById(R.id.tvStatInc);
        tvStatBal = findViewById(R.id.tvStatBal);
        tvStatMom = findViewById(R.id.tvStatMom);
        btnSync = findViewById(R.id.btnSync);
        list = findViewById(R.id.list);
        rowBook = findViewById(R.id.rowBook);
        tvBookPersonal = findViewById(R.id.tvBookPersonal);
        tvBookFamily = findViewById(R.id.tvBookFamily);
        adapter = new RecAdapter(this);
        list.setAdapter(adapter);
        // The same tap means different things per book: family rows open a read-only detail view,
        // personal rows open the editor at that position.
        list.setOnItemClickListener((p, v, pos, id) -> {
            if (book == 1) showFamilyDetail(pos); else openEdit(pos);
        });
        pull = findViewById(R.id.pull);
        pull.setOnRefreshListener(this::syncQuiet);

        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            if (book == 1) { toast("家庭账本只读：请在个人账本记账，再「家庭 → 同步我的账到家庭」"); return; }
            openEdit(-1);
        });
        btnSync.setOnClickListener(v -> onSync());
        findViewById(R.id.btnMine).setOnClickListener(v -> onMine());
        tvBookPersonal.setOnClickListener(v -> switchBook(0));
        tvBookFamily.setOnClickListener(v -> switchBook(1));
        tvTitle.setOnClickListener(v -> openMonthPicker());
        tvTotal.setOnClickListener(v -> openMonthPicker());
        // The saved book is restored only for family members, so a non-member always starts in the
        // personal book.
        book = Store.inFamily(this) ? Store.getBook(this) : 0;

        pickMonth(System.currentTimeMillis());
        refresh();

        // 处理启动时带来的 Excel 文件
        Intent it0 = getIntent();
        // Posted to the list's queue rather than called directly, so the import dialog is built
        // after onCreate has finished setting up the screen.
        list.post(() -> handleIncomingExcel(it0));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() so later reads of the intent see this one and not the one that
        // started the activity.
        setIntent(intent);
        handleIncomingExcel(intent);
    }

    /** 外部打开或分享来的 Excel：选择账本后读取并显示导入预览 */
    private String lastIncomingUri = "";
    /**
     * Target book chosen for the pending import, stored before the worker thread starts so the
     * later confirmation step can read it.
     */
    private int pendingBook = 0;
    private void handleIncomingExcel(Intent intent) {
        if (intent == null) return;
        String act = intent.getAction();
        Uri u = null;
        try {
            // VIEW carries the file as intent data, while SEND carries it as the EXTRA_STREAM
            // parcelable. Any failure to read these leaves u null and ends the method.
            if (Intent.ACTION_VIEW.equals(act)) u = intent.getData();
            else if (Intent.ACTION_SEND.equals(act)) {
                Parcelable st = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (st instanceof Uri) u = (Uri) st;
            }
        } catch (Throwable ignored) {}
        if (u == null) return;
        String key = u.toString();
        if (key.equals(lastIncomingUri)) return; // 同一次点击别重复弹
        lastIncomingUri = key;
        // Replaces the stored intent with a plain MAIN one. If the activity is recreated, onCreate
        // then finds no file and does not prompt again, even though lastIncomingUri starts empty.
        try { setIntent(new Intent(Intent.ACTION_MAIN)); } catch (Throwable ignored) {}

        String name = displayNameOf(u);
        // Effectively final copy of u for the button lambdas.
        Uri finalU = u;
        new AlertDialog.Builder(this)
                .setTitle("导入 Excel 备份")
                .setMessage("收到文件：\n" + name + "\n\n要导入到哪个账本？\n\n· 选完会先显示「导入预览」，确认后才真正写入\n· 同一份文件重复导入会自动跳过重复项")
                .setPositiveButton("个人账本", (d, w) -> importIncoming(finalU, 0))
                .setNeutralButton("家庭账本", (d, w) -> importIncoming(finalU, 1))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Asks the content resolver for OpenableColumns.DISPLAY_NAME. If that is missing or blank it
     * falls back to the URI's last path segment, then to a fixed label. Errors are swallowed and
     * the cursor is always closed.
     */
    private String displayNameOf(Uri u) {
        String n = "";
        android.database.Cursor c = null;
        try {
            c = getContentResolver().query(u, null, null, null, null);
            if (c != null) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (c.moveToFirst() && i >= 0) n = c.getString(i);
            }
        } catch (Throwable ignored) {} finally { if (c != null) try { c.close(); } catch (Throwable ignored) {} }
        if (n == null || n.trim().isEmpty()) n = u.getLastPathSegment();
        if (n == null || n.isEmpty()) n = "Excel 文件";
        return n;
    }

    private void importIncoming(Uri u, int bookType) {
        this.pendingBook = bookType;
        toast("正在读取…");
        // XlsxReader.read runs off the UI thread. Both the rows and any error are handed back
        // through runOnUiThread. An exception with no message is shown by its simple class name.
        new Thread(() -> {
            try {
                List<String[]> rows = XlsxReader.read(this, u);
                runOnUiThread(() -> confirmImport(rows));
            } catch (Throwable e) {
                String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                runOnUiThread(() -> show("读取失败", msg + "\n\n请确认这个文件是「记一笔」导出的 .xlsx 备份。\n如果是刚从微信点开的，先等它下载完（或点一下文件）再试。"));
            }
        }, "xlsx-incoming").start();
    }

    /**
     * Reloading here means records changed while the activity was paused show up on return.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void switchBook(int b) {
        // Picking the family book without membership opens the family screen and leaves book
        // unchanged.
        if (b == 1 && !Store.inFamily(this)) { openFamily(); return; }
        this.book = b;
        Store.setBook(this, b);
        refresh();
    }
    /**
     * The book row is shown only to family members. The selected tab gets the "on" background and
     * the other gets the "off" one.
     */
    private void paintBookRow() {
        boolean inFam = Store.inFamily(this);
        rowBook.setVisibility(inFam ? View.VISIBLE : View.GONE);
        boolean fam = (book == 1);
        tvBookPersonal.setBackgroundResource(fam ? R.drawable.bg_book_off : R.drawable.bg_book_on);
        tvBookPersonal.setTextColor(fam ? 0xFF94A9C0 : 0xFF14304F);
        tvBookFamily.setBackgroundResource(fam ? R.drawable.bg_book_on : R.drawable.bg_book_off);
        tvBookFamily.setTextColor(fam ? 0xFF14304F : 0xFF94A9C0);
    }

    /**
     * Worked example: any time on the 15th at 10:00 gives monthStart as the 1st at 00:00:00.000.
     * Adding one month and subtracting 1 ms gives monthEnd as the last day at 23:59:59.999. For
     * December, Calendar rolls the year over.
     */
    private void pickMonth(long t) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
        c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        monthStart = c.getTimeInMillis();
        c.add(Calendar.MONTH, 1); monthEnd = c.getTimeInMillis() - 1;
    }

    private void refresh() {
        if (book == 1 && !Store.inFamily(this)) book = 0;
        Db db = Db.get(this);
        data.clear(); data.addAll(db.list(book, monthStart, monthEnd));
        adapter.notifyDataSetChanged();
        // Per the inline comments, type 0 is expense and type 1 is income. The sums are long
        // values that money() formats.
        long out = db.sum(book, 0, monthStart, monthEnd);   // 本月支出合计
        long in = db.sum(book, 1, monthStart, monthEnd);    // 本月收入合计
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(monthStart);
        tvTitle.setText((book == 1 ? "家庭" : "") + (c.get(Calendar.MONTH) + 1) + " 月支出");
        tvTotal.setText("¥ " + money(out));
        // money() is given the absolute value, so a deficit gets its minus sign added here.
        long bal = in - out;
        if (tvStatInc != null) tvStatInc.setText(money(in));
        if (tvStatBal != null) tvStatBal.setText((bal < 0 ? "-" : "") + money(Math.abs(bal)));
        if (tvStatMom != null) {
            // Builds the previous month's range the same way pickMonth does. Day 1 and midnight
            // are set explicitly after stepping back one month.
            Calendar prev = Calendar.getInstance(); prev.setTimeInMillis(monthStart);
            prev.add(Calendar.MONTH, -1); prev.set(Calendar.DAY_OF_MONTH, 1);
            prev.set(Calendar.HOUR_OF_DAY, 0); prev.set(Calendar.MINUTE, 0); prev.set(Calendar.SECOND, 0); prev.set(Calendar.MILLISECOND, 0);
            long ps = prev.getTimeInMillis(); prev.add(Calendar.MONTH, 1); long pe = prev.getTimeInMillis() - 1;
            long pout = db.sum(book, 0, ps, pe);
            // Worked example: last month 1000 and this month 1200 gives round(200*100.0/1000) =
            // 20, shown as "+20%". This month 900 gives -10, whose minus sign comes from the
            // number itself. If last month's total is 0 or less, a dash is shown and no division
            // happens.
            if (pout > 0) {
                long pct = Math.round((out - pout) * 100.0 / pout);
                tvStatMom.setText((pct > 0 ? "+" : "") + pct + "%");
            } else tvStatMom.setText("—");
        }
        // 重新安排周期记账提醒
        CycleReminder.scheduleAll(this);
        paintBookRow();
        View add = findViewById(R.id.btnAdd);
        if (add != null) add.setVisibility(book == 1 ? View.GONE : View.VISIBLE);
        // The label shows the family sync in the family book. Otherwise it depends on
        // Store.hasSpace.
        btnSync.setText(book == 1 ? "家庭同步" : (Store.hasSpace(this) ? "云同步" : "开通云同步"));
    }

    // ================== 月份选择弹窗（年 + 1~12月，有记录的月份字色更深） ==================
    private void openMonthPicker() {
        final Db db = Db.get(this);
        // The year sits in a one-element array so the arrow lambdas can change it.
        final int[] year = new int[]{0};
        Calendar cur = Calendar.getInstance(); cur.setTimeInMillis(monthStart);
        year[0] = cur.get(Calendar.YEAR);
        // The month being viewed, captured once so redraw can highlight it in whichever year is
        // shown.
        final int curYear = year[0], curMonth = cur.get(Calendar.MONTH);
        final float d = getResources().getDisplayMetrics().density;

        // The dialog is created before its content so the cell and button listeners can dismiss
        // it.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(18*d); root.setPadding(pad, pad, pad, pad);

        // 标题
        TextView t0 = new TextView(this); t0.setText("选择月份"); t0.setTextSize(16); t0.setTextColor(0xFF1F2A37);
        root.addView(t0, lpW(-2, -2, 0, 0, 0, (int)(10*d)));

        // 年份切换
        LinearLayout navRow = new LinearLayout(this); navRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView prevY = navBtn(d); prevY.setText("‹");
        TextView nextY = navBtn(d); nextY.setText("›");
        final TextView yearLabel = new TextView(this); yearLabel.setGravity(Gravity.CENTER);
        yearLabel.setTextSize(16); yearLabel.setTextColor(0xFF14304F); yearLabel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        navRow.addView(prevY, new LinearLayout.LayoutParams(-2, -2));
        navRow.addView(yearLabel, new LinearLayout.LayoutParams(-1, -2, 1));
        navRow.addView(nextY, new LinearLayout.LayoutParams(-2, -2));
        root.addView(navRow, lpW(-1, -2, 0, 0, 0, (int)(4*d)));

        // 月份网格容器（每次重绘）
        final LinearLayout grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL);
        root.addView(grid, lpW(-1, -2, (int)(10*d), 0, 0, 0));

        // 底部操作
        TextView thisBtn = new TextView(this); thisBtn.setText("回到本月"); thisBtn.setTextSize(13); thisBtn.setTextColor(0xFF6B7683);
        thisBtn.setGravity(Gravity.CENTER);
        root.addView(thisBtn, lpW(-1, -2, 0, (int)(14*d), 0, 0));

        // Rebuilds a 3×4 grid for year[0]. idx 0..11 matches Calendar's zero-based months.
        // probe.clear() resets the time to midnight, so s is the month's first millisecond; for
        // idx 11, adding a month rolls into the next January. Each cell makes its own db.list call
        // to decide the text colour, so there are twelve queries per redraw.
        final Runnable redraw = () -> {
            yearLabel.setText(year[0] + " 年");
            grid.removeAllViews();
            Calendar probe = Calendar.getInstance();
            for (int row = 0; row < 3; row++) {
                LinearLayout rl = new LinearLayout(this);
                for (int col = 0; col < 4; col++) {
                    int idx = row * 4 + col; // 0..11
                    probe.clear(); probe.set(year[0], idx, 1);
                    long s = probe.getTimeInMillis();
                    probe.add(Calendar.MONTH, 1); long e = probe.getTimeInMillis() - 1;
                    boolean has = !db.list(book, s, e).isEmpty();
                    boolean cur2 = (year[0] == curYear && idx == curMonth);
                    TextView cell = new TextView(this);
                    cell.setText((idx + 1) + "月");
                    cell.setGravity(Gravity.CENTER);
                    cell.setBackgroundResource(cur2 ? R.drawable.bg_book_on : R.drawable.bg_book_off);
                    cell.setTextColor(cur2 ? 0xFF14304F : (has ? 0xFF1F2A37 : 0xFF9AA2AC));
                    cell.setTypeface(cur2 ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int)(44*d), 1);
                    lp.setMargins((int)(3*d), 0, (int)(3*d), (int)(6*d));
                    // s is already a month start, so pickMonth(s) just re-derives the same range
                    // before the reload and the close.
                    cell.setOnClickListener(v -> { pickMonth(s); refresh(); dlg.dismiss(); });
                    rl.addView(cell, lp);
                }
                grid.addView(rl, lpW(-1, -2, 0, 0, 0, 0));
            }
        };
        prevY.setOnClickListener(v -> { year[0]--; redraw.run(); });
        nextY.setOnClickListener(v -> { year[0]++; redraw.run(); });
        thisBtn.setOnClickListener(v -> { pickMonth(System.currentTimeMillis()); refresh(); dlg.dismiss(); });

        dlg.setView(root);
        dlg.show();
        // Run after show() to fill the grid for the first time. The arrow buttons run it again for
        // each year change.
        redraw.run();
    }
    /**
     * Arrow button for the year row, with horizontal padding scaled by screen density d.
     */
    private TextView navBtn(float d) {
        TextView b = new TextView(this); b.setTextSize(22); b.setTextColor(0xFF14304F);
        int p = (int)(10*d); b.setPadding(p, 0, p, 0); b.setGravity(Gravity.CENTER); return b;
    }
    /**
     * Builds LayoutParams with the given width and height (-1 fills the parent, -2 wraps the
     * content) and left, top, right and bottom margins in pixels.
     */
    private static LinearLayout.LayoutParams lpW(int w,int h,int l,int t,int r,int b){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(w,h); lp.setMargins(l,t,r,b); return lp;}

}
