/*
 * Imports and exports the current book's bills as xlsx workbooks and removes duplicate bills.
 * Export reads every record through Db and hands the written file to XlsxExport for sharing.
 * Import opens a document picker and reads the chosen workbook on a background thread. It then
 * maps the header columns to fields, turns each row into type, amount in fen, category index and
 * timestamp, shows a preview, and inserts the confirmed rows while skipping ones already stored.
 * pendingBook keeps the book chosen at pick time, so the import goes there even if book changes
 * before the result arrives.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    /**
     * Maps an old category name to a current one; catIndexByName consults it only after an exact
     * name match fails.
     */
    private static final Map<String, String> OLD_CAT_ALIAS = new HashMap<>();
    private ListView list;
    private Uri ocrCameraUri;
    private final List<Db.Rec> data = new ArrayList<>();
    /**
     * Selected book; the dialog texts treat 1 as the family book and any other value as personal.
     */
    private int book = 0;

    /** 导出当前账本为 xlsx，弹出系统分享 */
    private void exportExcel() {
        // The range 0 to Long.MAX_VALUE covers every timestamp, so the whole book is exported.
        List<Db.Rec> all = Db.get(this).list(book, 0L, Long.MAX_VALUE);
        if (all.isEmpty()) { toast("当前账本没有账单可导出"); return; }
        try {
            File f = XlsxExport.write(this, book, all);
            String where = f.getName();
            show("导出成功", "已生成：" + where + "\n共 " + all.size() + " 笔（"
                    + (book == 1 ? "家庭" : "个人") + "账本）\n\n"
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

    private int pendingBook = 0;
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
        int iInst = idxOf(h, "周期");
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
            String title = cell(row, iTitle), paidS = cell(row, iPaid), instS = cell(row, iInst);
            long fen = toFen(amt);
            // toFen must give a positive amount and the category must be non-empty; otherwise the
            // row only increases the skipped count.
            if (fen <= 0 || cat.isEmpty()) { fail++; continue; }
            // Any type cell containing 收 becomes income (1); everything else, including an empty
            // cell, becomes expense (0).
            int kind = type.contains("收") ? 1 : 0;
            int ci = catIndexByName(cat, kind);
            long t = parseDate(dt);
            // Only a status containing 待 marks the bill unpaid, so an empty status counts as paid.
            boolean paid = !paidS.contains("待");
            // The cycle is kept only if it exactly equals one of Db.CYCLES; otherwise it stays "".
            String inst = ""; for (String cc : Db.CYCLES) if (cc.equals(instS.trim())) inst = cc;
            parsed.add(new Object[]{kind, fen, ci, note, t, cat, title, paid ? 1 : 0, inst});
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
            .setMessage("将导入 " + parsed.size() + " 笔到「" + (pendingBook == 1 ? "家庭" : "个人") + "账本」"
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
            // Index 7 holds the paid flag (1 or 0) built during parsing.
            String title = (String) p[6]; int inst = (Integer) p[7]; String cycle = (String) p[8];
            String key = type + "|" + cents + "|" + (t / 1000L) + "|" + (note == null ? "" : note.trim());
            if (existing.contains(key)) { dup++; continue; }
            existing.add(key);
            // Family-book records carry the current user's uid and name from Store; personal
            // records get empty strings.
            if (pendingBook == 1) {
                db.importRecord(type, cents, cat, note, t, 1, title, cycle, inst, Store.myUid(this), Store.myName(this));
            } else {
                db.importRecord(type, cents, cat, note, t, 0, title, cycle, inst, "", "");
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
        String[] names = kind == 0 ? Db.EXP_CATS : Db.INC_CATS;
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
                // 取成「日期 + 时分」
                String[] parts = s.split("[ T]");
                String d = parts[0];
                // With no time part, the bill is placed at 12:00; hours above 23 and minutes above
                // 59 are clamped.
                int hh = 12, mm = 0;
                // The pattern scans the whole string, so the first H:MM found anywhere is used.
                Matcher tm = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(s);
                if (tm.find()) { hh = Integer.parseInt(tm.group(1)); mm = Integer.parseInt(tm.group(2)); if (hh > 23) hh = 23; if (mm > 59) mm = 59; }
                String[] dp = d.split("[-/]");
                Calendar cal = Calendar.getInstance();
                // clear() zeroes every field, including milliseconds, so no part of the current
                // time leaks into the result.
                cal.clear();
                // Calendar months are zero-based, hence the -1.
                cal.set(Integer.parseInt(dp[0]), Integer.parseInt(dp[1]) - 1, Integer.parseInt(dp[2]), hh, mm, 0);
                return cal.getTimeInMillis();
            }
            // Excel 日期序列号（xlsx 里数字日期格式）：1970-01-01 = 25569
            if (s.matches("^\\d+([.]\\d+)?$")) {
                double serial = Double.parseDouble(s);
                // Only serials between 20000 and 80000 are accepted. For example, 25570.5 gives
                // (1.5 × 86400000) = 129600000 ms after the epoch.
                if (serial > 20000 && serial < 80000) {
                    long ms = Math.round((serial - 25569.0) * 86400000.0);
                    return ms;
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
}
