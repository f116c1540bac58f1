/*
 * Drives the ledger screen's AI and cloud flows. pickImage stores a callback in ocrFill and
 * launches a gallery picker or the camera; runAi sends the chosen image Uri to AiVision, converts
 * the reply with toResult and hands it to that stored callback. aiRecheck does the same conversion
 * for pasted text and only replaces the rule-based result if the user accepts it in a comparison
 * dialog. The settings dialog writes the model choice, key and recheck flag through AiConfig. The
 * space-note, sync and join methods call Cloud asynchronously and move back to the UI thread with
 * runOnUiThread before refreshing or showing dialogs.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {
    private int book = 0; // 0 个人 1 家庭
    /**
     * syncQuiet has to call finishRefresh on every branch, including the early redirects, or the
     * pull-to-refresh indicator keeps spinning.
     */
    private PullRefresh pull;
    private Consumer<PasteParse.Result> ocrFill; // AI 识图完成后回调
    /**
     * Kept in a field so it outlives the dialog lambda, because the camera writes into this Uri
     * given as EXTRA_OUTPUT rather than returning one.
     */
    private Uri ocrCameraUri;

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
                android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // Catching Throwable turns a missing document picker into a toast instead of a
                // crash.
                try { startActivityForResult(i, 4301); } catch (Throwable e) { toast("这台手机没有文件选择器"); }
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
                    android.content.Intent i = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, ocrCameraUri);
                    // The grant flags let the camera app write the photo into this app's
                    // cache-backed Uri.
                    i.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(i, 4302);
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
                    String aiLine = (ai.type == 1 ? "收入" : "支出") + "  ¥ " + fromFen(ai.amountFen)
                        + "  ·  " + ai.catName + (ai.title == null || ai.title.isEmpty() ? "" : "  ·  " + ai.title);
                    String ruleLine = (rule.type == 1 ? "收入" : "支出") + "  ¥ " + fromFen(rule.amountFen)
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
        android.widget.LinearLayout body = new android.widget.LinearLayout(this);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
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
        keyEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-1,-2);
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
        android.widget.LinearLayout.LayoutParams lk = new android.widget.LinearLayout.LayoutParams(-1,-2); lk.topMargin = (int)(14*d);
        body.addView(keyLabel, lk);
        body.addView(keyEt);
        android.widget.LinearLayout.LayoutParams lc = new android.widget.LinearLayout.LayoutParams(-1,-2);
        lc.topMargin = (int)(10*d); body.addView(txtChk, lc);

        TextView current = new TextView(this);
        current.setTextSize(11.5f); current.setTextColor(0xFF8A97A6);
        current.setText("当前：" + AiConfig.selected(this).name + " · " + AiConfig.mask(AiConfig.key(this)));
        android.widget.LinearLayout.LayoutParams lcu = new android.widget.LinearLayout.LayoutParams(-1,-2); lcu.topMargin = (int)(8*d);
        body.addView(current, lcu);

        android.widget.ScrollView scroll = new android.widget.ScrollView(this); scroll.addView(body);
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
        et.setHint("例如：老田 / 老婆 / 家用账"); et.setMaxLines(1); et.setInputType(1); et.setPadding(40,30,40,30);
        new AlertDialog.Builder(this).setTitle("空间备注")
            .setMessage("当前空间码：" + Store.getCode(this) + "\n\n这个备注跟着**空间码**走：同一个空间码的所有手机共用一条，写一次全家都看到。\n（留空表示不备注）")
            .setView(et).setPositiveButton("保存", (d,w) -> {
                String v = et.getText()==null?"":et.getText().toString().trim();
                // Input longer than 12 characters is rejected with a toast and no Cloud call is
                // made.
                if (v.length() > 12) { toast("最多 12 个字"); return; }
                toast("正在保存…");
                com.zalsaro.ledger.Cloud.renameSpace(this, v, new com.zalsaro.ledger.Cloud.Cb() {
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
        com.zalsaro.ledger.Cloud.pullSpaceName(this, new com.zalsaro.ledger.Cloud.Cb() {
            @Override public void onOk(String msg) { runOnUiThread(() -> refresh()); }
            @Override public void onFail(String msg) { /* 静默：失败不提示 */ }
        });
        com.zalsaro.ledger.Cloud.sync(this, new com.zalsaro.ledger.Cloud.Cb() {
            @Override public void onOk(String msg) { runOnUiThread(() -> { show("同步完成", msg); refresh(); }); }
            @Override public void onFail(String msg) { runOnUiThread(() -> show("同步失败", msg)); }
        });
    }

    /** 下拉刷新用的同步：家庭账本已加入→家庭同步；个人已开通→同步；未开通/未加入→结束刷新并打开开通/加入入口。 */
    private void syncQuiet() {
        // In the family book (book == 1), family sync replaces personal sync.
        if (book == 1) {
            // The spinner is finished before opening the family entry, so the indicator doesn't
            // stay visible behind that screen.
            if (!Store.inFamily(this)) { pull.finishRefresh(); openFamily(); return; }
            com.zalsaro.ledger.Cloud.familySync(this, new com.zalsaro.ledger.Cloud.Cb() {
                @Override public void onOk(String msg) { runOnUiThread(() -> { refresh(); pull.finishRefresh(); toast("家庭账本已同步"); }); }
                @Override public void onFail(String msg) { runOnUiThread(() -> { pull.finishRefresh(); show("家庭同步失败", msg); }); }
            });
            return;
        }
        // With no personal space yet, the refresh ends and onSync opens the setup entry instead.
        if (!Store.hasSpace(this)) { pull.finishRefresh(); onSync(); return; }
        com.zalsaro.ledger.Cloud.sync(this, new com.zalsaro.ledger.Cloud.Cb() {
            @Override public void onOk(String msg) { runOnUiThread(() -> { refresh(); pull.finishRefresh(); toast("已同步"); }); }
            @Override public void onFail(String msg) { runOnUiThread(() -> { pull.finishRefresh(); show("同步失败", msg); }); }
        });
    }

    private void askJoinSpace() {
        EditText et = new EditText(this);
        // TYPE_TEXT_FLAG_CAP_CHARACTERS makes the keyboard offer capitals; only emptiness is
        // checked below, not the 8-character length.
        et.setHint("8 位空间码，例如 ABCD2345"); et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setPadding(40, 30, 40, 30);
        new AlertDialog.Builder(this).setTitle("输入空间码").setMessage("输入之前拿到的 8 位空间码，把云端账目接到这台手机上。").setView(et)
            .setPositiveButton("接入", (d, w) -> {
                String code = et.getText()==null? "" : et.getText().toString().trim();
                if (code.isEmpty()) { toast("请输入空间码"); return; }
                toast("正在接入…");
                com.zalsaro.ledger.Cloud.join(this, code, new com.zalsaro.ledger.Cloud.Cb() {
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
                                    com.zalsaro.ledger.Cloud.pullPersonal(MainActivity.this, new com.zalsaro.ledger.Cloud.Cb() {
                                        @Override public void onOk(String m2) { runOnUiThread(() -> { show("拉取完成", m2); refresh(); }); }
                                        @Override public void onFail(String m2) { runOnUiThread(() -> show("拉取失败", m2)); }
                                    });
                                }).setNegativeButton("先不拉取", null).show();
                        });
                    }
                    @Override public void onFail(String msg) { runOnUiThread(() -> show("接入失败", msg)); }
                });
            }).setNegativeButton("取消", null).show();
    }

}
