/*
 * Turns free text, such as a payment notice or bill message, into one bookkeeping entry by calling
 * the selected provider's OpenAI-compatible chat endpoint. parse() rejects blank text, then on a
 * new thread reads the provider and key from AiConfig, posts the body from buildBody(), and hands
 * the first choice's message content to AiVision.parseContent. HTTP errors are worded by
 * AiVision.explain. Callbacks run on the worker thread, except the blank-text failure, which fires
 * on the caller's thread, so UI code has to switch threads itself.
 */
package com.zalsaro.ledger;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文字转记账。只复用 AiConfig 的厂商 + Key，走聊天接口，不碰图片。
 *
 * 用法：AiParse.parse(ctx, 文本, cb)；cb.onOk 里是 Parsed（复用 AiVision 的类型），或 onFail。
 */
public final class AiParse {

    /**
     * Each path through parse() ends in one onOk or onFail, but an exception thrown from inside
     * onOk is caught and also reported to onFail.
     */
    public interface Cb {
        void onOk(AiVision.Parsed parsed);
        void onFail(String err);
    }

    private AiParse() {}

    /** 给模型的规则：从文本里提取一笔账（只返回 JSON）。 */
    static String prompt() {
        StringBuilder cats = new StringBuilder();
        for (String c : Db.EXP_CATS) cats.append(c).append("、");
        // Drops the trailing "、" left by the loop so the list reads as a plain joined string.
        cats.setLength(cats.length() - 1);
        StringBuilder inc = new StringBuilder();
        for (String c : Db.INC_CATS) inc.append(c).append("、");
        inc.setLength(inc.length() - 1);
        // The reply must be a bare JSON object whose category comes from Db's lists, and an amount
        // of 0 signals an unreadable amount instead of a guessed one.
        return "你是记账助手。下面是一条支付通知 / 账单短信 / 记账描述，提取一笔账。\n"
                + "只输出一个 JSON 对象，不要解释、不要代码块。字段：\n"
                + "  type: \"支出\" 或 \"收入\"（发红包/转给别人=支出；收到/退款到账=收入）\n"
                + "  amount: 数字（元，正数，**实付金额**，不要取优惠/立减/余额）\n"
                + "  category: 必须从下面列表里选一个，不要自创\n"
                + "  title: 8 字以内的事项名（如 手机话费、超市采购）\n"
                + "  note: 备注，简短\n"
                + "  date: 文本里的日期 yyyy-MM-dd，没有就留空\n"
                + "  clock: 文本里的具体时刻 HH:mm（24 小时制，如 08:12:20 → 08:12），没有留空\n"
                + "支出分类：" + cats + "\n"
                + "收入分类：" + inc + "\n"
                + "金额认不出就把 amount 设为 0，不要瞎编。";
    }

    static String buildBody(String model, String text) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("role", "user");
            // The rules and the user's text travel in one user message separated by "---"; null
            // text becomes an empty string.
            msg.put("content", prompt() + "\n\n---\n" + (text == null ? "" : text));
            JSONArray messages = new JSONArray();
            messages.put(msg);

            JSONObject body = new JSONObject();
            body.put("model", model);
            body.put("messages", messages);
            // Temperature 0 keeps the extraction repeatable, and 400 tokens is a cap on the length
            // of the reply.
            body.put("temperature", 0);
            body.put("max_tokens", 400);
            return body.toString();
        } catch (Throwable e) {
            // If building the JSON fails, "{}" is sent, and the server's rejection then comes back
            // through the non-2xx branch.
            return "{}";
        }
    }

    public static void parse(final Context ctx, final String text, final Cb cb) {
        // Checked on the caller's thread before any thread starts, so this failure is delivered
        // synchronously.
        if (text == null || text.trim().isEmpty()) { cb.onFail("没有文字"); return; }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                AiConfig.Provider p = AiConfig.selected(ctx);
                String key = AiConfig.key(ctx, p);
                // The provider and key are read when the request runs, so a key saved just before
                // the call is used.
                if (key.isEmpty()) { cb.onFail("没填 Key"); return; }
                URL url = new URL(p.endpoint());
                conn = (HttpURLConnection) url.openConnection();
                // Connecting may take up to 15 s and reading up to 40 s, leaving the model time to
                // answer.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(40000);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + key);
                // Encoded as UTF-8 to match the charset declared in Content-Type.
                byte[] bytes = buildBody(p.model, text).getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();
                int code = conn.getResponseCode();
                // On a non-2xx code the body comes from the error stream so that explain() can see
                // the server's message.
                InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                String resp = readAll(in);
                // 出错时可能没有错误流
                if (in != null) in.close();
                if (code < 200 || code >= 300) { cb.onFail(AiVision.explain(code, resp)); return; }

                JSONObject json = new JSONObject(resp);
                JSONArray choices = json.optJSONArray("choices");
                // A missing or empty choices array means the model gave no answer.
                if (choices == null || choices.length() == 0) { cb.onFail("模型没有返回结果"); return; }
                JSONObject message = choices.getJSONObject(0).optJSONObject("message");
                String content = message == null ? "" : message.optString("content", "");
                if (content.isEmpty()) { cb.onFail("模型返回空内容"); return; }
                cb.onOk(AiVision.parseContent(content));
            } catch (Throwable t) {
                // When an exception has no message, its class name (for example JSONException
                // after a non-JSON reply) is passed on instead.
                cb.onFail(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            } finally {
                // Runs on every path, including the early returns, so the connection is always
                // released.
                if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) {} }
            }
        }, "ai-parse").start();
    }

    /**
     * Reads to end of stream into memory and decodes the whole body as UTF-8; a null stream gives
     * "".
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), "UTF-8");
    }
}
