/*
 * Checks the app's AI picture reading and the AI recheck of pasted notices under Robolectric,
 * driving MainActivity the way a user would. A key is first saved through 我的 → AI 识图设置, then the
 * 记一笔 form is opened and a picture or clipboard text is fed in. Pictures are PNGs drawn at test
 * time: the album path hands the picker's result a FileProvider URI, and the camera path writes
 * into the URI the app itself put in the capture intent. Each flow test waits on the form's amount
 * field, then reads the category and, where it saves, the single stored record. The last two tests
 * call AiVision's reply parser and error wording and AiConfig's key rules directly, with no UI.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import androidx.core.content.FileProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** AI 识图设置, 图片识别 (album and camera) and the AI 复核 of 粘贴识别, against AiStub (tesseract reads the pictures). */
@RunWith(RobolectricTestRunner.class)
public class AiTest {
    @Before public void fresh() { Ui.newDevice(); }

    /**
     * A saved key must show up twice: in the toast right after saving, and in the reopened
     * settings dialog, which ticks the chosen provider. In both places the key appears masked to
     * its first four and last four characters.
     */
    @Test public void settingsKeepChoiceAndMaskedKey() {
        MainActivity a = Ui.start();
        saveKey(a, "DeepSeek", "sk-ds0123456789abcd");
        assertEquals("已保存：DeepSeek · sk-d****abcd", ShadowToast.getTextOfLatestToast());
        Ui.mine(a, "AI 识图设置");
        String s = Ui.text(Ui.dialogWith("AI 识图设置"));
        assertTrue(s, s.contains("✓ DeepSeek") && s.contains("当前：DeepSeek · sk-d****abcd"));
    }

    /**
     * With no key saved, the picture row must not start recognition. It asks for setup instead,
     * and its positive button leads to the settings dialog, which shows the default provider with
     * an empty key.
     */
    @Test public void pictureWithoutKeyOffersSettings() {
        MainActivity a = Ui.start();
        form(a).findViewById(R.id.rowAi).performClick();
        Ui.idle();
        Ui.dialogWith("先配置 AI 识图");
        Ui.press(AlertDialog.BUTTON_POSITIVE);                       // 去设置
        assertTrue(Ui.text(Ui.dialogWith("AI 识图设置")).contains("当前：火山方舟 · （未填）"));
    }

    /**
     * The drawn receipt has one line with a category phrase and one with the amount. Recognition
     * is expected to fill both the amount and the matching category.
     */
    @Test public void pickedReceiptFillsForm() throws Exception {
        MainActivity a = Ui.start();
        saveKey(a, "DeepSeek", "sk-ds0123456789abcd");
        AlertDialog f = form(a);
        pick(a, f, picture(a, "receipt.png", "网上购物 实付", "¥23.50"));
        // The form writes the amount without trailing zeros, so ¥23.50 is expected as "23.5", and
        // the wait is for that exact text.
        Ui.waitFor(() -> amount(f).equals("23.5"));
        assertEquals("网上购物", category(f));
        // save() also asserts that exactly one record exists. Amounts are stored in fen (23.50
        // yuan → 2350), and type 0 is expenditure.
        Db.Rec r = save(a, f);
        assertEquals(0, r.type);
        assertEquals(2350, r.amount);
        assertEquals("网上购物", r.title);
    }

