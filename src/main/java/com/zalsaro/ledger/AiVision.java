/*
 * Turns a picture picked by Uri into one ledger entry by asking a vision model. recognize runs on
 * its own thread and reads the provider and key from AiConfig. It shrinks and base64-encodes the
 * image with toBase64Jpeg, posts the request that buildBody assembles around prompt, and takes the
 * first choice's message content to parseContent. Results reach the caller only through Cb, as
 * onFail with a readable message or onOk with a Parsed, and both calls run on the worker thread.
 * The class keeps no state; every method is static.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 识图：把支付截图/小票压成 JPEG、转 base64，发给视觉模型（chat/completions 格式），
 * 一次性拿回一段 JSON，解析出「一笔账」。
 */
public final class AiVision {
    /**
     * Longest edge in pixels of the JPEG sent to the model; toBase64Jpeg scales down to it after
     * sampling.
     */
    private static final int MAX_EDGE = 1280;
    /**
     * JPEG quality passed to Bitmap.compress on its 0–100 scale.
     */
    private static final int QUALITY = 85;

    private AiVision() {}

    /** 结构化结果：amountFen 为 0 表示「没识别到金额」。 */
    public static class Parsed {
        /**
         * parseContent sets 1 when the model's type text contains 收 or income (any case),
         * otherwise 0.
         */
        public int type = Db.EXP;                 // 0 支出 / 1 收入
        /**
         * Amount in fen (hundredths of a yuan); filled only for a positive amount, e.g. 12.34
         * becomes 1234.
         */
        public long amountFen = 0;
        public String category = "";
        public String title = "";
        public String note = "";
        public String date = "";             // yyyy-MM-dd（有时刻时后面拼上 HH:mm），可能为空
        public String clock = "";            // 图上看到的具体时刻 HH:mm，可能为空
        /**
         * The whole reply text, kept even when the JSON inside it parses.
         */
        public String raw = "";              // 模型原文
    }

    /**
     * Callback for recognize; both methods are called on the ai-vision worker thread, so the
     * caller must move any UI work to the main thread.
     */
    public interface Cb {
        void onFail(String msg);
        /** 调用成功（即使没识别到金额）。 */
        void onOk(Parsed p);
    }

    /** 喂给模型的指令，分类列表取自 Db。 */
    static String prompt() {
        StringBuilder cats = new StringBuilder();
        for (String c : Db.EXP_CATS) cats.append(c).append("、");
        // Removes the separator left after the last category.
        cats.setLength(cats.length() - 1);
        StringBuilder inc = new StringBuilder();
        for (String c : Db.INC_CATS) inc.append(c).append("、");
        inc.setLength(inc.length() - 1);
        // The category lists come from Db at call time, so the prompt always offers the app's
        // current category names.
        return "你是记账助手。看这张图片（支付截图/小票/账单），提取一笔账，"
                + "只输出一个 JSON 对象，不要任何解释、不要代码块。\n"
                + "字段：\n"
                + "  type: \"支出\" 或 \"收入\"\n"
                + "  amount: 数字（元，正数，不要货币符号）\n"
                + "  category: 必须从下面列表里选一个，不要自创\n"
                + "  title: 8 字以内的事项名（如 手机话费、超市采购）\n"
                + "  note: 备注，尽量简短\n"
                + "  date: 图片上的日期，格式 yyyy-MM-dd；看不出来就留空\n"
                + "  clock: 图片上的**具体时刻**，24 小时制 HH:mm（例如 转账时间 08:12:20 → 08:12）；\n"
                + "         看不出时刻就留空。⚠️ 有「转账时间/交易时间/支付时间」一定按里面的时刻填，不要省略。\n"
                + "支出分类：" + cats + "\n"
                + "收入分类：" + inc + "\n"
                + "金额认不出就把 amount 设为 0，不要瞎编。";
    }

