/*
 * Main ledger screen for one calendar month and one book (0 personal, 1 family). pickMonth sets
 * the inclusive range monthStart..monthEnd, switchBook sets the book, and both lead to refresh(),
 * which reloads the list, the expense and income totals, the balance and the change against last
 * month from Db. refresh() also runs on every resume. An Excel file that arrives by a VIEW or SEND
 * intent is checked by URI so it is not handled twice; the user then picks a target book, and the
 * file is read on a worker thread before confirmImport runs on the UI thread. The family book is
 * read-only here: tapping a row opens a detail view and the add button is hidden.
 *
 * Provides the ledger's add/edit entry dialog and the sync menu for the personal or family book,
 * depending on the `book` field. `openEdit` inflates a form and keeps its state (time, type) in
 * one-element arrays that its listeners share. Clipboard text, AI recognition, the wheel pickers
 * and the type tabs all write into that form, and the Save button reads it back into `Db`.
 * `onSync` branches on `book` and on whether a family or space is set up, then hands work to
 * `Cloud` and shows results on the UI thread.
 *
 * Imports and exports the current book's bills as xlsx workbooks and removes duplicate bills.
 * Export reads every record through Db and hands the written file to XlsxExport for sharing.
 * Import opens a document picker and reads the chosen workbook on a background thread. It then
 * maps the header columns to fields, turns each row into type, amount in fen, category index and
 * timestamp, shows a preview, and inserts the confirmed rows while skipping ones already stored.
 * pendingBook keeps the book chosen at pick time, so the import goes there even if book changes
 * before the result arrives.
 *
 * Drives the ledger screen's AI and cloud flows. pickImage stores a callback in ocrFill and
 * launches a gallery picker or the camera; runAi sends the chosen image Uri to AiVision, converts
 * the reply with toResult and hands it to that stored callback. aiRecheck does the same conversion
 * for pasted text and only replaces the rule-based result if the user accepts it in a comparison
 * dialog. The settings dialog writes the model choice, key and recheck flag through AiConfig. The
 * space-note, sync and join methods call Cloud asynchronously and move back to the UI thread with
 * runOnUiThread before refreshing or showing dialogs.
 *
 * Builds the Mine page and its maintenance actions. onMine assembles a status text from the
 * count(0) and count(1) totals and Store flags, then hands menu a label array and a Runnable
 * array. Every destructive action follows one path: a confirmation dialog, sometimes a typed gate,
 * then either a local clearBook or a Cloud call. The Cloud Cb results are posted back with
 * runOnUiThread before refresh and show touch the screen. Throughout, the labels treat book index
 * 0 as the personal book and 1 as the family book.
 *
 * Runs the family-ledger features of the main screen: creating or joining a family, showing the
 * family panel, syncing, and tidying duplicate family records. Each entry point opens an
 * AlertDialog, and its buttons call further methods here. Network work goes through Cloud
 * callbacks, which hop back with runOnUiThread before touching the UI. Family state is read from
 * Store, and local records are counted and changed through Db. Book 1 is the family book: joining
 * sets it, and the record counts here pass 1. Any change to local records is followed by
 * refresh().
 *
 * Runs the family shared-ledger features of the main screen: syncing with the cloud, clearing
 * old-format family records, copying the personal book into the family book, showing one family
 * record, leaving or dismissing a family, and listing members for role changes. Each action opens
 * an AlertDialog, then calls the local Db or an asynchronous Cloud call. Cloud callbacks switch
 * back with runOnUiThread before they show a result dialog or refresh the list. The book and data
 * fields are shared state: clearLocalFamily resets book to 0 and drops every family row. The
 * dialog texts tell users to import their personal records first and run the family sync
 * afterwards.
 *
 * Main ledger screen that lists records for either the personal or the family book, using the
 * RecAdapter inner class over a shared record list. It also handles three flows. One changes a
 * family member's role through Cloud and mirrors your own role locally. Another checks for an app
 * update and drives a download with a progress dialog. The last offers small dialog, menu,
 * clipboard and toast helpers. The static amount helpers convert between integer fen and display
 * text, so amounts never go through floating point. Network callbacks can arrive off the UI
 * thread, so every one of them hops back with runOnUiThread before touching views.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面：本月支出合计、收支统计与账目列表；点标题或合计可选择月份，其下「同步 / 我的」。
 */
