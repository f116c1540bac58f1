/*
 * Tests the Excel export and import flows end to end through MainActivity, plus the date parsing
 * and xlsx reading rules those flows depend on. Each test starts from a fresh device. export()
 * drives the sync menu and stores the generated file and the shared content uri in the two fields,
 * so later steps in the same test can import from that uri. The helpers write small zip workbooks
 * in the cache dir, which lets the reader be fed hand-written sheet XML. seedThree and sigs
 * produce a sorted signature list of the personal book, so a full round trip can be compared in
 * one assertion.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** 云同步菜单里的导出 / 导入 Excel，外部打开或分享来的 .xlsx，以及读写所依赖的规则。 */
@RunWith(RobolectricTestRunner.class)
public class ExcelTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set only by export(). It stays null until export runs, so any test that imports must call
     * export first.
     */
    private File file;   // export() 导出的文件
    private Uri shared;  // 分享出去的 content uri

    /**
     * Wipes records, the space and preferences, so nothing carries over between tests.
     */
    @Before public void fresh() { Ui.newDevice(); }

    @Test public void exportThreeRecordsWritesAndSharesAWorkbook() throws Exception {
        seedThree();
        MainActivity a = Ui.start();
        export(a);
        String msg = Ui.text(Ui.dialog());
        assertTrue(msg, msg.contains("已生成：" + file.getName()) && msg.contains("共 3 笔（个人账本）"));
        assertTrue(file.getName(), file.getName().startsWith("记一笔_个人_") && file.getName().endsWith(".xlsx"));

        List<String> parts = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) parts.add(e.getName());
        }
        // containsAll checks only that the minimal package parts are present. Extra parts such as
        // styles are allowed.
        assertTrue(parts.toString(), parts.containsAll(List.of("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml",
                "xl/_rels/workbook.xml.rels", "xl/worksheets/sheet1.xml")));
        List<String[]> rows = XlsxReader.read(ctx, Uri.fromFile(file));
        // Four rows: the header plus the three seeded records.
        assertEquals(4, rows.size());
        assertArrayEquals(new String[]{"日期", "类型", "分类", "金额", "备注", "标题", "状态", "周期"}, rows.get(0));
        // Rows come newest first (04-01, then 03-10, then 03-05). Amounts are fen turned into yuan
        // with trailing zeros dropped: 12 gives "0.12", 850000 gives "8500" and 3850 gives "38.5".
        // An empty note or title is read back as null.
        assertArrayEquals(new String[]{"2025-04-01 18:45:00", "支出", "其它支出", "0.12", null, "停车", "已记", "每年"}, rows.get(1));
        assertArrayEquals(new String[]{"2025-03-10 09:00:00", "收入", "工资收入", "8500", "三月工资", "工资", "已记", "每月"}, rows.get(2));
        // This row has seven cells because the record has no cycle. The & and < in the note must
        // survive escaping on write and unescaping on read.
        assertArrayEquals(new String[]{"2025-03-05 08:30:00", "支出", "生活日常", "38.5", "超市 & 水果 <鲜>", null, "已记"}, rows.get(3));

        assertEquals("content", shared.getScheme());
        assertEquals("com.zalsaro.ledger.fileprovider", shared.getAuthority());
        try (InputStream in = ctx.getContentResolver().openInputStream(shared)) {
            // The content uri must serve exactly the bytes of the file on disk.
            assertArrayEquals(bytes(new FileInputStream(file)), bytes(in));
        }
    }

    @Test public void exportOfAnEmptyBookIsRefused() {
        MainActivity a = Ui.start();
        spaceMenu(a);
        Ui.tap("导出 Excel 备份");
        assertEquals("当前账本没有账单可导出", ShadowToast.getTextOfLatestToast());
        // When the export is refused, no chooser or other activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Restoring on the phone that made the backup skips all; a new phone takes it once. */
    @Test public void importFromThePickerAddsTheRecordsOnceOnly() {
        seedThree();
        // A fourth record at 04:46:16, a time that includes seconds. The export writes times in
        // full as HH:mm:ss.
        Db.get(ctx).add(0, 200, 3, "公交", at(2025, 3, 6, 4, 46) + 16000, 0);   // 时间带秒
        List<String> before = sigs();
        MainActivity a = Ui.start();
        export(a);
        // Three passes: the same phone (all 4 skipped), a new device (4 added), then that new
        // device again (all 4 skipped).
        for (String done : new String[]{"新增 0 笔，跳过重复 4 笔", "新增 4 笔", "新增 0 笔，跳过重复 4 笔"}) {
            if (done.equals("新增 4 笔")) { Ui.newDevice(); a = Ui.start(); }
            spaceMenu(a);
            Ui.tap("导入 Excel");
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            // The picker result is answered with the shared content uri, the same way a real
            // document pick would be.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(shared));
            assertTrue(Ui.text(Ui.dialogWith("导入预览")).contains("将导入 4 笔到「个人账本」"));
            Ui.press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(Ui.text(Ui.dialog()), Ui.text(Ui.dialogWith("导入完成")).contains(done));
            // After every pass the signatures match the originals, so an import never duplicates
            // records or changes any field down to the minute.
            assertEquals(before, sigs());
        }
    }

    @Test public void viewIntentAsksTheBookThenImports() {
        List<String> before = seedThree();
        export(Ui.start());
        Ui.newDevice();
        // Simulates another app opening the file. The read grant flag lets the activity read the
        // content uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, XlsxExport.MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Robolectric.buildActivity(MainActivity.class, view).setup();
        Ui.idle();
        // Before it imports, the book chooser shows the incoming file's name.
        assertTrue(Ui.text(Ui.dialogWith("要导入到哪个账本")).contains(file.getName()));
        Ui.tap("个人账本");
        assertTrue(Ui.text(Ui.dialogWith("导入预览")).contains("将导入 3 笔到「个人账本」"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.text(Ui.dialogWith("导入完成")).contains("新增 3 笔"));
        assertEquals(before, sigs());
    }

    @Test public void sentWorkbookWithoutDateHeaderIsRefused() throws Exception {
        // "日期" appears only in row 4, but the header search covers only the first three rows. Row
        // 3 holds "时间" instead, so the file must be refused.
        File f = workbook("no-date.xlsx", "xl/worksheets/sheet1.xml", sheet(
                row(1, "A", "账单明细"), "<row r=\"2\"/>", row(3, "A", "时间", "B", "分类", "C", "金额"),
                row(4, "A", "日期", "B", "分类", "C", "金额"), row(5, "A", "2025-03-05", "B", "生活日常", "C", "12")));
        // A file uri in EXTRA_STREAM, as a share from another app would deliver it.
        Intent send = new Intent(Intent.ACTION_SEND).setType(XlsxExport.MIME).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        Robolectric.buildActivity(MainActivity.class, send).setup();
        Ui.idle();
        Ui.dialogWith("要导入到哪个账本");
        Ui.tap("个人账本");
        assertTrue(Ui.text(Ui.dialogWith("表头对不上")).contains("前 3 行里没找到「日期」"));
        // A refused header means nothing is written to the personal book.
        assertEquals(0, Db.get(ctx).count(0));
    }

    // ---------- 规则 ----------

    @Test public void parseDateForms() throws Exception {
        // parseDate is a private static method, so it is reached through reflection and invoked
        // with a null receiver.
        Method p = MainActivity.class.getDeclaredMethod("parseDate", String.class);
        p.setAccessible(true);
        TimeZone tz = TimeZone.getDefault();
        // Both at() and parseDate use the default zone. The zone is fixed here so their local
        // times agree, and it is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));   // 用户在东八区
        try {
            assertEquals(at(2025, 3, 5, 14, 30) + 59000, p.invoke(null, "2025-03-05 14:30:59"));
            assertEquals(at(2025, 3, 5, 9, 5), p.invoke(null, "2025/3/5 9:05"));
            assertEquals(at(2025, 3, 5, 8, 9), p.invoke(null, "2025-03-05T08:09"));
            // A date with no time, even with surrounding spaces, is trimmed and set to noon.
            assertEquals(at(2025, 3, 5, 12, 0), p.invoke(null, " 2025-03-05 "));
            // An out-of-range hour, minute and second are clamped to 23:59:59.
            assertEquals(at(2025, 3, 5, 23, 59) + 59000, p.invoke(null, "2025-03-05 25:70:99"));
            // Excel 日期序列号是当地的年月日时分：45721.875 = 2025-03-05 21:00
            assertEquals(at(2025, 3, 5, 21, 0), p.invoke(null, "45721.875"));
            // A whole serial number with no fraction gives local midnight.
            assertEquals(at(2025, 3, 5, 0, 0), p.invoke(null, "45721"));
            // Empty text, words and a short number all fall back to the current time, checked
            // within 5 seconds.
            for (String now : new String[]{"", "昨天", "123"}) {
                long t = (Long) p.invoke(null, now);
                assertTrue(now, Math.abs(System.currentTimeMillis() - t) < 5000);
            }
        } finally { TimeZone.setDefault(tz); }
    }

    @Test public void readerPlacesCellsByColumnAndReadsEveryCellKind() throws Exception {
        // Shared string 1 is made of rich-text runs that are joined together ("超市" + " 水果"). The
        // phonetic rPh text must be left out.
        String sst = "<sst xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">"
                + "<si><t>日期</t></si>"
                + "<si><r><t>超市</t></r><r><rPr><b/></rPr><t xml:space=\"preserve\"> 水果</t></r><rPh sb=\"0\" eb=\"2\"><t>chaoshi</t></rPh></si>"
                + "</sst>";
        // The second cell of row 2 has no r attribute, so it takes the column after B. Other cases
        // covered: a cached formula string (E2), a boolean (F2) and an empty row 3.
        String s = sheet("<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c><c r=\"AA1\"><v>38.499999999999993</v></c></row>",
                "<row r=\"2\"><c r=\"B2\" t=\"inlineStr\"><is><t>内联</t></is></c><c><v>1.0000000000000001E-2</v></c>"
                        + "<c r=\"E2\" t=\"str\"><f>A1</f><v>公式</v></c><c r=\"F2\" t=\"b\"><v>1</v></c></row>",
                "<row r=\"3\"/>");
        // 第一个工作表是 sheet2.xml（经 workbook.xml 和它的 rels 找到），不是 sheet1.xml
        File f = workbook("kinds.xlsx",
                "xl/workbook.xml", "<workbook xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>"
                        + "<sheet name=\"账单\" sheetId=\"1\" r:id=\"rId7\"/><sheet name=\"旧\" sheetId=\"2\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", "<Relationships><Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/>"
                        + "<Relationship Id=\"rId7\" Target=\"/xl/worksheets/sheet2.xml\"/></Relationships>",
                "xl/worksheets/sheet1.xml", sheet(row(1, "A", "不是这张")),
                "xl/worksheets/sheet2.xml", s,
                "xl/sharedStrings.xml", sst);
        // rId7 targets an absolute part path starting with "/", while rId1 is relative to xl/.
        List<String[]> rows = XlsxReader.read(ctx, Uri.fromFile(f));
        assertEquals(3, rows.size());
        String[] r1 = rows.get(0);
        // 27 cells, because the last cell is in column AA: A..Z are columns 1..26, so AA is 27,
        // index 26.
        assertEquals(27, r1.length);
        // 38.499999999999993 is rounded to "38.5" and 1.0000000000000001E-2 becomes "0.01", which
        // removes binary floating noise. Skipped column B stays null.
        assertEquals("日期", r1[0]); assertNull(r1[1]); assertEquals("超市 水果", r1[2]); assertEquals("38.5", r1[26]);
        assertArrayEquals(new String[]{null, "内联", "0.01", null, "公式", "1"}, rows.get(1));
        // An empty row still counts as a row, with a zero-length array.
        assertEquals(0, rows.get(2).length);
    }

    @Test public void readerRefusesWhatIsNotAnXlsx() throws Exception {
        File txt = new File(ctx.getCacheDir(), "notes.xlsx");
        try (FileOutputStream o = new FileOutputStream(txt)) { o.write("日期,金额\n2025-03-05,12".getBytes(StandardCharsets.UTF_8)); }
        File docx = workbook("doc.xlsx", "word/document.xml", "<document/>");
        File noSheet = workbook("nosheet.xlsx", "xl/styles.xml", "<styleSheet/>");
        // Four failures: text saved under an .xlsx name, a zip with no spreadsheet parts, a
        // workbook with no sheet, and a file that does not exist.
        String[][] cases = {{txt.getPath(), "不是有效的 .xlsx 文件"}, {docx.getPath(), "不是有效的 .xlsx 文件"},
                {noSheet.getPath(), "里面没有工作表"}, {new File(ctx.getCacheDir(), "missing.xlsx").getPath(), "打不开这个文件"}};
        for (String[] c : cases) {
            try {
                XlsxReader.read(ctx, Uri.fromFile(new File(c[0])));
                // fail throws AssertionError, which is not an Exception, so the catch below cannot
                // swallow a read that wrongly succeeds.
                fail(c[0] + " was read");
            } catch (Exception e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    // ---------- 帮手 ----------

    /** 个人账本里记三笔（一笔带 XML 特殊字符，两笔带周期），返回它们的签名 */
    private List<String> seedThree() {
        // The third argument picks the category. The exported rows show indices 2, 0 and 12 as
        // 生活日常, 工资收入 and 其它支出.
        Db db = Db.get(ctx);
        db.addWithCycle(0, 3850, 2, "超市 & 水果 <鲜>", at(2025, 3, 5, 8, 30), 0, "", "", "", "");
        db.addWithCycle(1, 850000, 0, "三月工资", at(2025, 3, 10, 9, 0), 0, "工资", "每月", "", "");
        db.addWithCycle(0, 12, 12, "", at(2025, 4, 1, 18, 45), 0, "停车", "每年", "", "");
        return sigs();
    }

    /** 个人账本的账单：类型|金额|分类|备注|时间(分钟)|标题|周期|状态 */
    private List<String> sigs() {
        // Time is cut to whole minutes and the list is sorted, so storage order and sub-minute
        // differences do not affect a comparison.
        List<String> out = new ArrayList<>();
        for (Db.Rec r : Db.get(ctx).list(0, 0, Long.MAX_VALUE))
            out.add(r.type + "|" + r.amount + "|" + r.cat + "|" + r.note + "|" + r.time / 60000 + "|" + r.title + "|" + r.cycle + "|" + r.status);
        Collections.sort(out);
        return out;
    }

    /** 开通空间（还没有时），打开已开通的「云同步」菜单 */
    private static void spaceMenu(MainActivity a) {
        // On a new device, the first sync click offers to open a space. Only after the space is
        // opened does the button open the sync menu.
        if (!Store.hasSpace(a)) {
            a.findViewById(R.id.btnSync).performClick(); Ui.idle();
            Ui.tap("开通新空间");
            Ui.dialogWith("开通成功");
        }
        a.findViewById(R.id.btnSync).performClick(); Ui.idle();
        Ui.dialogWith("导出 Excel 备份");
    }

    /** 云同步 → 导出 Excel 备份：记下文件和分享出去的 uri */
    private void export(MainActivity a) {
        spaceMenu(a);
        Ui.tap("导出 Excel 备份");
        String msg = Ui.text(Ui.dialogWith("导出成功"));
        // Takes the text from after "已生成：" (4 characters) through ".xlsx" (+5 keeps the
        // extension). For example, "已生成：a.xlsx，…" gives "a.xlsx".
        String name = msg.substring(msg.indexOf("已生成：") + 4, msg.indexOf(".xlsx") + 5);
        file = new File(a.getExternalFilesDir(null), name);
        assertTrue(file.getPath(), file.isFile());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent is wrapped in the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(XlsxExport.MIME, send.getType());
        shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static String sheet(String... rows) {
        return "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>"
                + String.join("", rows) + "</sheetData></worksheet>";
    }

    /** 一行内联文本：列字母、文字交替 */
    private static String row(int r, String... colText) {
        // Arguments alternate column and text. For example, row(3, "A", "时间") gives one
        // inline-string cell A3. An odd count runs past the end of the array.
        StringBuilder b = new StringBuilder("<row r=\"" + r + "\">");
        for (int i = 0; i < colText.length; i += 2)
            b.append("<c r=\"").append(colText[i]).append(r).append("\" t=\"inlineStr\"><is><t>").append(colText[i + 1]).append("</t></is></c>");
        return b.append("</row>").toString();
    }

    /** 按「部件名, 内容」对写一个 zip */
    private File workbook(String name, String... nameXml) throws Exception {
        // Entries are written in argument order to a cache file, replacing any earlier file with
        // the same name.
        File f = new File(ctx.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameXml.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameXml[i]));
                z.write(nameXml[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        // Closes the stream it is given.
        try (InputStream i = in) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            i.transferTo(o);
            return o.toByteArray();
        }
    }

    private static long at(int y, int m, int d, int h, int mi) {
        // clear() zeroes seconds and milliseconds, so results fall exactly on minute boundaries.
        // The month is 1-based here and converted for Calendar.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(y, m - 1, d, h, mi); return c.getTimeInMillis();
    }
}