    /** 拼 chat/completions 的请求体。 */
    static String buildBody(String model, String b64Jpeg) {
        // Builds one user message whose content array holds the prompt part and a data-URL image
        // part; temperature 0.1 keeps replies less varied, and max_tokens caps the reply length.
        try {
            JSONObject image = new JSONObject();
            image.put("url", "data:image/jpeg;base64," + b64Jpeg);
            JSONObject imagePart = new JSONObject();
            imagePart.put("type", "image_url");
            imagePart.put("image_url", image);
            JSONObject textPart = new JSONObject();
            textPart.put("type", "text");
            textPart.put("text", prompt());
            JSONArray content = new JSONArray();
            content.put(textPart);     // 文字在前、图在后
            content.put(imagePart);
            JSONObject msg = new JSONObject();
            msg.put("role", "user");
            msg.put("content", content);
            JSONArray messages = new JSONArray();
            messages.put(msg);
            JSONObject body = new JSONObject();
            body.put("model", model);
            body.put("messages", messages);
            body.put("temperature", 0.1);
            body.put("max_tokens", 600);
            return body.toString();
        } catch (Throwable e) {
            // Returns an empty JSON object instead of throwing, so recognize still has a body to
            // post.
            return "{}";
        }
    }

    /** 从模型回复里抠出 JSON 段（去掉可能包着的代码块）。 */
    static String extractJson(String text) {
        // Null becomes an empty string, which parseContent rejects as "no JSON".
        if (text == null) return "";
        String s = text.trim();
        // For a fenced reply, skips the opening fence line (which may carry a language tag) and
        // cuts at the closing fence.
        int fence = s.indexOf("```");
        if (fence >= 0) {
            int nl = s.indexOf('\n', fence);
            if (nl > 0) s = s.substring(nl + 1);
            int end = s.indexOf("```");
            if (end >= 0) s = s.substring(0, end);
            s = s.trim();
        }
        // Keeps the span from the first { to the last }, dropping chatter around it; e.g. `ok
        // {"amount":5} done` becomes `{"amount":5}`. With no braces the text passes through and
        // JSONObject rejects it.
        int open = s.indexOf('{'), close = s.lastIndexOf('}');
        if (open >= 0 && close > open) s = s.substring(open, close + 1);
        return s.trim();
    }

    /**
     * Throws RuntimeException with a user-facing message for empty or unparsable JSON; recognize's
     * catch turns that into onFail.
     */
    static Parsed parseContent(String content) {
        Parsed p = new Parsed();
        p.raw = content == null ? "" : content;
        String json = extractJson(content);
        if (json.isEmpty()) throw new RuntimeException("模型没有返回 JSON");
        try {
            JSONObject o = new JSONObject(json);
            // A missing type defaults to expense.
            String type = o.optString("type", "支出");
            p.type = (type.contains("收") || type.toLowerCase().contains("income"))
                    ? Db.INC : Db.EXP;
            p.category = o.optString("category", "").trim();
            p.title = o.optString("title", "").trim();
            p.note = o.optString("note", "").trim();
            p.date = o.optString("date", "").trim();
            p.clock = o.optString("clock", "").trim();
            // E.g. date "yyyy-MM-dd" and clock "HH:mm" become "yyyy-MM-dd HH:mm"; an empty date
            // becomes just the clock, and a date that already holds a colon is left alone.
            if (!p.clock.isEmpty() && !p.date.contains(":")) {
                // 日期字段里没有时刻时，把时刻拼上去
                p.date = (p.date.isEmpty() ? "" : p.date + " ") + p.clock;
            }
            // A missing, non-numeric, zero or negative amount leaves amountFen at 0. Rounding
            // avoids truncation, e.g. 19.99*100 is 1998.9999… in double and rounds to 1999.
            double amt = o.optDouble("amount", 0);
            if (amt > 0) p.amountFen = Math.round(amt * 100);
            return p;
        } catch (Exception e) {
            // This fixed message replaces the parser's exception, so its detail is not passed on.
            throw new RuntimeException("模型返回的不是合法 JSON");
        }
    }