    @Test public void cameraShotRunsRecognition() throws Exception {
        MainActivity a = Ui.start();
        saveKey(a, "火山方舟", "ark-0123456789abcd");
        AlertDialog f = form(a);
        f.findViewById(R.id.rowAi).performClick();
        Ui.idle();
        Ui.dialogWith("AI 识图");
        Ui.press(AlertDialog.BUTTON_NEUTRAL);                        // 拍照
        // The capture intent must carry an EXTRA_OUTPUT URI under the app's FileProvider
        // authority. The test then writes the PNG into that URI and returns RESULT_OK with null
        // data, so the app can only find the photo through the URI it chose.
        IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalsaro.ledger.fileprovider", out.getAuthority());
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) { draw(o, "工资 到账", "¥3200.00"); }
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // A salary-arrival picture must come out as income: amount "3200", category 工资收入, and type
        // 1 once saved.
        Ui.waitFor(() -> amount(f).equals("3200"));
        assertEquals("工资收入", category(f));
        assertEquals(1, save(a, f).type);
    }

    /**
     * With key "bad key", the failure dialog must show the worded 401 reason together with the
     * body the service returned. The amount field must stay empty.
     */
    @Test public void refusedKeyShowsFailure() throws Exception {
        MainActivity a = Ui.start();
        saveKey(a, "火山方舟", "bad key");
        AlertDialog f = form(a);
        pick(a, f, picture(a, "receipt.png", "¥23.50"));
        String s = Ui.text(Ui.dialogWith("AI 识图失败"));
        assertTrue(s, s.contains("Key 不对或没权限（HTTP 401）") && s.contains("Authentication failed"));
        assertEquals("", amount(f));
    }

    /**
     * The rules fill the form first (生活日常). The AI recheck dialog then lists both readings, and
     * its positive button copies the AI's category and merchant title into the form while the
     * amount stays 66.8.
     */
    @Test public void pasteRecheckShowsAiReadingAndAdoptsIt() {
        MainActivity a = Ui.start();
        saveKey(a, "火山方舟", "ark-0123456789abcd");               // 粘贴识别时用 AI 复核 is on by default
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("n", "你已成功付款 ¥66.80 商户：京东网上购物 立减 5.00"));
        AlertDialog f = form(a);
        f.findViewById(R.id.rowPaste).performClick();
        Ui.idle();
        assertEquals("生活日常", category(f));                        // the rules' reading comes first
        String s = Ui.text(Ui.dialogWith("AI 复核（含优惠/抵扣"));
        assertTrue(s, s.contains("AI 认为：\n支出  ¥ 66.8  ·  网上购物  ·  京东网上购物") && s.contains("现在的：\n支出  ¥ 66.8  ·  生活日常"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);                       // 采用 AI
        assertEquals("网上购物", category(f));
        assertEquals("京东网上购物", ((EditText) f.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("66.8", amount(f));
    }

    /** How a model's reply becomes an entry, and how HTTP errors are worded. */
    @Test public void replyParsingAndErrorWording() {
        // Prose around a fenced JSON block must be skipped. "Income" maps to type 1, the amount
        // string "19.99" to 1999 fen, the category is trimmed, and date and clock are joined with
        // one space.
        AiVision.Parsed p = AiVision.parseContent("好的：\n```json\n{\"type\":\"Income\",\"amount\":\"19.99\",\"category\":\" 红包 \","
                + "\"date\":\"2024-05-06\",\"clock\":\"08:12\"}\n```\n以上");
        assertEquals(1, p.type);
        assertEquals(1999, p.amountFen);
        assertEquals("红包", p.category);
        assertEquals("2024-05-06 08:12", p.date);
        // When the date already has a time, the clock field is ignored. A negative amount becomes
        // 0 fen, and a missing type gives 0.
        p = AiVision.parseContent("{\"amount\":-5,\"date\":\"2024-05-06 09:30\",\"clock\":\"08:12\"}");
        assertEquals(0, p.type);
        assertEquals(0, p.amountFen);
        assertEquals("2024-05-06 09:30", p.date);
        // Amount text that is not a number gives 0 fen rather than an error.
        assertEquals(0, AiVision.parseContent("{\"amount\":\"约十元\"}").amountFen);
        // An empty reply and cut-off JSON must both throw a RuntimeException, each with its own
        // message.
        for (String[] bad : new String[][]{{"", "模型没有返回 JSON"}, {"{\"amount\": 12", "模型返回的不是合法 JSON"}}) {
            try { AiVision.parseContent(bad[0]); fail(bad[0]); } catch (RuntimeException e) { assertEquals(bad[1], e.getMessage()); }
        }
        // 403 gets the same wording as 401. 429 trims the body and puts it on a new line. 503
        // drops the body. An unlisted code such as 418 shows the code, then the body cut to 300
        // characters plus an ellipsis.
        assertTrue(AiVision.explain(403, "no").startsWith("Key 不对或没权限（HTTP 403）"));
        assertEquals("调用太频繁或额度用完了（HTTP 429）。\nslow", AiVision.explain(429, " slow "));
        assertEquals("模型服务暂时不可用（HTTP 503），稍后再试。", AiVision.explain(503, "trace"));
        assertEquals("HTTP 418\n" + "x".repeat(300) + "…", AiVision.explain(418, "x".repeat(301)));
    }

    /** Keys are kept per provider and masked for display; an unknown stored provider falls back to 火山方舟. */
    @Test public void keyRules() {
        Context c = RuntimeEnvironment.getApplication();
        // A blank key masks to 未填. An eight-character key shows only stars. Surrounding spaces are
        // trimmed before masking, so ten letters keep their first four and last four.
        assertEquals("（未填）", AiConfig.mask(" "));
        assertEquals("****", AiConfig.mask("12345678"));
        assertEquals("abcd****ghij", AiConfig.mask(" abcdefghij "));
        // The key is stored for the default provider only. After switching the selection to the
        // other provider, ready is false, which shows that keys are kept per provider.
        AiConfig.setKey(c, AiConfig.ARK, " ark-key ");
        AiConfig.setSelected(c, AiConfig.DEEPSEEK);
        assertTrue(!AiConfig.ready(c));
        AiConfig.setKey(c, AiConfig.DEEPSEEK, "ds-key");
        // key() returns the key of the selected provider.
        assertEquals("ds-key", AiConfig.key(c));
        // An unknown provider name is written straight into the "ai_vision" preferences.
        // selected() must then fall back to the default provider, and key() must return that
        // provider's earlier key, trimmed.
        c.getSharedPreferences("ai_vision", Context.MODE_PRIVATE).edit().putString("provider", "gone").commit();
        assertEquals(AiConfig.ARK, AiConfig.selected(c));
        assertEquals("ark-key", AiConfig.key(c));
    }

    /** 我的 → AI 识图设置: choose the provider, paste the key, 保存. */
    private static void saveKey(MainActivity a, String provider, String key) {
        Ui.mine(a, "AI 识图设置");
        AlertDialog d = Ui.dialogWith("AI 识图设置");
        // A provider row's label starts with a tick when it is chosen and with a full-width space
        // otherwise. The label to tap therefore depends on the dialog's current text.
        Ui.tap((Ui.text(d).contains("✓ " + provider) ? "✓ " : "　") + provider);
        ((EditText) field(d.getWindow().getDecorView())).setText(key);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search in child order. It returns the first EditText, or null when the tree has
     * none.
     */
    private static android.view.View field(android.view.View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View e = field(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** 记一笔 */
    private static AlertDialog form(MainActivity a) {
        a.findViewById(R.id.btnAdd).performClick();
        Ui.idle();
        return Ui.dialogWith("记一笔");
    }

    /** 图片识别 → 从相册选, and the picker hands back {@code png}. */
    private static void pick(MainActivity a, AlertDialog form, File png) {
        // The positive button of the AI 识图 chooser is the album path, and it must open
        // ACTION_OPEN_DOCUMENT. The result is then delivered with a URI built under the same
        // authority the camera test checks.
        form.findViewById(R.id.rowAi).performClick();
        Ui.idle();
        Ui.dialogWith("AI 识图");
        Ui.press(AlertDialog.BUTTON_POSITIVE);                       // 从相册选
        IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, it.intent.getAction());
        Uri u = FileProvider.getUriForFile(a, "com.zalsaro.ledger.fileprovider", png);
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, new Intent().setData(u));
    }

    /** A white picture with each line drawn big, in the app's cache/ocr (a FileProvider root). */
    private static File picture(Context c, String name, String... lines) throws Exception {
        File f = new File(c.getCacheDir(), "ocr/" + name);
        // mkdirs creates the ocr folder, which a fresh cache dir may not have yet.
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) { draw(o, lines); }
        return f;
    }

    private static void draw(OutputStream o, String... lines) {
        // Each line gets a 140 px band, plus 140 px of margin. Two lines give a 900×420 bitmap.
        Bitmap b = Bitmap.createBitmap(900, 140 + 140 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        cv.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(72);
        // The baseline of line i is at 120 + 140·i, so lines sit at y=120 and y=260, and 72 px
        // text stays inside its own band.
        for (int i = 0; i < lines.length; i++) cv.drawText(lines[i], 40, 120 + 140 * i, p);
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
    }

    private static String amount(AlertDialog f) { return ((EditText) f.findViewById(R.id.etAmount)).getText().toString(); }

    /**
     * String.valueOf turns a null selection into "null" instead of throwing.
     */
    private static String category(AlertDialog f) { return String.valueOf(((Spinner) f.findViewById(R.id.spCat)).getSelectedItem()); }

    /** 保存 the form; the one record it wrote. */
    private static Db.Rec save(MainActivity a, AlertDialog f) {
        f.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // Exactly one record is expected, so any test that saves must begin with an empty ledger.
        List<Db.Rec> all = Db.get(a).list(0, 0, Long.MAX_VALUE);
        assertEquals(1, all.size());
        return all.get(0);
    }
}