public class MainActivity extends AppCompatActivity {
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
    private View rowBook; private TextView tvBookPersonal, tvBookFamily; private int book = Db.BOOK_PERSONAL;
    private ListView list;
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
            if (book == Db.BOOK_FAMILY) showFamilyDetail(pos); else openEdit(pos);
        });
        pull = findViewById(R.id.pull);
        pull.setOnRefreshListener(this::syncQuiet);

        findViewById(R.id.btnAdd).setOnClickListener(v -> {
            if (book == Db.BOOK_FAMILY) { toast("家庭账本只读：请在个人账本记账，再「家庭 → 同步我的账到家庭」"); return; }
            openEdit(-1);
        });
        btnSync.setOnClickListener(v -> onSync());
        findViewById(R.id.btnMine).setOnClickListener(v -> onMine());
        tvBookPersonal.setOnClickListener(v -> switchBook(Db.BOOK_PERSONAL));
        tvBookFamily.setOnClickListener(v -> switchBook(Db.BOOK_FAMILY));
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
    private int pendingBook = Db.BOOK_PERSONAL;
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
        Cursor c = null;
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
        boolean fam = (book == Db.BOOK_FAMILY);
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
        if (book == Db.BOOK_FAMILY && !Store.inFamily(this)) book = Db.BOOK_PERSONAL;
        Db db = Db.get(this);
        data.clear(); data.addAll(db.list(book, monthStart, monthEnd));
        adapter.notifyDataSetChanged();
        // The sums are in fen, which money() formats.
        long out = db.sum(book, Db.EXP, monthStart, monthEnd);   // 本月支出合计
        long in = db.sum(book, Db.INC, monthStart, monthEnd);    // 本月收入合计
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(monthStart);
        tvTitle.setText((book == Db.BOOK_FAMILY ? "家庭" : "") + (c.get(Calendar.MONTH) + 1) + " 月支出");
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
            long pout = db.sum(book, Db.EXP, ps, pe);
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
        if (add != null) add.setVisibility(book == Db.BOOK_FAMILY ? View.GONE : View.VISIBLE);
        // The label shows the family sync in the family book. Otherwise it depends on
        // Store.hasSpace.
        btnSync.setText(book == Db.BOOK_FAMILY ? "家庭同步" : (Store.hasSpace(this) ? "云同步" : "开通云同步"));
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
        yearLabel.setTextSize(16); yearLabel.setTextColor(0xFF14304F); yearLabel.setTypeface(Typeface.DEFAULT_BOLD);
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
                    boolean isCurrent = (year[0] == curYear && idx == curMonth);
                    TextView cell = new TextView(this);
                    cell.setText((idx + 1) + "月");
                    cell.setGravity(Gravity.CENTER);
                    cell.setBackgroundResource(isCurrent ? R.drawable.bg_book_on : R.drawable.bg_book_off);
                    cell.setTextColor(isCurrent ? 0xFF14304F : (has ? 0xFF1F2A37 : 0xFF9AA2AC));
                    cell.setTypeface(isCurrent ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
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
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        tvDate.setText(df.format(new Date(t[0])));
        tvTime.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(t[0])));

        // Held in an array for the same reason as `t`: the tab clicks, `fill` and Save all share
        // this expense/income flag.
        final int[] typeSel = {pos >= 0 ? r.type : Db.EXP}; // 0支出 1收入
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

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
            boolean exp = typeSel[0] == Db.EXP;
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
            String[] names = (res.type == Db.INC) ? Db.INC_CATS : Db.EXP_CATS;
            if (res.catIndex >= 0 && res.catIndex < names.length) spCat.setSelection(res.catIndex);
            if ((etNote.getText() == null ? "" : etNote.getText().toString().trim()).isEmpty()
                    && !res.note.isEmpty()) etNote.setText(res.note);
            if ((etTitle.getText() == null ? "" : etTitle.getText().toString().trim()).isEmpty()
                    && res.title != null && !res.title.isEmpty()) etTitle.setText(res.title);
            if (res.time > 0) {
                t[0] = res.time; tvDate.setText(df.format(new Date(t[0])));
                tvTime.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(t[0])));
            }
            toast((res.type == Db.INC ? "收入" : "支出") + " · " + res.catName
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
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(t[0]);
            WheelDialog.pickDate(this, c, picked -> {
                Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(t[0]);
                nc.set(Calendar.YEAR, picked[0]); nc.set(Calendar.MONTH, picked[1] - 1);
                int maxDay = nc.getActualMaximum(Calendar.DAY_OF_MONTH);
                nc.set(Calendar.DAY_OF_MONTH, Math.min(picked[2], maxDay));
                t[0] = nc.getTimeInMillis();
                tvDate.setText(df.format(new Date(t[0])));
            });
        });
        // Only hour and minute change, and seconds are zeroed. The label is built from the picked
        // values rather than from `t`.
        rowTime.setOnClickListener(vv -> {
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(t[0]);
            WheelDialog.pickTime(this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), picked -> {
                Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(t[0]);
                nc.set(Calendar.HOUR_OF_DAY, picked[0]); nc.set(Calendar.MINUTE, picked[1]);
                nc.set(Calendar.SECOND, 0);
                t[0] = nc.getTimeInMillis();
                tvTime.setText(String.format(Locale.CHINA, "%02d:%02d", picked[0], picked[1]));
            });
        });

        tvExp.setOnClickListener(vv -> { typeSel[0] = Db.EXP; refreshTabs.run(); });
        tvInc.setOnClickListener(vv -> { typeSel[0] = Db.INC; refreshTabs.run(); });
        // Runs before the edit backfill so that the category adapter exists when the saved
        // category is selected.
        refreshTabs.run();

        // 编辑态：回填现有数据
        if (pos >= 0) {
            etAmount.setText(fromFen(r.amount));
            etAmount.setSelection(etAmount.getText().length());
            etNote.setText(r.note);
            etTitle.setText(r.title == null ? "" : r.title);
            String[] cats = (typeSel[0] == Db.EXP) ? Db.EXP_CATS : Db.INC_CATS;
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
                .setTitle(pos >= 0 ? "修改这一笔" : (book == Db.BOOK_FAMILY ? "记一笔（家庭）" : "记一笔"))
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
            } else if (book == Db.BOOK_FAMILY) {
                ldb.addWithCycle(typeSel[0], amt, cat, note, t[0], Db.BOOK_FAMILY, title, cycle, Store.myUid(this), Store.myName(this));
            } else {
                ldb.addWithCycle(typeSel[0], amt, cat, note, t[0], Db.BOOK_PERSONAL, title, cycle, "", "");
            }
            dlg.dismiss();
            refresh();
        });
        if (pos >= 0) {
            // Deleting is blocked only for a family-book record with a non-empty creator who is
            // not this user, when the family role is not 0. Records with an empty creator pass
            // this check.
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(b -> {
                if (r.book == Db.BOOK_FAMILY && Store.famRole(this) != 0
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
        if (book == Db.BOOK_FAMILY) {   // 家庭：同步家庭账本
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

    /** 导出当前账本为 xlsx，弹出系统分享 */
    private void exportExcel() {
        // The range 0 to Long.MAX_VALUE covers every timestamp, so the whole book is exported.
        List<Db.Rec> all = Db.get(this).list(book, 0L, Long.MAX_VALUE);
        if (all.isEmpty()) { toast("当前账本没有账单可导出"); return; }
        try {
            File f = XlsxExport.write(this, book, all);
            show("导出成功", "已生成：" + f.getName() + "\n共 " + all.size() + " 笔（"
                    + (book == Db.BOOK_FAMILY ? "家庭" : "个人") + "账本）\n\n"
                    + "点「发送」可以直接发到微信 / QQ / 邮件。\n"
                    + "（文件留在这台手机：Android/data/" + getPackageName() + "/files/）");
            XlsxExport.share(this, f);
        } catch (Exception e) {
            show("导出失败", String.valueOf(e.getMessage()));
        }
    }
    /** 用系统文件选择器选一个 xlsx */
    private void pickExcel() {
        // 先记下当前账本，导入时写入这个账本
        pendingBook = this.book;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        });
        // Throwable is caught because startActivityForResult throws ActivityNotFoundException when
        // no app handles ACTION_OPEN_DOCUMENT.
        try { startActivityForResult(i, REQ_PICK_XLSX); } catch (Throwable t) { toast("这台手机没有文件选择器"); }
    }

    private static final int REQ_PICK_XLSX = 4201;
    private static final int REQ_AI_IMG = 4301;
    private static final int REQ_AI_CAM = 4302;

    /**
     * The two AI request codes are handled first and return; only REQ_PICK_XLSX goes on to import.
     * The camera result uses the saved ocrCameraUri rather than the intent's data.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_AI_IMG) {
            if (res == RESULT_OK && data != null && data.getData() != null) runAi(data.getData());
            return;
        }
        if (req == REQ_AI_CAM) {
            if (res == RESULT_OK && ocrCameraUri != null) runAi(ocrCameraUri);
            return;
        }
        if (req != REQ_PICK_XLSX) return;
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        toast("正在读取…");
        // The workbook is read off the UI thread; success and failure both return through
        // runOnUiThread because dialogs must be built there.
        new Thread(() -> {
            try {
                List<String[]> rows = XlsxReader.read(this, uri);
                runOnUiThread(() -> confirmImport(rows));
            } catch (Throwable t) {
                // Falls back to the exception class name when there is no message, so the dialog
                // never shows "null".
                final String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                runOnUiThread(() -> show("读取失败", msg + "\n\n请确认选的是 .xlsx（Excel 工作簿）。"));
            }
        }, "xlsx-read").start();
    }

    /** 识别表头（自动跳过标题行），解析成账单条目，确认后入库 */
    private void confirmImport(List<String[]> rows) {
        if (rows == null || rows.size() < 2) { show("没有数据", "这个 Excel 里只有表头，没有可导入的账单。"); return; }
        int hdr = -1;
        // Only the first three rows are searched, so up to two title rows above the header are
        // tolerated. For example, a title in row 0 and the header in row 1 give hdr = 1, and data
        // starts at row 2.
        for (int r = 0; r < Math.min(3, rows.size()); r++) {
            for (String c : rows.get(r)) if (c != null && c.trim().contains("日期")) { hdr = r; break; }
            if (hdr >= 0) break;
        }
        if (hdr < 0) { show("表头对不上", "前 3 行里没找到「日期」这一列。\n\n需要的表头：日期 / 类型 / 分类 / 金额 / 备注"); return; }
        String[] h = rows.get(hdr);
        // Detection above uses contains, but idxOf needs an exact trimmed match, so a "日期时间"
        // column is tried first and then a plain "日期" column.
        int iDate = idxOf(h, "日期时间"); if (iDate < 0) iDate = idxOf(h, "日期");
        int iType = idxOf(h, "类型");
        int iCat  = idxOf(h, "分类");
        int iAmt  = idxOf(h, "金额");
        int iNote = idxOf(h, "备注");
        int iTitle = idxOf(h, "标题");
        int iPaid = idxOf(h, "状态");
        int iCycle = idxOf(h, "周期");
        // Only amount and category are required; other missing columns stay at -1, and cell
        // returns "" for them.
        if (iAmt < 0 || iCat < 0) { show("表头对不上", "缺少「金额」或「分类」列。"); return; }

        List<Object[]> parsed = new ArrayList<>(); // type, amount, catIndex, note, time, cat, title, paid, cycle
        int fail = 0;
        for (int r = hdr + 1; r < rows.size(); r++) {
            String[] row = rows.get(r);
            String dt = cell(row, iDate);
            String amt = cell(row, iAmt);
            String cat = cell(row, iCat);
            String type = cell(row, iType);
            String note = cell(row, iNote);
            String title = cell(row, iTitle), paidS = cell(row, iPaid), cycleS = cell(row, iCycle);
            long fen = toFen(amt);
            // toFen must give a positive amount and the category must be non-empty; otherwise the
            // row only increases the skipped count.
            if (fen <= 0 || cat.isEmpty()) { fail++; continue; }
            // Any type cell containing 收 becomes income (1); everything else, including an empty
            // cell, becomes expense (0).
            int kind = type.contains("收") ? Db.INC : Db.EXP;
            int ci = catIndexByName(cat, kind);
            long t = parseDate(dt);
            // Only a status containing 待 marks the bill unpaid, so an empty status counts as paid.
            boolean paid = !paidS.contains("待");
            // The cycle is kept only if it exactly equals one of Db.CYCLES; otherwise it stays "".
            String cycle = ""; for (String cc : Db.CYCLES) if (cc.equals(cycleS.trim())) cycle = cc;
            parsed.add(new Object[]{kind, fen, ci, note, t, cat, title, paid ? Db.ST_DONE : Db.ST_PENDING, cycle});
        }
        // rows.size() - hdr - 1 is the number of data rows below the header.
        if (parsed.isEmpty()) { show("没有可导入的行", "共 " + Math.max(0, rows.size() - hdr - 1) + " 行，但金额或分类都读不出来。"); return; }
        final int skipped = fail;

        // 预览 + 确认
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(5, parsed.size()); i++) {
            Object[] p = parsed.get(i);
            sb.append("· ").append(Db.catName((Integer) p[0], (Integer) p[2]))
              .append("  ¥").append(fromFen((Long) p[1]))
              .append(((String) p[3]).isEmpty() ? "" : "  " + p[3]).append("\n");
        }
        if (parsed.size() > 5) sb.append("… 还有 ").append(parsed.size() - 5).append(" 笔\n");
        new AlertDialog.Builder(this)
            .setTitle("导入预览")
            .setMessage("将导入 " + parsed.size() + " 笔到「" + (pendingBook == Db.BOOK_FAMILY ? "家庭" : "个人") + "账本」"
                + (skipped > 0 ? "（跳过 " + skipped + " 行无效数据）" : "") + "\n\n" + sb)
            .setPositiveButton("确认导入", (d, w) -> doImportRows(parsed))
            .setNegativeButton("取消", null).show();
    }

    /** 把解析好的行入库，跳过已存在的重复账单 */
    private void doImportRows(List<Object[]> parsed) {
        Db db = Db.get(this);

        // 已存在的账单 key（时间到秒级 + 类型 + 金额 + 备注），用来跳过重复导入
        Set<String> existing = new HashSet<>();
        // Keys come from records already in the target book, and each newly inserted key is added
        // at once, so two identical rows in one workbook also import only once.
        for (Db.Rec r : db.list(pendingBook, 0L, Long.MAX_VALUE)) {
            // Time is cut to whole seconds, so type 0, 1250 fen, 90500 ms and note "x" give
            // "0|1250|90|x", the same key as a record at 90999 ms.
            existing.add(r.type + "|" + r.amount + "|" + (r.time / 1000L) + "|" + (r.note == null ? "" : r.note.trim()));
        }
        int added = 0, dup = 0;
        for (Object[] p : parsed) {
            int type = (Integer) p[0]; long cents = (Long) p[1]; int cat = (Integer) p[2];
            String note = (String) p[3]; long t = (Long) p[4];
            // Index 7 holds the status (1 paid, 0 pending) built from the paid flag during parsing.
            String title = (String) p[6]; int status = (Integer) p[7]; String cycle = (String) p[8];
            String key = type + "|" + cents + "|" + (t / 1000L) + "|" + (note == null ? "" : note.trim());
            if (existing.contains(key)) { dup++; continue; }
            existing.add(key);
            // Family-book records carry the current user's uid and name from Store; personal
            // records get empty strings.
            if (pendingBook == Db.BOOK_FAMILY) {
                db.importRecord(type, cents, cat, note, t, Db.BOOK_FAMILY, title, cycle, status, Store.myUid(this), Store.myName(this));
            } else {
                db.importRecord(type, cents, cat, note, t, Db.BOOK_PERSONAL, title, cycle, status, "", "");
            }
            added++;
        }
        refresh();
        show("导入完成", "新增 " + added + " 笔"
            + (dup > 0 ? "，跳过重复 " + dup + " 笔" : "")
            + "\n\n记得点一次同步，把新账单传到云端。");
    }

    /**
     * Returns "" for an absent column (-1), a short row or a null cell, so callers never need a
     * null check.
     */
    private static String cell(String[] row, int i) {
        return (i < 0 || row == null || i >= row.length || row[i] == null) ? "" : row[i].trim();
    }
    /**
     * The first column whose trimmed text equals the name wins; there is no partial match.
     */
    private static int idxOf(String[] hdr, String name) {
        for (int i = 0; i < hdr.length; i++) if (hdr[i] != null && hdr[i].trim().equals(name)) return i;
        return -1;
    }

    /**
     * Three stages: exact name in the list for this kind, then the alias table, then keyword
     * rules. For example, "早餐" has no exact match, contains 餐, becomes "生活日常", and returns that
     * index if the list for this kind has it; otherwise Db.otherIndex(kind).
     */
    private static int catIndexByName(String name, int kind) {
        String[] names = kind == Db.EXP ? Db.EXP_CATS : Db.INC_CATS;
        String key = name.trim();
        for (int i = 0; i < names.length; i++) if (names[i].equals(key)) return i; // 新版分类直接对上

        // 旧版分类 → 别名映射
        String mapped = OLD_CAT_ALIAS.get(key);
        if (mapped != null) for (int i = 0; i < names.length; i++) if (names[i].equals(mapped)) return i;

        // 关键词粗匹配（兜底）
        String t = key;
        if (t.contains("餐")) t = "生活日常";
        else if (t.contains("购物") || t.contains("网购") || t.contains("电商")) t = "网上购物";
        else if (t.contains("返点") || t.contains("返现")) t = "优惠折扣";
        else if (t.contains("交通")) t = "汽车交通";
        else if (t.contains("工资")) t = "工资收入";
        else if (t.contains("保险") || t.contains("保费")) t = "缴费";
        else if (t.contains("学费") || t.contains("教育") || t.contains("培训")) t = "孩子";
        else if (t.contains("物业") || t.contains("业委")) t = "社区事务";
        // Keyword targets are searched only in the list for this kind, so a target missing from
        // that list falls through to the other category.
        for (int i = 0; i < names.length; i++) if (names[i].equals(t)) return i;
        return Db.otherIndex(kind);
    }

    /** 解析日期：ISO "yyyy-MM-dd HH:mm" / "yyyy/M/d H:m" 都认；Excel 日期序列号也认；空/失败 → 现在 */
    private static long parseDate(String s) {
        if (s == null) s = "";
        s = s.trim();
        try {
            if (s.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*")) {
                // 取成「日期 + 时分秒」
                String[] parts = s.split("[ T]");
                String d = parts[0];
                // With no time part, the bill is placed at 12:00; hours above 23 and minutes or
                // seconds above 59 are clamped.
                int hh = 12, mm = 0, ss = 0;
                // The pattern scans the whole string, so the first H:MM[:SS] found anywhere is used.
                Matcher tm = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(s);
                if (tm.find()) { hh = Integer.parseInt(tm.group(1)); mm = Integer.parseInt(tm.group(2)); if (hh > 23) hh = 23; if (mm > 59) mm = 59;
                    if (tm.group(3) != null) ss = Math.min(59, Integer.parseInt(tm.group(3))); }
                String[] dp = d.split("[-/]");
                Calendar cal = Calendar.getInstance();
                // clear() zeroes every field, including milliseconds, so no part of the current
                // time leaks into the result.
                cal.clear();
                // Calendar months are zero-based, hence the -1.
                cal.set(Integer.parseInt(dp[0]), Integer.parseInt(dp[1]) - 1, Integer.parseInt(dp[2]), hh, mm, ss);
                return cal.getTimeInMillis();
            }
            // Excel 日期序列号（xlsx 里数字日期格式）：1970-01-01 = 25569
            if (s.matches("^\\d+([.]\\d+)?$")) {
                double serial = Double.parseDouble(s);
                // Only serials between 20000 and 80000 are accepted. A serial is a local date and
                // time, so 25570.5 gives 1970-01-02 12:00 in the device's time zone.
                if (serial > 20000 && serial < 80000) {
                    long ms = Math.round((serial - 25569.0) * 86400000.0);
                    return ms - java.util.TimeZone.getDefault().getOffset(ms);
                }
            }
        } catch (Throwable ignore) {}
        return System.currentTimeMillis();
    }

    /** 找出当前账本里同类型+同金额+同备注、且时间相差 3 分钟内的重复账单，标记删除（留最早一条） */
    private void askDedupe() {
        // The book is captured now, so the confirmed dedupe runs on the book shown when the dialog
        // opened.
        final int b = book;
        long total = Db.get(this).count(b);
        if (total == 0) { toast("当前账本没有账单"); return; }
        new AlertDialog.Builder(this)
            .setTitle("整理重复")
            .setMessage("在「" + (b == 1 ? "家庭" : "个人") + "账本」里查找重复：\n"
                + "· 同类型 + 同金额 + 同备注，且时间相差 3 分钟以内，视为同一笔\n"
                + "· 保留最早的一条，其余标记删除（可从云端同步出去）\n\n"
                + "共 " + total + " 笔待检查，开始吗？")
            .setPositiveButton("开始整理", (d, w) -> {
                // n is the number of records dedupeBook reports as marked deleted; the UI is
                // refreshed before the result dialog is shown.
                int n = Db.get(this).dedupeBook(b);
                refresh();
                show(n > 0 ? "已整理重复 " + n + " 笔" : "没有发现重复",
                     n > 0 ? "保留的是最早记录的那笔，其余已标记删除。\n" + (b == 1 ? "点「家庭同步」把删除同步给全家设备。" : "点「立即同步」把删除同步到云端。")
                           : "同一笔账被录了两遍才会重复。\n如果是导入时重复，下次导入会自动跳过已存在的记录。");
            })
            .setNegativeButton("取消", null).show();
    }

    /** 选图来源：截图（相册）或纸质小票（拍照，AI 视觉读图）。回调拿到识别结果。 */
    private void pickImage(Consumer<PasteParse.Result> cb) {
        // Stored before any picker opens because the image arrives later and asynchronously; a
        // second pickImage call replaces it, so only the latest caller receives a result.
        ocrFill = cb;
        String model = AiConfig.selected(this).name;
        new AlertDialog.Builder(this)
            .setTitle("AI 识图")
            .setMessage("图片会发给你配置的大模型（" + model + "），由它识别金额和分类。\n\n" +
                "· 截图：先从相册选图\n" +
                "· 纸质小票：直接拍照")
            .setPositiveButton("从相册选", (d, w) -> {
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream,
                // which runAi needs in order to read the image.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // Catching Throwable turns a missing document picker into a toast instead of a
                // crash.
                try { startActivityForResult(i, REQ_AI_IMG); } catch (Throwable e) { toast("这台手机没有文件选择器"); }
            })
            .setNeutralButton("拍照", (d, w) -> {
                try {
                    // The result of mkdirs is ignored; if the directory can't be created, the
                    // later FileProvider or camera step fails inside this try.
                    File dir = new File(getCacheDir(), "ocr"); if (!dir.exists()) dir.mkdirs();
                    // A timestamped name gives every shot its own file, so an earlier photo is
                    // never overwritten.
                    File f = new File(dir, "shot-" + System.currentTimeMillis() + ".jpg");
                    // The authority must match a FileProvider declared under packageName +
                    // ".fileprovider"; otherwise getUriForFile throws and the catch below shows
                    // the message.
                    ocrCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                    Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, ocrCameraUri);
                    // The grant flags let the camera app write the photo into this app's
                    // cache-backed Uri.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(i, REQ_AI_CAM);
                } catch (Throwable e) { toast("打不开相机：" + e.getMessage()); }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /** AI 复核（弹窗告知，用户确认后才采纳）：展示 AI 结果与现有结果，让用户决定。 */
    private void aiRecheck(String rawText, PasteParse.Result rule, Consumer<PasteParse.Result> cb) {
        toast("规则没把握，AI 正在复核…");
        AiParse.parse(this, rawText, new AiParse.Cb() {
            @Override public void onOk(AiVision.Parsed p) {
                PasteParse.Result ai = toResult(p);
                // If the AI finds no positive amount, the method returns without calling cb, so
                // the rule result stays as it is and no dialog appears.
                if (ai.amountFen <= 0) return; // AI 也没读出金额，就别弹窗了
                runOnUiThread(() -> {
                    // Type 1 prints as 收入 and anything else as 支出; the title is appended only when
                    // it is non-null and non-empty.
                    String aiLine = (ai.type == Db.INC ? "收入" : "支出") + "  ¥ " + fromFen(ai.amountFen)
                        + "  ·  " + ai.catName + (ai.title == null || ai.title.isEmpty() ? "" : "  ·  " + ai.title);
                    String ruleLine = (rule.type == Db.INC ? "收入" : "支出") + "  ¥ " + fromFen(rule.amountFen)
                        + "  ·  " + rule.catName;
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle("AI 复核（" + (rule.aiReason == null ? "" : rule.aiReason.trim()) + "）")
                        .setMessage("AI 认为：\n" + aiLine + "\n\n现在的：\n" + ruleLine + "\n\n采用 AI 会覆盖金额、分类和标题。")
                        .setPositiveButton("采用 AI", (d, w) -> cb.accept(ai))
                        .setNegativeButton("保留原结果", null)
                        .show();
                });
            }
            @Override public void onFail(String msg) { /* 复核失败就静默，规则结果本来就有 */ }
        });
    }

    /** AI 结果转为粘贴识别结果（分类名转下标，日期解析）。 */
    private PasteParse.Result toResult(AiVision.Parsed p) {
        PasteParse.Result r = new PasteParse.Result();
        r.type = p.type; r.amountFen = p.amountFen; r.title = p.title; r.note = p.note;
        // catMatched is forced to true for every AI result, whatever catIndexByName returns.
        r.catMatched = true;
        r.catIndex = catIndexByName(p.category, p.type);
        String cn = p.category;
        // When the AI gives no category name, the shown name comes from Db.catName using the
        // looked-up index, so catName and catIndex stay consistent.
        r.catName = (cn == null || cn.isEmpty()) ? Db.catName(p.type, r.catIndex) : cn;
        // A null or blank date falls back to the current time; any other text goes through
        // parseDate.
        r.time = (p.date == null || p.date.trim().isEmpty()) ? System.currentTimeMillis() : parseDate(p.date);
        // amountFrom marks the source as AI; runAi overwrites it with "AI 识图" to tell image
        // results apart from text results.
        r.amountFrom = "AI"; r.raw = p.raw;
        return r;
    }

    /**
     * Gets the gallery or camera Uri; the result is converted on the UI thread and dropped
     * silently if no callback was registered.
     */
    private void runAi(Uri uri) {
        toast("AI 正在识图…");
        AiVision.recognize(this, uri, new AiVision.Cb() {
            @Override public void onOk(AiVision.Parsed p) { runOnUiThread(() -> {
                PasteParse.Result r = toResult(p);
                r.amountFrom = "AI 识图";
                if (ocrFill != null) ocrFill.accept(r);
            }); }
            // The failure dialog points the user to the paste-recognition path or manual entry as
            // fallbacks.
            @Override public void onFail(String msg) { runOnUiThread(() -> show("AI 识图失败", msg + "\n\n也可以先用上面的「粘贴通知，自动识别」，或直接手填。")); }
        });
    }

    /** AI 设置：选模型 + API Key（手机本地存，不上传、不进导出）。 */
    private void openAiSettings() {
        // Sizes are in dp times density; for example 18dp at density 2.0 gives 36px of padding.
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (18 * d);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, (int) (8 * d), pad, 0);

        TextView tip = new TextView(this);
        tip.setTextSize(12.5f); tip.setTextColor(0xFF5A6B7D); tip.setLineSpacing((int) (3 * d), 1f);
        tip.setText("选一个模型，填它自己的 API Key：\n" +
            "· Key 只存在本机，不上传、不进导出文件\n" +
            "· 识图时图片会发给所选厂商");
        body.addView(tip);

        // 模型选择（单选两选一）
        final AiConfig.Provider[] selP = { AiConfig.selected(this) };
        TextView arkRb = new TextView(this), dsRb = new TextView(this);
        // Draws the two TextViews as a radio pair: the selected one gets the check mark, the
        // bg_save background and white text, and the other gets bg_key.
        Runnable renderRb = () -> {
            boolean ark = selP[0].id.equals(AiConfig.ARK.id);
            arkRb.setText((ark ? "✓ " : "　") + "火山方舟\n　　ark-code-latest");
            dsRb.setText((ark ? "　" : "✓ ") + "DeepSeek\n　　deepseek-flash（V4.1）");
            arkRb.setBackgroundResource(ark ? R.drawable.bg_save : R.drawable.bg_key);
            arkRb.setTextColor(ark ? 0xFFFFFFFF : 0xFF14304F);
            dsRb.setBackgroundResource(ark ? R.drawable.bg_key : R.drawable.bg_save);
            dsRb.setTextColor(ark ? 0xFF14304F : 0xFFFFFFFF);
        };

        // API Key 输入
        final EditText keyEt = new EditText(this);
        keyEt.setHint("粘贴 API Key"); keyEt.setTextSize(13); keyEt.setSingleLine(true);
        keyEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox txtChk = new CheckBox(this);
        txtChk.setText("粘贴识别时用 AI 复核（更准，会消耗 token）");
        txtChk.setTextSize(12.5f);
        txtChk.setChecked(AiConfig.textCheck(this));
        // Loads the stored key for whichever provider is selected, so switching models shows that
        // model's own key.
        Runnable refreshKey = () -> keyEt.setText(AiConfig.key(this, selP[0]));

        for (TextView rb : new TextView[]{ arkRb, dsRb }) {
            rb.setTextSize(13); rb.setPadding((int)(12*d),(int)(9*d),(int)(12*d),(int)(9*d));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2);
            lp.topMargin = (int)(8*d); body.addView(rb, lp);
        }
        arkRb.setOnClickListener(v -> { selP[0] = AiConfig.ARK; renderRb.run(); refreshKey.run(); });
        dsRb.setOnClickListener(v -> { selP[0] = AiConfig.DEEPSEEK; renderRb.run(); refreshKey.run(); });
        // Runs once before showing so the dialog opens with the saved provider highlighted and its
        // key filled in.
        renderRb.run();
        refreshKey.run();

        TextView keyLabel = new TextView(this);
        keyLabel.setText("API Key（" + AiConfig.selected(this).hint + "）");
        keyLabel.setTextSize(12.5f); keyLabel.setTextColor(0xFF14304F);
        LinearLayout.LayoutParams lk = new LinearLayout.LayoutParams(-1,-2); lk.topMargin = (int)(14*d);
        body.addView(keyLabel, lk);
        body.addView(keyEt);
        LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(-1,-2);
        lc.topMargin = (int)(10*d); body.addView(txtChk, lc);

        TextView current = new TextView(this);
        current.setTextSize(11.5f); current.setTextColor(0xFF8A97A6);
        current.setText("当前：" + AiConfig.selected(this).name + " · " + AiConfig.mask(AiConfig.key(this)));
        LinearLayout.LayoutParams lcu = new LinearLayout.LayoutParams(-1,-2); lcu.topMargin = (int)(8*d);
        body.addView(current, lcu);

        ScrollView scroll = new ScrollView(this); scroll.addView(body);
        // The positive button gets a null listener here and a real one after show(), so the dialog
        // closes only when that listener calls dismiss.
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("AI 识图设置").setView(scroll)
            .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        dlg.show();
        // getButton returns null until the dialog is shown, which is why this comes after
        // dlg.show().
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The key is trimmed; an empty key is still saved, and the toast then reports that no
            // key is set.
            String k = keyEt.getText() == null ? "" : keyEt.getText().toString().trim();
            AiConfig.setSelected(this, selP[0]);
            AiConfig.setKey(this, selP[0], k);
            AiConfig.setTextCheck(this, txtChk.isChecked());
            dlg.dismiss();
            toast(k.isEmpty() ? "已切换为 " + selP[0].name + "（还没填 Key）" : "已保存：" + selP[0].name + " · " + AiConfig.mask(k));
        });
    }

    /** 空间备注——绑定当前空间码，同码所有设备共用一条。 */
    private void askSpaceNote() {
        // A note is tied to a space code, so there is nothing to label until cloud sync is opened.
        if (!Store.hasSpace(this)) { toast("还没开通云同步"); return; }
        EditText et = new EditText(this);
        et.setText(Store.getSpaceName(this));
        et.setHint("例如：老田 / 老婆 / 家用账"); et.setMaxLines(1); et.setInputType(InputType.TYPE_CLASS_TEXT); et.setPadding(40,30,40,30);
        new AlertDialog.Builder(this).setTitle("空间备注")
            .setMessage("当前空间码：" + Store.getCode(this) + "\n\n这个备注跟着**空间码**走：同一个空间码的所有手机共用一条，写一次全家都看到。\n（留空表示不备注）")
            .setView(et).setPositiveButton("保存", (d,w) -> {
                String v = et.getText()==null?"":et.getText().toString().trim();
                // Input longer than 12 characters is rejected with a toast and no Cloud call is
                // made.
                if (v.length() > 12) { toast("最多 12 个字"); return; }
                toast("正在保存…");
                Cloud.renameSpace(this, v, new Cloud.Cb() {
                    // An empty msg from the server means the note was cleared, and the toast says
                    // so.
                    @Override public void onOk(String msg) { runOnUiThread(() -> { refresh(); toast(msg.isEmpty()?"已清空备注":("已保存备注："+msg)); }); }
                    @Override public void onFail(String msg) { runOnUiThread(() -> show("保存失败", msg)); }
                });
            }).setNegativeButton("取消", null).show();
    }

    private void doPersonalSync() {
        toast("正在同步…");
        // 静默拉一次最新空间名，与同步并行
        Cloud.pullSpaceName(this, new Cloud.Cb() {
            @Override public void onOk(String msg) { runOnUiThread(() -> refresh()); }
            @Override public void onFail(String msg) { /* 静默：失败不提示 */ }
        });
        Cloud.sync(this, new Cloud.Cb() {
            @Override public void onOk(String msg) { runOnUiThread(() -> { show("同步完成", msg); refresh(); }); }
            @Override public void onFail(String msg) { runOnUiThread(() -> show("同步失败", msg)); }
        });
    }

    /** 下拉刷新用的同步：家庭账本已加入→家庭同步；个人已开通→同步；未开通/未加入→结束刷新并打开开通/加入入口。 */
    private void syncQuiet() {
        // In the family book (book == 1), family sync replaces personal sync.
        if (book == Db.BOOK_FAMILY) {
            // The spinner is finished before opening the family entry, so the indicator doesn't
            // stay visible behind that screen.
            if (!Store.inFamily(this)) { pull.finishRefresh(); openFamily(); return; }
            Cloud.familySync(this, new Cloud.Cb() {
                @Override public void onOk(String msg) { runOnUiThread(() -> { refresh(); pull.finishRefresh(); toast("家庭账本已同步"); }); }
                @Override public void onFail(String msg) { runOnUiThread(() -> { pull.finishRefresh(); show("家庭同步失败", msg); }); }
            });
            return;
        }
        // With no personal space yet, the refresh ends and onSync opens the setup entry instead.
        if (!Store.hasSpace(this)) { pull.finishRefresh(); onSync(); return; }
        Cloud.sync(this, new Cloud.Cb() {
            @Override public void onOk(String msg) { runOnUiThread(() -> { refresh(); pull.finishRefresh(); toast("已同步"); }); }
            @Override public void onFail(String msg) { runOnUiThread(() -> { pull.finishRefresh(); show("同步失败", msg); }); }
        });
    }

    private void askJoinSpace() {
        EditText et = new EditText(this);
        // TYPE_TEXT_FLAG_CAP_CHARACTERS makes the keyboard offer capitals; only emptiness is
        // checked below, not the 8-character length.
        et.setHint("8 位空间码，例如 ABCD2345"); et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(this).setTitle("输入空间码").setMessage("输入之前拿到的 8 位空间码，把云端账目接到这台手机上。").setView(et)
            .setPositiveButton("接入", (d, w) -> {
                String code = et.getText()==null? "" : et.getText().toString().trim();
                if (code.isEmpty()) { toast("请输入空间码"); return; }
                toast("正在接入…");
                Cloud.join(this, code, new Cloud.Cb() {
                    @Override public void onOk(String msg) {
                        runOnUiThread(() -> {
                            // Refreshes right after joining, before the optional pull, so the
                            // screen shows the new space even if the user skips pulling.
                            refresh();
                            new AlertDialog.Builder(MainActivity.this).setTitle("已接入空间 "+msg)
                                .setMessage("是否立即从云端拉取账目？\n\n⚠️ 会覆盖本机「个人账本」当前数据。\n如果你只是想切换到另一个空间，选「拉取」即可。")
                                .setPositiveButton("拉取云端账目", (dd, ww) -> {
                                    toast("正在拉取…");
                                    // MainActivity.this is required here because inside the
                                    // anonymous Cb, this refers to the callback.
                                    Cloud.pullPersonal(MainActivity.this, new Cloud.Cb() {
                                        @Override public void onOk(String pullMsg) { runOnUiThread(() -> { show("拉取完成", pullMsg); refresh(); }); }
                                        @Override public void onFail(String err) { runOnUiThread(() -> show("拉取失败", err)); }
                                    });
                                }).setNegativeButton("先不拉取", null).show();
                        });
                    }
                    @Override public void onFail(String msg) { runOnUiThread(() -> show("接入失败", msg)); }
                });
            }).setNegativeButton("取消", null).show();
    }

    // 「我的」页：空间、家庭、提醒 + 一排按钮
    private void onMine() {
        StringBuilder sb = new StringBuilder();
        sb.append("版本：v").append(Update.localName(this)).append("\n");
        long personalCount = Db.get(this).count(Db.BOOK_PERSONAL);
        sb.append("个人记账：").append(personalCount).append(" 笔\n");
        // The family block appears only when inFamily is true; famRole 0 prints the admin label
        // and any other value prints the member label.
        if (Store.inFamily(this)) {
            sb.append("家庭：").append(Store.famName(this))
                    .append("（").append(Store.famRole(this) == 0 ? "管理员" : "成员").append("）\n")
                    .append("邀请码：").append(Store.famCode(this)).append("\n")
                    .append("家庭记账：").append(Db.get(this).count(Db.BOOK_FAMILY)).append(" 笔\n");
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
        long personalCount = db.count(Db.BOOK_PERSONAL);
        long familyCount = db.count(Db.BOOK_FAMILY);
        // Only famRole 0 may clear the family data in the cloud; members are offered the local
        // clear for that book.
        boolean canCloud = Store.inFamily(this) && Store.famRole(this) == 0; // 管理员才清得动全家
        // Returns early only when both counts are zero; for example, 0 personal and 3 family still
        // continues to the dialog.
        if (personalCount == 0 && familyCount == 0) { toast("本机已经是空的"); return; }

        // The same scope text is shown in the gate and again in the choice dialog, so both report
        // identical counts.
        final String scope = "将清空：\n"
                + "· 个人账本 " + personalCount + " 笔" + (Store.hasSpace(this) ? "（本机 + 云端）" : "（仅本机，未开通云同步）") + "\n"
                + "· 家庭账本 " + familyCount + " 笔"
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
                    .setNeutralButton("本机 + 云端一起清", (d, w) -> doClearAll(canCloud, personalCount, familyCount))
                    .setNegativeButton("取消", null).show();
        });
    }

    // 只清本机：云端不动，下次同步时云端数据会被拉回
    private void doClearLocalOnly() {
        Db db = Db.get(this);
        // Both books are cleared locally and no Cloud call is made.
        db.clearBook(Db.BOOK_PERSONAL); db.clearBook(Db.BOOK_FAMILY);
        refresh();
        show("本机已清空",
                "个人账本和家庭账本的本机数据都已删除，云端没有动。\n\n"
                        + "⚠️ 下次「云同步 / 家庭同步」时，云端的数据会重新拉回到本机。\n"
                        + "想彻底清干净，请用「本机 + 云端一起清」。");
    }

    // 先清个人；家庭管理员且家庭账本有数据时，再接着清家庭
    private void doClearAll(boolean canCloud, long personalCount, long familyCount) {
        toast("正在清空…");
        // The personal cloud clear is always attempted first, and the family clear happens only
        // inside its success branch. An admin with familyCount = 5 gets both clears; a member, or familyCount = 0,
        // gets the personal clear alone, its family book cleared here only (as the scope text says).
        Cloud.personalClear(this, new Cloud.Cb() {
            @Override public void onOk(String msg) {
                runOnUiThread(() -> {
                    // If the personal clear fails, onFail below shows the error and the family
                    // book is never touched.
                    if (canCloud && familyCount != 0) {
                        Cloud.familyClear(MainActivity.this, new Cloud.Cb() {
                            @Override public void onOk(String familyMsg) {
                                runOnUiThread(() -> { refresh();
                                    show("清空完成", msg + "\n" + familyMsg); });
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
                        Db.get(MainActivity.this).clearBook(Db.BOOK_FAMILY);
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
        long familyCount = Db.get(this).count(Db.BOOK_FAMILY);
        if (familyCount == 0) { toast("家庭账本已经是空的"); return; }
        EditText inp = new EditText(this);
        inp.setHint("请输入「清空」两个字");
        inp.setInputType(InputType.TYPE_CLASS_TEXT);
        inp.setPadding(40, 30, 40, 30);
        AlertDialog gate = new AlertDialog.Builder(this)
                .setTitle("清空家庭账本")
                .setMessage("将清空家庭账本 " + familyCount + " 笔（本机 + 云端全家）。\n\n"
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
                    .setMessage("家庭账本共 " + familyCount + " 笔")
                    .setPositiveButton("只清本机", (d, w) -> {
                        // A local-only clear touches book 1 alone and leaves the personal book
                        // intact.
                        Db.get(this).clearBook(Db.BOOK_FAMILY);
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
            book = Db.BOOK_FAMILY;
            Store.setBook(this, Db.BOOK_FAMILY);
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
            m.append("本机家庭账目：").append(Db.get(this).count(Db.BOOK_FAMILY)).append(" 笔");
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
        long total = Db.get(this).count(Db.BOOK_FAMILY);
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
           .append(db.count(Db.BOOK_FAMILY)).append(" 笔。");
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
        List<Db.Rec> flat = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        SimpleDateFormat f =
                new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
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
                labels.add(f.format(new Date(r.time)) + " · "
                        + Db.catName(r.type, r.cat) + " · "
                        + (r.type == Db.INC ? "+" : "-") + fromFen(r.amount)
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
                    List<Long> ids = new ArrayList<>();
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
        long total = Db.get(this).count(Db.BOOK_PERSONAL);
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
                    "家庭账本现在共 " + Db.get(this).count(Db.BOOK_FAMILY) +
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
        msg.append(r.type == Db.INC ? "+" : "-").append("¥ ").append(fromFen(r.amount));
        msg.append("\n\n时间：").append(df.format(new Date(r.time)));
        msg.append("\n备注：").append((r.note != null && !r.note.isEmpty()) ? r.note : "（无）");
        msg.append("\n");
        String who = (r.creatorName != null && !r.creatorName.isEmpty()) ? r.creatorName : "";
        // Calling equals on myUid means a null creator simply gives false.
        boolean mine = Store.myUid(this).equals(r.creator);
        if (who.isEmpty()) msg.append("来源：这条来自一个未命名空间");
        else msg.append("来源：这条是「").append(who).append("」记录的").append(mine ? "（就是你）" : "");

        new AlertDialog.Builder(this)
            .setTitle(catName + " · " + (r.type == Db.INC ? "收入" : "支出"))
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
        long n = Db.get(this).count(Db.BOOK_FAMILY);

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
        Store.setBook(this, Db.BOOK_PERSONAL);
        book = Db.BOOK_PERSONAL;
        // 本机的家庭账目全部清掉
        Db.get(this).clearBook(Db.BOOK_FAMILY);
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
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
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

    private void askSetRole(final String uid, String name, final boolean isAdmin) {
        final String who = (name == null || name.isEmpty()) ? "这个成员" : name;
        // Only a change to your own uid needs the locally stored role updated. Other members pick
        // up the change on their next sync.
        final boolean isSelf = uid.equals(Store.myUid(this));
        String msg = "「" + who +"」现在是"+ (isAdmin ? "管理员" : "普通成员") +"。\n\n"+
                "· 管理员：能改删全家任何人的账目，还能调整成员、解散家庭\n"+
                "· 普通成员：只能改删自己记的账目\n\n" +
                (isAdmin ?
                        "要【降为普通成员】吗？\n（至少要留一个管理员：只剩一个管理员时降不了）" :
                        "要【设为管理员】吗？\n（电脑网页版加入后默认是普通成员，提了才能管全家的账）");
        new AlertDialog.Builder(this)
                .setTitle("调整成员角色")
                .setMessage(msg)
                .setPositiveButton(isAdmin ? "降为普通成员" : "设为管理员", (d,w)->{
                    toast("正在调整…");
                    // The value sent is 1 when the member is currently admin (demote) and 0
                    // otherwise. The same value is written locally by setFamRole when isSelf. The
                    // reply may come on a worker thread, hence runOnUiThread.
                    Cloud.familyPromote(this, uid, isAdmin ? 1 : 0, r-> runOnUiThread(()->{
                        if(!r.ok){ show("调整失败", r.msg); return; }
                        // Saving the local role before refresh() means the reloaded screen already
                        // uses your new permissions.
                        if(isSelf) Store.setFamRole(this, isAdmin ? 1 : 0);
                        refresh();
                        show("已调整", r.msg + (isSelf ? "\n\n你自己的角色已同步更新。" : "\n\n对方下次同步后生效。"));
                    }));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void checkUpdate(){
        // 先弹一个「正在检查」框，给明确反馈
        final AlertDialog waiting = new AlertDialog.Builder(this)
                .setTitle("检查更新")
                .setMessage("正在连接服务器…\n\nhttps://ledger-updates.example/jyb/app/version.json")
                .setCancelable(true)
                .create();
        // The waiting dialog is shown first and must be dismissed by whichever of the three
        // callbacks fires. Otherwise it would stay on screen over the result dialog.
        waiting.show();

        Update.check(this, new Update.Cb() {
            @Override public void onNew(String version, String url, String notes, long size){
                runOnUiThread(()->{
                    waiting.dismiss();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("有新版本 v" + version)
                            .setMessage("本机：v" + Update.localName(MainActivity.this) +
                                    "（build " + Update.localCode(MainActivity.this) + "）\n" +
                                    (size > 0 ? "安装包 " + mb(size) + "\n" : "") +
                                    "\n" + (notes == null ? "" : notes) +
                                    "\n\n现在下载安装吗？账目不会丢。")
                            .setPositiveButton("下载安装", (d,w)-> startDownload(version, url, size))
                            .setNeutralButton("浏览器打开", (d,w)-> openUrl(url))
                            .setNegativeButton("以后再说", null)
                            .show();
                });
            }
            @Override public void onNone(String localName, String serverVersion, int serverCode, int localCode){
                runOnUiThread(()->{
                    waiting.dismiss();
                    // onNone covers two cases. If local build is at least the server build,
                    // nothing is newer. Otherwise the server build is higher but gave no URL. For
                    // example, local 12 and server 12 gives "already latest", while local 12 and
                    // server 13 gives the anomaly message.
                    boolean noNewer = localCode >= serverCode;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(noNewer ? "已是最新版本" : "检测异常")
                            .setMessage("本机：v" + localName + "（build " + localCode + "）\n"
                                    + "服务器：v" + serverVersion + "（build " + serverCode + "）\n"
                                    // 写明判定规则
                                    + "判断依据：服务器 build 必须**大于**本机 build 才会提示更新。\n\n"
                                    + (noNewer ?
                                       "两边一致，所以没有可更新的版本。\n"
                                       + "如果确实已经传了新安装包，说明服务器上的 version.json 里\n"
                                       + "versionCode 没有跟着改大（只改 version 名字是不生效的）。"
                                       :
                                       "服务器版本比本机高，但没给下载地址（url 为空），请检查清单。")
                                    + "\n\n清单地址：\nhttps://ledger-updates.example/jyb/app/version.json")
                            .setPositiveButton("知道了", null)
                            .setNeutralButton("浏览器打开清单", (d,w)-> openUrl("https://ledger-updates.example/jyb/app/version.json"))
                            .show();
                });
            }
            @Override public void onFail(String msg){
                runOnUiThread(()->{
                    waiting.dismiss();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("检查更新失败")
                            .setMessage(msg + "\n\n"
                                    + "可能原因：网络不通、域名解析失败、或证书问题。\n"
                                    + "可以用手机浏览器打开下面这个地址确认：\n"
                                    + "https://ledger-updates.example/jyb/app/version.json")
                            .setPositiveButton("知道了", null)
                            .setNeutralButton("浏览器打开", (d,w)-> openUrl("https://ledger-updates.example/jyb/app/version.json"))
                            .show();
                });
            }
        });
    }


    private void startDownload(String version, String url, long size){
        // Reset on every start so a cancel from an earlier download does not stop this one at its
        // first progress tick.
        dlCancelled = false;

        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(18 * d);
        box.setPadding(pad, (int)(10*d), pad, 0);

        dlTxt = new TextView(this);
        dlTxt.setTextSize(13);
        dlTxt.setTextColor(0xFF3D4B5C);
        dlTxt.setText("准备下载…" + (size > 0 ? "（共 " + mb(size) + "）" : ""));
        box.addView(dlTxt);

        dlBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        dlBar.setMax(100);
        dlBar.setProgress(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(10*d));
        lp.topMargin = (int)(12 * d);
        box.addView(dlBar, lp);

        dlDlg = new AlertDialog.Builder(this)
                .setTitle("正在下载 v" + version)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("取消下载", (dd,w)-> dlCancelled = true)
                .create();
        dlDlg.show();

        Update.download(this, url, version, size,
            // 进度：注意回调在工作线程
            (pct, cur, total)->{
                // Returning false tells Update.download to stop. The flag is checked again after
                // posting the UI update, in case the user cancels in between.
                if (dlCancelled) return false;
                runOnUiThread(()->{
                    if (dlBar != null) {
                        // A negative pct means the total size is unknown. The bar then switches to
                        // indeterminate mode and the text omits the percentage.
                        dlBar.setIndeterminate(pct < 0);
                        if (pct >= 0) dlBar.setProgress(pct);
                    }
                    if (dlTxt != null) {
                        String t = (pct >= 0 ? pct + "%  ·  " : "") + mb(cur)
                                + " / " + (total > 0 ? mb(total) : "未知大小");
                        dlTxt.setText(t);
                    }
                });
                return !dlCancelled;
            },
            // 完成 → 拉起安装器
            ()-> runOnUiThread(()->{
                // Nulling dlDlg after dismiss keeps a late success or failure callback from
                // dismissing it a second time.
                if (dlDlg != null){ dlDlg.dismiss(); dlDlg = null; }
                toast("下载完成，正在打开安装器…");
            }),
            // 失败
            err-> runOnUiThread(()->{
                if (dlDlg != null){ dlDlg.dismiss(); dlDlg = null; }
                // Cancel and pause errors are matched by message text and only produce a toast. A
                // paused message is shown as is, and anything else gets the failure dialog with a
                // browser fallback.
                if (err != null && (err.contains("已取消") || err.contains("已暂停"))) {
                    toast(err.contains("已暂停") ? err : "已取消下载");
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("下载失败")
                        .setMessage(err + "\n\n可以改用浏览器打开下载：\n" + url)
                        .setPositiveButton("知道了", null)
                        .setNeutralButton("浏览器打开", (dd,w)-> openUrl(url))
                        .show();
            })
        );
    }

    private static String mb(long bytes){
        // Zero, negative or unknown sizes all display as "0 MB" rather than a negative figure.
        if (bytes <= 0) return "0 MB";
        double m = bytes / 1048576.0;
        // Uses binary MB (1048576 bytes). Values of 10 MB or more are rounded to whole numbers and
        // smaller ones keep one decimal. For example, 5242880 gives "5.0 MB" and 15728640 gives
        // "15 MB". Locale.CHINA fixes the decimal point as a dot.
        return (m >= 10 ? Math.round(m) + "" : String.format(Locale.CHINA,"%.1f",m)) + " MB";
    }

    private void openUrl(String url){
        // 用浏览器打开链接，打不开时提示手动访问
        try { startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url))); }
        catch (Throwable e) { toast("打不开浏览器，请手动访问：" + url); }
    }

    private void show(String title, String msg){
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("知道了", null).show();
    }

    private void copy(String label, String text){
        // Any clipboard failure falls back to a toast showing the text, so the user can still note
        // it down.
        try { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text)); toast("已复制：" + text); }
        catch (Exception e) { toast("复制失败，请手动记下：" + text); }
    }

    /** 卡片式菜单：[header] [items[i]] 点文字即触发 actions[i]；关闭按钮靠对话框底部 */
    private void menu(String title, String header, String[] items, Runnable[] actions){
        float d = getResources().getDisplayMetrics().density;
        int pad = (int)(18*d);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(pad,(int)(6*d),pad,(int)(10*d));
        // The header is selectable so its text can be copied by long-press.
        if(header!=null && !header.isEmpty()){
            TextView h=new TextView(this); h.setText(header); h.setTextSize(13); h.setTextColor(0xFF3D4B5C); h.setLineSpacing((int)(3*d),1); h.setTextIsSelectable(true);
            box.addView(h,new LinearLayout.LayoutParams(-1,-2));
        }
        for(int i=0;i<items.length;i++){
            // Null items are skipped, which lets callers hide an entry while keeping the actions
            // array aligned by index.
            if(items[i]==null) continue;
            // Only index 0 gets the highlighted style, so if items[0] is null no card is
            // highlighted.
            boolean first=(i==0);
            TextView b=new TextView(this); b.setText(items[i]); b.setTextSize(15); b.setGravity(Gravity.CENTER); b.setMinHeight((int)(44*d)); b.setPadding(0,(int)(10*d),0,(int)(10*d));
            // 首项用主色卡片，其他用普通卡片
            b.setBackgroundResource(first?R.drawable.bg_save:R.drawable.bg_key);
            b.setTextColor(first?0xFFFFFFFF:0xFF4A5563); if(first) b.setTypeface(b.getTypeface(),Typeface.BOLD);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=(int)((first?12:8)*d); box.addView(b,lp);
            // If actions is shorter than items, the extra cards do nothing when tapped. Tapping a
            // card does not close the dialog itself, so the action must dismiss it if needed.
            final Runnable a=i<actions.length? actions[i]:null; b.setOnClickListener(v-> { if(a!=null) a.run(); });
        }
        ScrollView sv=new ScrollView(this); sv.addView(box);
        new AlertDialog.Builder(this).setTitle(title).setView(sv).setNegativeButton("关闭",null).show();
    }

    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ============================== 金额工具 ==============================
    /** 分→「100」/「100.5」/「100.05」（自动去掉尾随 0） */
    static String fromFen(long fen){
        // Example: 10050 splits into 100 yuan and 50, which has a zero last digit, so the result
        // is "100.5". 10005 keeps the padded "100.05", and 10000 gives "100".
        long yuan = fen/100, fenPart = fen%100;
        if(fenPart==0) return String.valueOf(yuan);
        if(fenPart%10==0) return yuan+"."+(fenPart/10);
        return yuan+"."+(fenPart<10?"0"+fenPart:String.valueOf(fenPart));
    }

    /** 输入框里的「100 / 100.5 / 100.05 / .5」 → 分；
     *  超过两位小数就截断（不四舍五入）。 */
    static long toFen(String s){
        if(s==null) return 0;
        s = s.trim(); if(s.isEmpty()) return 0;
        // ".5" becomes "0.5", but the empty-integer check below would also handle it.
        if(s.startsWith(".")) s = "0"+s;
        try{
            int dot = s.indexOf('.');
            if(dot < 0) return Long.parseLong(s) * 100;
            String intP  = s.substring(0, dot);
            String fracP = s.substring(dot+1);
            // Digits past the second are dropped without rounding, and short fractions are
            // right-padded. For example, "12.345" becomes 1234 and "0.5" becomes 50.
            if(fracP.length() > 2) fracP = fracP.substring(0, 2);
            while(fracP.length() < 2) fracP += "0";
            long y = intP.isEmpty() ? 0 : Long.parseLong(intP);
            long j = fracP.isEmpty() ? 0 : Long.parseLong(fracP);
            return y*100 + j;
        }catch(Exception e){ return 0; }
    }

    /** 分→「1,234.56」：整数部分每三位加千分位逗号 */
    static String money(long fen){
        long yuan = fen/100, fenPart = fen%100;
        StringBuilder sb = new StringBuilder();
        sb.append(yuan);
        // Commas are inserted right to left, so earlier insertion points stay valid. Example:
        // 123456789 fen gives yuan "1234567", then an insert at 4 gives "1234,567", then an insert
        // at 1 gives "1,234,567", and the result is "1,234,567.89".
        for(int i=sb.length()-3; i>0; i-=3) sb.insert(i, ',');
        return sb.append(".").append(fenPart<10?"0"+fenPart:String.valueOf(fenPart)).toString();
    }

    // ============================== 列表 ==============================
    private class RecAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        RecAdapter(Context c){ inf=LayoutInflater.from(c); }
        @Override public int getCount(){ return data.size(); }
        @Override public Object getItem(int i){ return data.get(i); }
        /**
         * The record's own id is used as the item id, so ids follow the record rather than its
         * position.
         */
        @Override public long getItemId(int i){ return data.get(i).id; }

        @Override public View getView(int position, View convertView, ViewGroup parent){
            View v = convertView;
            // Views are recycled, so every field below is set on each call. Leaving one unset
            // would show a previous row's text.
            if (v==null) v = inf.inflate(R.layout.item_rec, parent, false);

            Db.Rec r = data.get(position);

            TextView tvIcon = v.findViewById(R.id.tvIcon);
            tvIcon.setText(Db.iconOf(r.type, r.cat, r.catName));

            // A stored custom category name takes priority. Otherwise the name is looked up from
            // type and category code.
            String base = (r.catName!=null && !r.catName.isEmpty()) ? r.catName : Db.catName(r.type, r.cat);
            // 家庭账本：分类后面带「记录人」小字，谁记的一眼看清；自己记的不显示
            String name = (r.book==Db.BOOK_FAMILY && !r.creatorName.isEmpty() && !r.creator.equals(Store.myUid(MainActivity.this)))
                    ? base + " · " + r.creatorName : base;
            ((TextView)v.findViewById(R.id.tvName)).setText(name);

            String note = (r.note==null||r.note.isEmpty()) ? "—":r.note;
            ((TextView)v.findViewById(R.id.tvNote)).setText(note);

            TextView tvAmt = v.findViewById(R.id.tvAmount);
            tvAmt.setText((r.type==Db.EXP?"-":"+")+money(r.amount));
            // Type 0 is treated as an expense, shown with a minus sign and the dark color. Any
            // other type is shown with a plus sign in red.
            tvAmt.setTextColor(r.type==Db.EXP ? 0xFF0D253D : 0xFFA32D2D);

            // Calendar uses the device's default time zone. MONTH is zero-based, so one is added.
            // For example, January shows as "01".
            Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(r.time);
            ((TextView)v.findViewById(R.id.tvTime))
                    .setText(String.format("%02d-%02d %02d:%02d", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))); return v;
        }
    }
}