    /** 主入口：读本地 Uri → 压缩 → base64 → 调模型 → 回调。子线程跑，回调同样回子线程。 */
    public static void recognize(final Context ctx, final Uri uri, final Cb cb) {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // Settings are read on every call, so a changed provider or key applies to the
                // next recognition.
                AiConfig.Provider p = AiConfig.selected(ctx);
                String key = AiConfig.key(ctx, p);
                // An empty key stops before the image is read or any connection opens.
                if (key.isEmpty()) {
                    cb.onFail("还没填 API Key。\n\n我的 → AI 识图设置，选模型并填 Key 后再试。");
                    return;
                }
                String b64 = toBase64Jpeg(ctx, uri);
                if (b64 == null || b64.isEmpty()) {
                    cb.onFail("图片读不出来，换一张试试。");
                    return;
                }
                URL url = new URL(p.endpoint());
                c = (HttpURLConnection) url.openConnection();
                // Timeouts in milliseconds, 20 s to connect and 60 s per read; exceeding either
                // throws and ends in onFail.
                c.setConnectTimeout(20000);
                c.setReadTimeout(60000);
                c.setRequestMethod("POST");
                c.setUseCaches(false);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("Authorization", "Bearer " + key);
                byte[] data = buildBody(p.model, b64).getBytes("UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(data);
                os.flush();
                os.close();

                int code = c.getResponseCode();
                // Non-2xx responses carry their text on the error stream, which can be null;
                // readAll then returns an empty string.
                InputStream is = (code >= 200 && code < 300)
                        ? c.getInputStream() : c.getErrorStream();
                String body = readAll(is);
                if (is != null) is.close();

                if (code < 200 || code >= 300) {
                    cb.onFail(explain(code, body));
                    return;
                }
                // Expects choices[0].message.content; a non-JSON body throws and ends in onFail
                // through the catch.
                JSONObject root = new JSONObject(body);
                JSONArray arr = root.optJSONArray("choices");
                if (arr == null || arr.length() == 0) {
                    cb.onFail("模型没有返回结果。\n" + clip(body, 300));
                    return;
                }
                JSONObject message = arr.getJSONObject(0).optJSONObject("message");
                String content = message == null ? "" : message.optString("content", "");
                if (content.isEmpty()) {
                    cb.onFail("模型返回空内容。\n" + clip(body, 300));
                    return;
                }
                // parseContent may throw; that also reaches onFail through the catch below.
                cb.onOk(parseContent(content));
            } catch (Throwable e) {
                // Falls back to the exception's class name, so onFail never receives null.
                cb.onFail(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                // Runs on every path, including the early returns above.
                if (c != null) try { c.disconnect(); } catch (Throwable ignore) {}
            }
        }, "ai-vision").start();
    }

    /**
     * 把 Uri 读成 base64 JPEG：先用 inSampleSize 粗缩，再把长边缩到 ≤ MAX_EDGE。
     * 失败返回 null。
     */
    static String toBase64Jpeg(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions, allocating no pixels.
            opt.inJustDecodeBounds = true;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opt);
            if (in != null) in.close();

            int maxSide = Math.max(opt.outWidth, opt.outHeight);
            int sample = 1;
            while (maxSide / sample > 2560) sample *= 2;   // 先按 2 的幂粗缩到长边 ≤ 2560

            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            opt2.inSampleSize = sample;
            InputStream in2 = ctx.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(in2, null, opt2);
            if (in2 != null) in2.close();
            if (bmp == null) return null;

            int w = bmp.getWidth(), h = bmp.getHeight();
            int longSide = Math.max(w, h);
            // For example, a 2000×1500 bitmap gives ratio 0.64 and becomes 1280×960;
            // Math.max(1, …) keeps a very thin image from rounding to zero.
            if (longSide > MAX_EDGE) {
                float ratio = MAX_EDGE / (float) longSide;
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.max(1, Math.round(w * ratio)),
                        Math.max(1, Math.round(h * ratio)), true);
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new bitmap was made.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, bos);
            bmp.recycle();
            // NO_WRAP keeps the base64 on one line, as the data URL needs.
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable e) {
            // Any decode or IO failure gives null, which recognize reports as an unreadable
            // picture.
            return null;
        }
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), "UTF-8");
    }

    /** 把 HTTP 错误翻译成人话。401/403 是 Key 不对，429 是太频繁或额度用完，其余原样带出来。 */
    static String explain(int code, String body) {
        if (code == 401 || code == 403) {
            return "Key 不对或没权限（HTTP " + code + "）。\n\n"
                    + "· 去「我的 → AI 识图设置」核对 Key\n"
                    + "· 确认这个 Key 已开通对应模型\n\n"
                    + clip(body, 200);
        }
        if (code == 429) return "调用太频繁或额度用完了（HTTP 429）。\n" + clip(body, 200);
        if (code == 404) return "接口地址或模型名不对（HTTP 404）。\n" + clip(body, 200);
        // For 5xx the body is left out of the message.
        if (code >= 500) return "模型服务暂时不可用（HTTP " + code + "），稍后再试。";
        return "HTTP " + code + "\n" + clip(body, 300);
    }

    private static String clip(String s, int n) {
        if (s == null) return "";
        s = s.trim();
        // E.g. a 350-char body with n = 300 keeps its first 300 chars plus "…".
        return s.length() > n ? s.substring(0, n) + "…" : s;
    }
}
