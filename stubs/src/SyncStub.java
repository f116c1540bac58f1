/*
 * Stand-in for the app's sync server (https://sync.ledger.example/jyb/api.php, the maker's own PHP
 * service, which can't be had). It keeps everything in memory: personal spaces keyed by their
 * secret (register, join, pull, push, sinfo, srename, pclean) and family books keyed by their
 * secret (fcreate, fjoin, fmembers, fpromote, fleave, fdismiss, freplace, fpull, fclean, fclear,
 * fcleanold, fdiag), plus GET ?action=ping. Every reply is HTTP 200 with JSON: {"ok":true,...} or
 * {"ok":false,"error":"..."}, the shape Cloud reads.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request's query string and then any POST body are decoded into one parameter map, so a body
 * key replaces the same key from the query, and that map goes to the synchronized answer, which
 * keeps the four server threads from changing the in-memory spaces and families at once. act picks
 * the branch from the action parameter: personal actions look up the space by the secret in the
 * space parameter and hand it to space, while family actions look up the book by fspace, require
 * uid to be a member, and then pass the admin flag to family. Any exception thrown on the way
 * becomes an ok:false reply.
 */
public class SyncStub implements HttpHandler {
    // 个人空间：code 给人看，secret 作为 space 参数；records 按 id 存（含软删行）
    static class Space { String code, secret, name = ""; Map<Long, JSONObject> recs = new LinkedHashMap<>(); JSONArray cats = new JSONArray(); }
    // 家庭：code 是邀请码，secret 作为 fspace 参数；members 按 uid 存 {uid,name,role}（0 管理员 1 成员），records 按记录 uid 存
    static class Fam { String code, secret, name, creator; Map<String, JSONObject> members = new LinkedHashMap<>(); Map<String, JSONObject> recs = new LinkedHashMap<>(); }

    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private final Map<String, Fam> fams = new LinkedHashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    @Override public void handle(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(x.getRequestURI().getRawQuery(), p);
        if ("POST".equals(x.getRequestMethod())) form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        byte[] b = answer(p, x.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private synchronized String answer(Map<String, String> p, String path) {
        try { return act(p.getOrDefault("action", ""), p, path).toString(); }
        catch (Exception e) { return err("请求有误：" + e.getMessage()).toString(); }
    }

    private JSONObject act(String a, Map<String, String> p, String path) {
        String uid = p.getOrDefault("uid", "");
        switch (a) {
            case "ping":
                return ok().put("msg", "记一笔同步接口正常（本机替身）").put("version", "1.0").put("path", path).put("cat_name_col", "cat_name")
                        .put("tables", new JSONArray().put("spaces（" + spaces.size() + " 行）").put("space_records（" + spaces.values().stream().mapToInt(s -> s.recs.size()).sum() + " 行）")
                                .put("families（" + fams.size() + " 行）").put("family_members（" + fams.values().stream().mapToInt(f -> f.members.size()).sum() + " 行）")
                                .put("family_records（" + fams.values().stream().mapToInt(f -> f.recs.size()).sum() + " 行）"));
            case "register": {
                Space s = new Space();
                s.code = newCode(); s.secret = newSecret();
                spaces.put(s.secret, s);
                return ok().put("code", s.code).put("secret", s.secret);
            }
            case "join":
                for (Space s : spaces.values()) if (s.code.equals(p.get("code"))) return ok().put("code", s.code).put("secret", s.secret);
                return err("空间码不存在：" + p.get("code"));
            case "fcreate": {
                if (uid.isEmpty()) return err("缺少设备标识");
                if (fams.values().stream().filter(f -> f.creator.equals(uid)).count() >= 3) return err("每人最多创建 3 个家庭，请先解散不用的家庭");
                Fam f = new Fam();
                f.code = newCode(); f.secret = newSecret(); f.creator = uid;
                f.name = p.getOrDefault("fname", "").trim().isEmpty() ? "我的家庭" : p.get("fname").trim();
                f.members.put(uid, new JSONObject().put("uid", uid).put("name", p.getOrDefault("name", "")).put("role", 0));
                fams.put(f.secret, f);
                return ok().put("msg", "已创建家庭「" + f.name + "」").put("code", f.code).put("secret", f.secret).put("name", f.name).put("role", 0);
            }
            case "fjoin": {
                if (uid.isEmpty()) return err("缺少设备标识");
                for (Fam f : fams.values()) {
                    if (!f.code.equals(p.get("code"))) continue;
                    // 重新加入的人保留原身份，新来的是普通成员
                    JSONObject m = f.members.computeIfAbsent(uid, k -> new JSONObject().put("uid", k).put("role", 1));
                    m.put("name", p.getOrDefault("name", ""));
                    return ok().put("msg", "已加入「" + f.name + "」").put("code", f.code).put("secret", f.secret).put("name", f.name).put("role", m.getInt("role"));
                }
                return err("邀请码不存在或家庭已解散：" + p.get("code"));
            }
            case "pull": case "push": case "sinfo": case "srename": case "pclean": {
                Space s = spaces.get(p.getOrDefault("space", ""));
                if (s == null) return err("空间不存在（密钥无效），请重新开通或接入");
                return space(a, s, p);
            }
            case "fmembers": case "fpromote": case "fleave": case "fdismiss": case "freplace": case "fpull":
            case "fclean": case "fclear": case "fcleanold": case "fdiag": {
                Fam f = fams.get(p.getOrDefault("fspace", ""));
                if (f == null) return err("家庭不存在或已解散");
                JSONObject me = f.members.get(uid);
                if (me == null) return err("你不是这个家庭的成员");
                return family(a, f, me.getInt("role") == 0, uid, p);
            }
            default: return err("未知操作：" + a);
        }
    }

    private JSONObject space(String a, Space s, Map<String, String> p) {
        switch (a) {
            case "pull": return ok().put("records", new JSONArray(s.recs.values())).put("categories", s.cats);
            case "push": {
                // 上传的是合并后的全量：以它为准替换云端（空数组即清空）；同 id 时云端更新的（upd 更大）或已删的行留下，
                // 不被别的设备上旧的或未删的副本盖掉
                JSONObject d = new JSONObject(p.getOrDefault("data", "{}"));
                JSONArray arr = d.optJSONArray("records");
                Map<Long, JSONObject> next = new LinkedHashMap<>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null || o.optLong("id") <= 0) continue;
                    JSONObject old = s.recs.get(o.optLong("id"));
                    boolean keep = old != null && (old.optInt("deleted") == 1 && o.optInt("deleted") == 0 || old.optLong("upd") > o.optLong("upd"));
                    next.put(o.optLong("id"), keep ? old : o);
                }
                s.recs = next;
                if (d.optJSONArray("categories") != null) s.cats = d.optJSONArray("categories");
                return ok();
            }
            case "sinfo": return ok().put("name", s.name);
            case "srename": s.name = p.getOrDefault("name", "").trim(); return ok().put("name", s.name);
            default: {  // pclean
                if (!"CLEAN".equals(p.get("confirm"))) return err("缺少确认词");
                int n = s.recs.size();
                s.recs.values().removeIf(o -> o.optInt("deleted") == 1);
                return ok().put("cleaned", n - s.recs.size());
            }
        }
    }

