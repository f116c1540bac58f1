/*
 * Reads the first sheet of an .xlsx workbook into rows of cell texts. The zip's xl/ parts are held
 * in memory; the first <sheet> of xl/workbook.xml is resolved through xl/_rels/workbook.xml.rels,
 * falling back to xl/worksheets/sheet1.xml. Shared strings (rich-text runs joined, phonetic runs
 * left out), inline strings and formula strings come back as their text, numbers as Excel shows
 * them (15 significant digits, no trailing zeros). Each cell lands at the index of its column
 * letters, so empty cells between them stay as null; one String[] per <row> element.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 读 Excel（.xlsx）第一个工作表
public final class XlsxReader {
    private static final String NOT_XLSX = "不是有效的 .xlsx 文件（Excel 工作簿）";
    private XlsxReader() {}

    public static List<String[]> read(Context ctx, Uri uri) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        InputStream in;
        try { in = ctx.getContentResolver().openInputStream(uri); }
        catch (Exception e) { throw new Exception("打不开这个文件：" + e.getMessage()); }
        if (in == null) throw new Exception("打不开这个文件");
        try (ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (!e.isDirectory() && e.getName().startsWith("xl/")) parts.put(e.getName(), bytes(z));
            }
        } catch (java.util.zip.ZipException e) {
            throw new Exception(NOT_XLSX + "：压缩包损坏");
        }
        if (parts.isEmpty()) throw new Exception(NOT_XLSX);
        try {
            String sheet = firstSheet(parts);
            if (sheet == null || !parts.containsKey(sheet)) sheet = "xl/worksheets/sheet1.xml";
            if (!parts.containsKey(sheet)) throw new Exception(NOT_XLSX + "：里面没有工作表");
            return rows(parts.get(sheet), shared(parts.get("xl/sharedStrings.xml")));
        } catch (XmlPullParserException e) {
            throw new Exception("Excel 内容读不懂：" + e.getMessage());
        }
    }

    /** workbook.xml 的第一个 sheet → r:id → rels 里的 Target */
    private static String firstSheet(Map<String, byte[]> parts) throws Exception {
        byte[] wb = parts.get("xl/workbook.xml"), rels = parts.get("xl/_rels/workbook.xml.rels");
        if (wb == null || rels == null) return null;
        String rid = null;
        XmlPullParser p = parser(wb);
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT && rid == null; ev = p.next())
            if (ev == XmlPullParser.START_TAG && "sheet".equals(name(p))) rid = attr(p, "id");
        if (rid == null) return null;
        p = parser(rels);
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG && "Relationship".equals(name(p)) && rid.equals(attr(p, "Id"))) {
                String t = attr(p, "Target");
                if (t == null) return null;
                return t.startsWith("/") ? t.substring(1) : "xl/" + t;
            }
        }
        return null;
    }

    /** sharedStrings.xml：每个 <si> 一条，富文本的各段 <t> 拼起来，注音 <rPh> 不要 */
    private static List<String> shared(byte[] xml) throws Exception {
        List<String> out = new ArrayList<>();
        if (xml == null) return out;
        XmlPullParser p = parser(xml);
        StringBuilder sb = null;
        int rph = 0;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            String n = ev == XmlPullParser.START_TAG || ev == XmlPullParser.END_TAG ? name(p) : "";
            if (ev == XmlPullParser.START_TAG) {
                if ("si".equals(n)) sb = new StringBuilder();
                else if ("rPh".equals(n)) rph++;
                else if ("t".equals(n) && sb != null && rph == 0) sb.append(p.nextText());
            } else if (ev == XmlPullParser.END_TAG) {
                if ("si".equals(n) && sb != null) { out.add(sb.toString()); sb = null; }
                else if ("rPh".equals(n)) rph--;
            }
        }
        return out;
    }

    private static List<String[]> rows(byte[] xml, List<String> ss) throws Exception {
        List<String[]> out = new ArrayList<>();
        XmlPullParser p = parser(xml);
        List<String> row = null;
        int col = -1, rph = 0;
        String type = null, v = null;
        StringBuilder is = null;
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String n = name(p);
                if ("row".equals(n)) { row = new ArrayList<>(); col = -1; }
                else if ("c".equals(n) && row != null) {
                    String ref = attr(p, "r");
                    col = ref == null ? col + 1 : colOf(ref);
                    type = attr(p, "t"); v = null; is = null;
                }
                else if ("v".equals(n)) v = p.nextText();
                else if ("is".equals(n)) is = new StringBuilder();
                else if ("rPh".equals(n)) rph++;
                else if ("t".equals(n) && is != null && rph == 0) is.append(p.nextText());
            } else if (ev == XmlPullParser.END_TAG) {
                String n = name(p);
                if ("rPh".equals(n)) rph--;
                else if ("c".equals(n) && row != null && col >= 0) {
                    String s = value(type, v, is, ss);
                    while (row.size() <= col) row.add(null);
                    row.set(col, s);
                } else if ("row".equals(n) && row != null) { out.add(row.toArray(new String[0])); row = null; }
            }
        }
        return out;
    }

    private static String value(String type, String v, StringBuilder is, List<String> ss) {
        if ("inlineStr".equals(type)) return is == null ? "" : is.toString();
        if (v == null) return is == null ? null : is.toString();
        if ("s".equals(type)) {
            try { int i = Integer.parseInt(v.trim()); return i >= 0 && i < ss.size() ? ss.get(i) : ""; }
            catch (NumberFormatException e) { return ""; }
        }
        if (type == null || "n".equals(type)) {
            // 像 Excel 一样按 15 位有效数字显示：38.499999999999993 → 38.5
            try { return new BigDecimal(v.trim()).round(new MathContext(15)).stripTrailingZeros().toPlainString(); }
            catch (NumberFormatException e) { return v; }
        }
        return v; // str（公式结果）、b、e
    }

    /** "C5" → 2，"AA10" → 26 */
    private static int colOf(String ref) {
        int c = 0;
        for (int i = 0; i < ref.length(); i++) {
            char ch = Character.toUpperCase(ref.charAt(i));
            if (ch < 'A' || ch > 'Z') break;
            c = c * 26 + (ch - 'A' + 1);
        }
        return c - 1;
    }

    /** 不带前缀的标签名（有的文件写成 x:row） */
    private static String name(XmlPullParser p) {
        String n = p.getName();
        int i = n == null ? -1 : n.indexOf(':');
        return i < 0 ? n : n.substring(i + 1);
    }

    /** 按本地名取属性，r:id 和 id 都认 */
    private static String attr(XmlPullParser p, String local) {
        for (int i = 0; i < p.getAttributeCount(); i++) {
            String n = p.getAttributeName(i);
            if (n.equals(local) || n.endsWith(":" + local)) return p.getAttributeValue(i);
        }
        return null;
    }

    private static XmlPullParser parser(byte[] xml) throws XmlPullParserException {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new ByteArrayInputStream(xml), null);
        return p;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toByteArray();
    }
}
