/*
 * Stands in for the AI model services of AiParse and AiVision: the OpenAI-style chat completions of
 * https://ark.cn-beijing.volces.com/api/coding/v3/chat/completions and https://api.deepseek.com/chat/completions.
 * There is no model here, so it answers from the request itself, never a fixed reply:
 *  - 401 with {"error":{"message":…}} unless "Authorization: Bearer <key>" carries a key (one token of the
 *    characters RFC 6750 allows, so a pasted key with spaces or Chinese in it is refused like a wrong one);
 *  - the text it reads is the user's part after the prompt's "---" line (AiParse), or what Debian's tesseract
 *    reads from each image_url data URI (AiVision: chi_sim+eng, else eng);
 *  - from that text: the amount (a ¥/元/labelled number rather than 优惠/余额 ones; 0 when none), 收入 when it
 *    says money came in, a category of the prompt's 支出分类/收入分类 list that the text names (else that
 *    list's 其它 entry), a short title, the date and clock time; sent back as the JSON object the prompt asks
 *    for, in choices[0].message.content.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiStub implements HttpHandler {
    private static final Pattern DATE = Pattern.compile("(20\\d{2})[-/.年](\\d{1,2})[-/.月](\\d{1,2})日?");
    private static final Pattern MDAY = Pattern.compile("(\\d{1,2})月(\\d{1,2})日");
    private static final Pattern CLOCK = Pattern.compile("(?<!\\d)([01]?\\d|2[0-3])[:：]([0-5]\\d)(?:[:：][0-5]\\d)?(?!\\d)");
    private static final Pattern NUM = Pattern.compile("(?<![\\d.,])([+-]?)(\\d{1,3}(?:,\\d{3})+|\\d{1,7})(\\.\\d{1,2})?(?![\\d.])");
    private static final Pattern PAYEE = Pattern.compile("(商户名称|商户|收款方|付款方|交易对方|对方|商品|摘要|用途)[：:\\s]*([^\\s，,。；;：:\\d]{2,})");
    private static final String INCOME = "(?s).*(收款|到账|收入|退款|收到|入账|转入|进账|返现|工资).*";

    @Override public void handle(HttpExchange x) throws IOException {
        try {
            if (!x.getRequestMethod().equals("POST")) { error(x, 405, "Method not allowed", "invalid_request_error"); return; }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.trim().matches("Bearer [A-Za-z0-9._~+/-]+=*")) {
                error(x, 401, "Authentication failed: the API key in the request is missing or invalid.", "authentication_error");
                return;
            }
            JSONObject req = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder prompt = new StringBuilder(), text = new StringBuilder();
            JSONArray msgs = req.getJSONArray("messages");
            for (int i = 0; i < msgs.length(); i++) {
                Object c = msgs.getJSONObject(i).opt("content");
                JSONArray parts = c instanceof JSONArray ? (JSONArray) c : new JSONArray().put(new JSONObject().put("type", "text").put("text", c + ""));
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject p = parts.getJSONObject(j);
                    if (p.optString("type").equals("image_url")) { text.append(ocr(p.getJSONObject("image_url").getString("url"))).append('\n'); continue; }
                    String s = p.optString("text");
                    int k = s.indexOf("\n---\n");
                    prompt.append(k < 0 ? s : s.substring(0, k)).append('\n');
                    if (k >= 0) text.append(s.substring(k + 5)).append('\n');
                }
            }
            String content = read(prompt.toString(), text.toString()).toString();
            System.out.println("ai " + x.getRequestURI().getPath() + " -> " + content);
            JSONObject msg = new JSONObject().put("role", "assistant").put("content", content);
            send(x, 200, new JSONObject().put("id", "chatcmpl-stub-" + Long.toHexString(System.nanoTime())).put("object", "chat.completion")
                    .put("created", System.currentTimeMillis() / 1000).put("model", req.optString("model"))
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", msg).put("finish_reason", "stop"))));
        } catch (JSONException e) {
            error(x, 400, "Invalid request body: " + e.getMessage(), "invalid_request_error");
        } catch (Exception e) {
            error(x, 500, "Internal error: " + e, "server_error");
        }
    }

    /** The bookkeeping entry the prompt asks for, read from the text alone. */
    static JSONObject read(String prompt, String text) {
        String t = text, date = "", clock = "";
        Matcher m = DATE.matcher(t), md = MDAY.matcher(t), k;
        if (m.find()) date = String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        else if (md.find()) date = String.format("%d-%02d-%02d", Calendar.getInstance().get(Calendar.YEAR), Integer.parseInt(md.group(1)), Integer.parseInt(md.group(2)));
        t = MDAY.matcher(DATE.matcher(t).replaceAll(" ")).replaceAll(" ");
        if ((k = CLOCK.matcher(t)).find()) clock = String.format("%02d:%s", Integer.parseInt(k.group(1)), k.group(2));
        t = CLOCK.matcher(t).replaceAll(" ");

        // Amount: the best-scored number; the words since the previous number tell what it is.
        double amt = 0; int best = -1, prev = 0; boolean plus = false;
        for (m = NUM.matcher(t); m.find(); prev = m.end()) {
            String before = t.substring(Math.max(prev, m.start() - 8), m.start()), after = t.substring(m.end(), Math.min(t.length(), m.end() + 2));
            if (before.matches("(?s).*(尾号|卡号|账户|账号|单号|订单号?|编号|No\\.?)\\s*")) continue;
            int s = (m.group(3) != null ? 1 : 0) + (before.matches("(?s).*[¥￥]\\s*") || after.startsWith("元") ? 2 : 0)
                    + (before.matches("(?is).*(实付|实收|合计|金额|付款|支付|收款|到账|消费|支出|收入|退款|total|amount|paid).*") ? 2 : 0)
                    - (before.matches("(?s).*(优惠|立减|余额|原价|折扣|抵扣).*") ? 5 : 0);
            if (s > best) { best = s; amt = Double.parseDouble(m.group(2).replace(",", "") + (m.group(3) == null ? "" : m.group(3))); plus = m.group(1).equals("+"); }
        }
        boolean in = plus || t.replaceAll("收款(方|人|账户|账号|单位|商户|码)|对方已?收款", "").matches(INCOME);

        // Category: an entry of the prompt's list that the text names, or one of its two-character halves.
        String[] list = list(prompt, in ? "收入分类" : "支出分类");
        String cat = "";
        for (String c : list) if (t.contains(c)) { cat = c; break; }
        for (int i = 0; i < list.length && cat.isEmpty(); i++) {
            String c = list[i];
            if (c.length() == 4) for (String h : new String[]{c.substring(0, 2), c.substring(2)})
                if (!h.matches("支出|收入|其它|其他") && t.contains(h)) { cat = c; break; }
        }
        for (String c : list) if (cat.isEmpty() && c.matches(".*(其它|其他).*")) cat = c;
        if (cat.isEmpty() && list.length > 0) cat = list[list.length - 1];

        // Title: the payee or item the text names, else its first word without digits, else the category.
        String title = "";
        if ((m = PAYEE.matcher(t)).find()) title = m.group(2);
        else for (String w : t.split("[\\s，,。：:；;|/()（）\\[\\]【】!！]+"))
            if (w.length() >= 2 && !w.matches(".*\\d.*|[¥￥元+-]+|支付|付款|.*(成功|金额|实付|合计|优惠).*")) { title = w; break; }
        if (title.isEmpty()) title = cat.replaceAll("支出|收入", "");
        if (title.codePointCount(0, title.length()) > 8) title = title.substring(0, title.offsetByCodePoints(0, 8));

        return new JSONObject().put("type", in ? "收入" : "支出").put("amount", amt).put("category", cat)
                .put("title", title).put("note", "").put("date", date).put("clock", clock);
    }

    /** The categories after "支出分类：" or "收入分类：" in the prompt. */
    private static String[] list(String prompt, String label) {
        Matcher m = Pattern.compile(label + "[：:]\\s*(.+)").matcher(prompt);
        return m.find() ? m.group(1).trim().split("\\s*[、,，]\\s*") : new String[0];
    }

    /** The text tesseract reads from a data URI image, spaces between Chinese characters dropped. */
    private static String ocr(String url) throws IOException, InterruptedException {
        int c = url.indexOf(',');
        if (!url.startsWith("data:") || c < 0) return "";
        Path img = Files.createTempFile("aistub", url.startsWith("data:image/png") ? ".png" : ".jpg");
        try {
            Files.write(img, Base64.getMimeDecoder().decode(url.substring(c + 1)));
            for (String lang : new String[]{"chi_sim+eng", "eng"}) {
                Process p = new ProcessBuilder("tesseract", img.toString(), "stdout", "-l", lang)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() == 0) return out.replaceAll("(?<=\\p{IsHan})[ \\t]+(?=\\p{IsHan})", "");
            }
            return "";
        } finally { Files.deleteIfExists(img); }
    }

    private static void error(HttpExchange x, int code, String msg, String type) throws IOException {
        send(x, code, new JSONObject().put("error", new JSONObject().put("message", msg).put("type", type).put("code", code == 401 ? "invalid_api_key" : type)));
    }

    private static void send(HttpExchange x, int code, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