    private JSONObject family(String a, Fam f, boolean admin, String uid, Map<String, String> p) {
        if (a.matches("fpromote|fdismiss|fclean|fclear|fcleanold") && !admin) return err("只有管理员可以这样做");
        if (a.matches("fclean|fcleanold") && !"CLEAN".equals(p.get("confirm")) || a.equals("fclear") && !"CLEAR".equals(p.get("confirm"))) return err("缺少确认词");
        int n = f.recs.size();
        switch (a) {
            case "fmembers": return ok().put("code", f.code).put("name", f.name).put("admin", admin).put("members", new JSONArray(f.members.values()));
            case "fpromote": {
                int role = Integer.parseInt(p.getOrDefault("role", ""));
                if (role != 0 && role != 1) return err("身份只能是 0（管理员）或 1（成员）");
                java.util.List<String> ts = java.util.Arrays.asList(p.getOrDefault("target", "").split("\\s*,\\s*"));
                for (String t : ts) if (!f.members.containsKey(t)) return err("没有这个成员：" + t);
                long admins = f.members.values().stream().filter(m -> (ts.contains(m.getString("uid")) ? role : m.getInt("role")) == 0).count();
                if (admins == 0) return err("至少要留一个管理员，最后一个管理员不能降为普通成员");
                int changed = 0;
                for (String t : ts) if (f.members.get(t).getInt("role") != role) { f.members.get(t).put("role", role); changed++; }
                return ok().put("msg", (role == 0 ? "已设为管理员" : "已降为普通成员") + "（" + changed + " 人）").put("changed", changed).put("members", new JSONArray(f.members.values()));
            }
            case "fleave":
                if (admin && f.members.values().stream().filter(m -> m.getInt("role") == 0).count() == 1) return err("你是唯一的管理员，不能退出；请先把别人设为管理员，或解散家庭");
                f.members.remove(uid);
                return ok().put("msg", "已退出「" + f.name + "」");
            case "fdismiss":
                if (!f.code.equals(p.get("confirm"))) return err("家庭码不对，没有解散");
                fams.remove(f.secret);
                return ok().put("msg", "家庭「" + f.name + "」已解散");
            case "freplace": {
                // 整本替换自己名下的那部分：先删云端这个人的记录，再按记录 uid 写入上传的
                JSONArray arr = new JSONObject(p.getOrDefault("data", "{}")).optJSONArray("records");
                f.recs.values().removeIf(o -> uid.equals(o.optString("creator")));
                int applied = 0;
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null || o.optString("uid").isEmpty()) continue;
                    f.recs.put(o.getString("uid"), o);
                    applied++;
                }
                return ok().put("applied", applied);
            }
            case "fpull": return ok().put("records", new JSONArray(f.recs.values())).put("alive", f.recs.values().stream().filter(o -> o.optInt("deleted") == 0).count());
            case "fclean": f.recs.values().removeIf(o -> o.optInt("deleted") == 1); return ok().put("cleaned", n - f.recs.size());
            case "fclear": f.recs.clear(); return ok().put("cleared", n);
            case "fcleanold":
                // 旧版记录：没有 uid，或 uid 是 "p"+纯数字
                f.recs.values().removeIf(o -> o.optString("uid").matches("|p[0-9]+"));
                return ok().put("cleaned", n - f.recs.size());
            default: {  // fdiag：按记录人统计有效数 / 总行数
                Map<String, JSONObject> by = new LinkedHashMap<>();
                for (JSONObject o : f.recs.values()) {
                    String c = o.optString("creator");
                    JSONObject g = by.computeIfAbsent(c, k -> new JSONObject().put("uid", k).put("name", f.members.containsKey(k) ? f.members.get(k).optString("name") : "").put("alive", 0).put("total", 0));
                    if (!o.optString("creator_name").isEmpty()) g.put("name", o.optString("creator_name"));
                    g.put("total", g.getInt("total") + 1).put("alive", g.getInt("alive") + (o.optInt("deleted") == 0 ? 1 : 0));
                }
                return ok().put("me", uid).put("by_creator", new JSONArray(by.values()));
            }
        }
    }

    // 8 位码：大写字母 + 数字（去掉易混的 0 O 1 I），空间码与邀请码都不重复
    private String newCode() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", c;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(abc.charAt(rnd.nextInt(abc.length())));
            c = b.toString();
        } while (taken(c));
        return c;
    }

    private boolean taken(String c) {
        for (Space s : spaces.values()) if (s.code.equals(c)) return true;
        for (Fam f : fams.values()) if (f.code.equals(c)) return true;
        return false;
    }

    private String newSecret() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    private static JSONObject ok() { return new JSONObject().put("ok", true); }
    private static JSONObject err(String e) { return new JSONObject().put("ok", false).put("error", e); }
}
