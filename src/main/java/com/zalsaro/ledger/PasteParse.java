/*
 * Turns a pasted bill or payment text into a suggested ledger entry. parse normalizes full-width
 * characters, splits the text into lines and builds a label-to-value map once. It then derives
 * direction, amount, category, note and time in that order, because the direction picks both the
 * keyword table and the default category. Amount picking falls through labelled values, whole-line
 * numbers, text after action words, and finally the last amount left once noise lines and
 * discounts are masked; amountFrom records which step answered. Uncertainty is never an error: it
 * is collected into needsAi and aiReason for later review.
 */
package com.zalsaro.ledger;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地"分析文本"解析：复制一段账单文本 → 返回建议的类型 / 金额 / 分类 / 备注 / 时间。
 *
 *  1. 先按 "字段标签 → 右侧值" 解析（金额/余额/噪音编号/备注），有标签就以标签为准。
 *  2. 无标签时依次尝试：整行裸金额、"支付成功/消费/实付"等动作词之后的金额、
 *     去掉噪音行和优惠金额后的最后一个带货币符号的金额、最后一个裸数字。
 *  3. 收支方向：比较强支出词与强收入词谁先出现；都没有时只含收入词才算收入，否则按支出。
 *  4. 分类取命中最长关键词，没命中用默认分类。
 *  5. 金额/分类/方向不确定或含优惠词时记入 needsAi 交由 AI 复核。
 */
public class PasteParse {

    /**
     * Mutable holder that parse fills in place. For blank input it comes back with amount 0, type
     * 0 (expense), time set to the moment of parsing, empty strings and needsAi false.
     */
    public static class Result {
        public long amountFen;      // 金额（分）
        public int catIndex;        // 建议分类在分类目录中的下标
        public boolean catMatched;  // 分类是否命中关键词
        public boolean needsAi;          // 规则不够稳的，交给 AI 兜底复核
        public long time;           // 解析到的时间（毫秒）
        public int type;            // 0 支出 / 1 收入
        public String catName = ""; // 建议分类
        public String note = "";    // 建议备注
        public String title = "";   // 账单标题
        /**
         * The input exactly as given, or the empty string when parse received null.
         */
        public String raw = "";
        public String amountFrom = "";   // 金额是从哪个标签取的（调试/透明提示）
        /**
         * Reasons joined with '；' in a fixed order (amount, category, direction, discount); it is
         * empty exactly when needsAi is false.
         */
        public String aiReason = "";

        /**
         * Builds a one-line summary. The amount is fen divided by 100.0, so 3850 prints as 38.5.
         * '(默认)' marks a category that came from the default rather than from a keyword hit.
         */
        public String describe() {
            java.text.SimpleDateFormat f =
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA);
            return (type == Db.INC ? "收入" : "支出")
                    + " / " + (amountFen / 100.0)
                    + " / " + catName + (catMatched ? "" : "(默认)")
                    + " / " + note
                    + " / " + f.format(new java.util.Date(time))
                    + (!amountFrom.isEmpty() ? " / 金额来自:" + amountFrom : "");
        }
    }

    private static final String DEFAULT_EXP_CAT = "生活日常";
    private static final String DEFAULT_INC_CAT = "业务提成";

    // 金额字段标签，按优先级排列
    private static final String[] AMOUNT_FIELDS = {
            "交易金额", "消费金额", "扣款金额", "付款金额", "支付金额", "实付金额",
            "实际支付金额", "实际支付", "实付款", "实付", "订单金额", "应付金额",
            "合计金额", "合计", "总计", "共付", "应付", "金额"
    };
    // 余额/额度字段：其中的数字不是本次金额
    private static final String[] BALANCE_FIELDS = {
            "账户余额", "可用余额", "当前余额", "信用卡余额", "剩余额度", "可用额度", "余额"
    };
    // 噪音字段（编号/卡号/积分等），值里的数字绝不能当金额
    private static final String[] NOISE_FIELDS = {
            "交易单号", "商户单号", "订单编号", "订单号", "流水号", "凭证号",
            "参考号", "银行卡号", "卡号", "尾号", "积分"
    };
    // 备注按优先级：交易附言最精准，其次商品说明，再次交易说明/对方名称
    private static final String[] NOTE_FIELDS = {
            "交易附言", "附言", "商品说明", "商品描述", "商品名称", "商品",
            "交易说明", "交易摘要", "摘要", "用途", "商户全称", "商户名称",
            "交易对方", "收款方", "对方"
    };
    // 识别字段用的完整集合（按长度降序，长标签优先）
    private static final String[] ALL_FIELDS = buildAllFields();
    // 金额（可带货币符号/单位）
    private static final Pattern NUM = Pattern.compile(
            "(?:[¥￥]|人民币|RMB|CNY)?\\s*(-?\\d{1,3}(?:,\\d{3})+(?:\\.\\d{1,2})?|-?\\d+(?:\\.\\d{1,2})?)(?:\\s*元)?");
    // 裸金额行（整行就是一个数）
    private static final Pattern BARE_AMOUNT = Pattern.compile(
            "^-?\\s*(?:[¥￥]|人民币|RMB|CNY)?\\s*-?(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{1,2})?\\s*元?$");

    // 收支方向判定用的对方名/来源字段：从判定文本中剔除，避免商家名含"退"字导致误判
    private static final String[] NEUTRAL_FIELDS = {
            "收款方", "付款方", "收款人", "付款人",
            "交易对方", "交易对象", "商家名称", "商户名称", "收单机构"
    };
    /**
     * These words are only counted, not located. Any hit together with an income word sets the
     * direction-conflict flag.
     */
    private static final String[] EXP_WORDS = {
            "支付成功", "付款成功", "已支付", "支付失败", "消费", "扣款", "代扣", "扣除",
            "转出", "支出", "付款", "支付"
    };
    /**
     * Used when no strong word occurs: the text is income only when at least one of these appears
     * and no expense word does.
     */
    private static final String[] INC_WORDS = {
            "收款成功", "已收款", "入账", "到账", "存入", "转入", "汇入", "收入",
            "退款", "红包", "退还"
    };
    // 强方向词：比较最先出现的强支出词与强收入词的位置
    private static final String[] STRONG_EXP = {
            "支付成功", "付款成功", "已支付", "扣款成功", "消费", "转出",
            "发红包", "转给", "付款给", "支付给"
    };
    /**
     * Compared by earliest position with STRONG_EXP. In '退款成功…消费' the refund wording comes first,
     * so the entry becomes income.
     */
    private static final String[] STRONG_INC = {
            "收款成功", "已收款", "入账", "到账", "存入", "转入",
            "退款成功", "退回", "收到红包", "红包到账"
    };
    // 优惠/抵扣语境：金额只是要不要付的中间数，不是实付
    private static final String[] DISCOUNT_FIELDS = {
            "优惠金额", "已优惠", "优惠", "立减", "折扣", "抵扣",
            "红包抵扣", "积分抵扣", "满减", "优惠券", "券"
    };
    // 支出分类关键词库：分类 → 关键词（竖线分隔，分类须在分类目录内才生效）
    private static final String[][] EXP_KEYS = {
            {"生活日常", "美团|饿了么|外卖|超市|便利店|京东|淘宝|天猫|拼多多|商城|餐饮|饭|餐|奶茶|咖啡|水果|菜市场|药房|药店|医院|门诊|体检|理发|洗衣|快递"},
            {"汽车交通", "加油|中石化|中石油|壳牌|滴滴|高德|打车|出租车|网约车|停车|ETC|高速|公交|地铁|洗车|保养|维修|4S|轮胎"},
            {"水电气话", "电费|水费|燃气|天然气|供暖|话费充值|话费|流量|宽带|移动|联通|电信|广电"},
            {"房贷社保", "房贷|住房贷款|社保|医保|公积金|税务|个税"},
            {"缴费", "保险|保费|平安|人寿|太保|车险|意外险|重疾|医疗险|续保|物业费|管理费"},
            {"孩子", "学费|学校|幼儿园|培训|补习|教育|课程|教材|书店|文具|儿童|奶粉"},
            {"社区事务", "业委会|商会|会费|社区|小区|业主"},
            {"副业支出", "剪辑|剪映|软件|会员|订阅|云服务|服务器|域名|DeepSeek|GPT|ChatGPT|API|算力|广告投放|火山引擎|阿里云|腾讯云|硅基流动|月之暗面|Kimi|Claude|OpenAI"},
            {"优惠折扣", "返点|返现|佣金|折扣|优惠券"},
            {"网上购物", "网购|电商|直播间|拼单|快递代收"},
            {"人情往来", "发红包|随礼|礼金|份子|请客|婚丧|探病"},
            {"工作支出", "办公|差旅|客户|招待|名片|打印|快递费|交通费|会议"},
    };
    // 收入分类关键词库：分类 → 关键词（竖线分隔，命中最长者胜出）
    private static final String[][] INC_KEYS = {
            {"工资收入", "工资|薪资|代发|薪金|奖金"},
            {"业务提成", "产险|车险佣|续保佣|交强险佣|综开|综合开拓|提成|佣金"},
            {"利息分红", "利息|理财|基金|分红|股息|股票|收益"},
            {"副业收入", "流量主|广告收入|稿费|自媒体|平台分成|创作激励"},
            {"社区补贴", "业委|物业补贴|商会|社区补贴"},
            {"报销", "报销|退款|退费"},
            {"红包", "收到红包|红包到账|抢红包|压岁钱"},
    };

    /**
     * Merges all label groups plus the time and status labels, skipping any label already added,
     * then sorts longest first. List.sort is stable, so labels of equal length keep their group
     * order.
     */
    private static String[] buildAllFields() {
        java.util.List<String> all = new java.util.ArrayList<>();
        for (String[] group : new String[][]{AMOUNT_FIELDS, BALANCE_FIELDS, NOISE_FIELDS, NOTE_FIELDS,
                new String[]{"交易时间", "支付时间", "交易日期", "交易类型", "支付方式",
                        "当前状态", "收单机构", "交易状态", "收支类型"}}) {
            for (String f : group) if (!all.contains(f)) all.add(f);
        }
        // 长字段优先匹配（"支付金额"先于"金额"）
        all.sort((a, b) -> b.length() - a.length());
        return all.toArray(new String[0]);
    }

    /**
     * Derives each part in a fixed order. Direction comes first because it selects the category
     * table and the default. Amount, category, note and time follow, and the AI-review checks come
     * last because they read all the earlier results.
     */
    public static Result parse(String text) {
        Result r = new Result();
        r.raw = text == null ? "" : text;
        // Normalization runs once here. Every later step, including field extraction and keyword
        // matching, works on this half-width text and never on raw.
        String norm = normalize(r.raw);
        r.time = System.currentTimeMillis();
        // Blank input returns before any flag is set, so an empty paste does not request AI review
        // even though it has no amount.
        if (norm.trim().isEmpty()) return r;

        // Splitting on runs of CR/LF drops empty lines between breaks. Lines holding only spaces
        // survive and are skipped later by trim checks.
        String[] lines = norm.split("[\\r\\n]+");
        Map<String, String> fields = buildFields(lines);

        // 0) 收支方向（对方名/来源抹掉再判，避免"收款方：XX退货"把支出误判成收入）
        String forType = norm;
        // Replacing these label words keeps their characters out of the word counts. For example,
        // 付款方 contains 付款, which would otherwise count as an expense word.
        for (String f : NEUTRAL_FIELDS) forType = forType.replace(f, "□");
        int incHits = 0; for (String w : INC_WORDS) if (forType.contains(w)) incHits++;
        int expHits = 0; for (String w : EXP_WORDS) if (forType.contains(w)) expHits++;
        // Each value is the earliest position of any strong word, or -1. When both kinds appear,
        // the earlier one decides; a strong expense word alone also means expense.
        int strongExpAt = firstIndexOf(forType, STRONG_EXP);   // 强支出词位置
        int strongIncAt = firstIndexOf(forType, STRONG_INC);   // 强收入词位置
        // 没有强方向词时：只含收入词才算收入，否则按支出
        r.type = (strongExpAt >= 0 || strongIncAt >= 0)
                ? (strongIncAt >= 0 && (strongExpAt < 0 || strongIncAt < strongExpAt) ? Db.INC : Db.EXP)
                : (incHits > 0 && expHits == 0 ? Db.INC : Db.EXP);
        // Set whenever at least one income word and one expense word both occur, whichever side
        // the strong words chose. It only feeds the AI-review reason.
        boolean directionConflict = incHits > 0 && expHits > 0;

        // 1) 金额：依次按标签、裸金额行、动作词之后、末尾显示金额取
        r.amountFen = pickAmount(norm, lines, fields, r);

        // 2) 分类：按关键词库扫全文（区分收支），命中最长关键词胜出；没命中用默认分类
        String[][] keys = (r.type == Db.INC) ? INC_KEYS : EXP_KEYS;
        // The category list follows the direction just decided. Keyword groups whose name is not
        // in this list are ignored.
        String[] cats = (r.type == Db.INC) ? Db.INC_CATS : Db.EXP_CATS;
        // Starts from the default category by name; indexOfName falls back to index 0 when that
        // name is absent.
        r.catIndex = indexOfName(cats, r.type == Db.INC ? DEFAULT_INC_CAT : DEFAULT_EXP_CAT);
        r.catMatched = false;
        int bestKw = 0;
        for (String[] group : keys) {
            if (!containsCat(cats, group[0])) continue;
            for (String kw : group[1].split("\\|")) {
                // The strict '>' makes the longest keyword win and keeps the earlier group on
                // ties. Text containing both 滴滴 and 饭 goes to 汽车交通, because the two-character
                // keyword beats the one-character one.
                if (!kw.isEmpty() && norm.contains(kw) && kw.length() > bestKw) {
                    bestKw = kw.length();
                    r.catIndex = indexOfName(cats, group[0]);
                    r.catMatched = true;
                }
            }
        }
        r.catName = cats[r.catIndex];

        // 3) 备注 / 时间
        r.note = pickNote(fields, lines, norm, r.amountFen);
        // r.time still holds the parse timestamp here, and pickTime returns it unchanged when no
        // date or clock pattern matches.
        r.time = pickTime(norm, r.time);

        // 4) 是否需要 AI 兜底复核
        StringBuilder why = new StringBuilder();
        // Each check appends on its own, so one paste can collect several reasons. A discount word
        // alone is enough to request review, even when a labelled amount was found.
        if (r.amountFen <= 0) why.append("没找到金额；");
        if (!r.catMatched) why.append("分类没匹配上；");
        if (directionConflict) why.append("收支方向不确定；");
        if (hasDiscountWord(norm)) why.append("含优惠/抵扣，金额可能不是实付；");
        if (why.length() > 0) { r.needsAi = true; r.aiReason = why.toString(); }
        return r;
    }

    // ── 解析基础 ──────────────────────────────────────────────

    /** 全角 → 半角，便于统一匹配 */
    private static String normalize(String s) {
        // Maps full-width digits by subtracting 0xFEE0, so '５' becomes '5'. The full-width dot,
        // minus, colon and yen sign are mapped too, and no-break and ideographic spaces become
        // plain spaces.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '０' && c <= '９') sb.append((char) (c - 0xFEE0));
            else if (c == '．') sb.append('.');
            else if (c == '－') sb.append('-');
            else if (c == '：') sb.append(':');
            else if (c == '￥') sb.append('¥');
            else if (c == 0x00A0 || c == 0x3000) sb.append(' ');
            else sb.append(c);
        }
        // Only runs of spaces and tabs collapse, so line breaks survive for the later split.
        return sb.toString().replaceAll("[ \\t]{2,}", " ");
    }

    /** 逐行按"标签 → 右侧值"提取字段；标签后同行为空则取下一行（下一行不能以标签开头）。
     *  同一行多个标签时按位置切分取值。 */
    private static Map<String, String> buildFields(String[] lines) {
        // LinkedHashMap keeps labels in first-seen order. A later occurrence of a label never
        // overwrites the first value.
        java.util.LinkedHashMap<String, String> m = new java.util.LinkedHashMap<>();
        for (int li = 0; li < lines.length; li++) {
            String line = lines[li].trim();
            if (line.isEmpty()) continue;
            java.util.List<int[]> hits = new java.util.ArrayList<>();   // {起点, 终点}（半开）
            java.util.List<String> keys = new java.util.ArrayList<>();
            boolean[] used = new boolean[line.length()];   // 长标签占位后短标签不得在其内部再命中
            for (String f : ALL_FIELDS) {
                int from = 0;
                while (from + f.length() <= line.length()) {
                    int idx = line.indexOf(f, from);
                    if (idx < 0) break;
                    // A hit is kept only when none of its characters is already claimed. In
                    // '交易金额:12.50', the later search for 金额 lands inside 交易金额 and is dropped,
                    // because longer labels are scanned first.
                    int end = idx + f.length(), clash = idx;
                    while (clash < end && !used[clash]) clash++;
                    if (clash == end) {
                        for (int i = idx; i < end; i++) used[i] = true;
                        hits.add(new int[]{idx, end});
                        keys.add(f);
                    }
                    // Scanning resumes past this occurrence whether or not it was kept, so
                    // repeated labels on one line are all considered.
                    from = end;
                }
            }
            if (hits.isEmpty()) continue;
            // Orders hits by start position so that each value can run up to the next label. The
            // pairwise swaps move keys in step with hits.
            for (int a = 0; a < hits.size(); a++) for (int b = a + 1; b < hits.size(); b++)
                if (hits.get(b)[0] < hits.get(a)[0]) {
                    java.util.Collections.swap(hits, a, b);
                    java.util.Collections.swap(keys, a, b);
                }
            for (int i = 0; i < hits.size(); i++) {
                int vs = hits.get(i)[1];
                int ve = (i + 1 < hits.size()) ? hits.get(i + 1)[0] : line.length();
                String key = keys.get(i);
                // Example: '交易金额:12.50 余额:100' gives 交易金额 → '12.50' and 余额 → '100', with the
                // leading colon and spaces stripped.
                String val = line.substring(vs, Math.max(vs, ve)).replaceAll("^[:\\s]+", "").trim();
                // An empty value borrows the next line unless that line starts with a label.
                // Either way, nothing empty is ever stored.
                if (val.isEmpty() && li + 1 < lines.length) {
                    String next = lines[li + 1].trim();
                    if (!next.isEmpty() && !startsWithAnyField(next) && !m.containsKey(key)) m.put(key, next);
                    continue;
                }
                if (!val.isEmpty() && !m.containsKey(key)) m.put(key, val);
            }
        }
        return m;
    }

    /**
     * Checks prefixes against ALL_FIELDS, so any known label, not only an amount label, stops the
     * borrowing.
     */
    private static boolean startsWithAnyField(String s) {
        for (String f : ALL_FIELDS) if (s.startsWith(f)) return true;
        return false;
    }

    // ── 金额 / 时间 / 备注 ────────────────────────────────────

    private static long pickAmount(String norm, String[] lines, Map<String, String> fields, Result r) {
        // 0) 带标签的显示金额（最可信；跳过含余额的值）
        for (String f : AMOUNT_FIELDS) {
            // Labels are tried in AMOUNT_FIELDS order, so 交易金额 beats 合计 even when 合计 appears
            // earlier in the text.
            String v = fields.get(f);
            if (v == null || v.isEmpty()) continue;
            if (isBalanceValue(v)) continue;
            Long a = firstAmountIn(v);
            if (a != null) { r.amountFrom = f; return a; }
        }
        // 1) 裸数字行（整行就是金额），排除与余额行相邻的
        Long bare = bareAmount(lines);
        // amountFrom records which stage produced the value. It stays empty only when this method
        // returns 0.
        if (bare != null) { r.amountFrom = "独立金额"; return bare; }
        // 2) "支付成功/消费/实付"等动作词之后的金额
        Long afterAction = amountAfterAction(norm);
        if (afterAction != null) { r.amountFrom = "支付成功后的金额"; return afterAction; }
        // Noise lines are dropped first and discount amounts masked next, so the fallbacks cannot
        // pick a balance, an order number or a coupon value.
        String s = maskDiscounts(stripNoiseLines(lines));
        // 3) 去掉噪音行和优惠金额后，取最后一个带货币符号的金额；没有再取最后一个裸数字
        Long withUnit = lastAmount(s, true);
        // A currency-marked amount is preferred over a bare number, even if the bare number comes
        // later.
        if (withUnit != null) { r.amountFrom = "¥标注"; return withUnit; }
        Long any = lastAmount(s, false);
        if (any != null) { r.amountFrom = "兜底"; return any; }
        // 0 means no amount was found; parse then lists it as an AI-review reason.
        return 0;
    }

    /**
     * Skips a labelled amount whose value itself mentions a balance label.
     */
    private static boolean isBalanceValue(String v) {
        for (String f : BALANCE_FIELDS) if (v.contains(f)) return true;
        return false;
    }

    /** 在一段文本里取第一个合理金额（最多看前 8 个数） */
    private static Long firstAmountIn(String v) {
        // Returns the first plausible amount in fen. The minus sign is dropped, and zero, values
        // above 9,999,999 and dot-free numbers of six or more digits are skipped. For '订单123456
        // ¥38.5', 123456 is skipped and 3850 is returned.
        Matcher m = NUM.matcher(v);
        int tries = 0;
        // find runs before the counter, so at most eight matches are examined.
        while (m.find() && tries++ < 8) {
            String num = m.group(1).replace(",", "").replace("-", "");
            double d = parseDouble(num);
            if (d <= 0 || d > 9999999) continue;
            if (num.indexOf('.') < 0 && num.length() >= 6) continue;   // 无小数点且 6 位以上视为编号
            // NUM allows at most two decimals, so multiplying by 100 and rounding only absorbs
            // floating-point error: 38.5 → 3850.
            return Math.round(d * 100);
        }
        return null;
    }

    /** 整行就是一个金额；本行或相邻行含"余额"时跳过。 */
    private static Long bareAmount(String[] lines) {
        // Returns the first whole-line amount, such as '¥25.00' or '25元', that is not on or next
        // to a line mentioning 余额.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || !BARE_AMOUNT.matcher(line).matches()) continue;
            if (line.contains("余额")) continue;
            if (i > 0 && lines[i - 1].contains("余额")) continue;        // 紧跟余额行
            if (i + 1 < lines.length && lines[i + 1].contains("余额")) continue;
            Long a = firstAmountIn(line);
            if (a != null && a > 0) return a;
        }
        return null;
    }

    /** 按行丢弃噪音行（余额/卡号/订单号）；全被丢弃时改为在整段文本里抹掉噪音值 */
    private static String stripNoiseLines(String[] lines) {
        // Drops every line that names a balance or noise label.
        StringBuilder sb = new StringBuilder();
        for (String ln : lines) if (!isNoiseLine(ln)) sb.append(ln).append('\n');
        String out = sb.toString();
        // If every line was noise, as with a single-line paste, the lines are joined with spaces
        // and only the label-plus-number runs are masked.
        return out.trim().isEmpty() ? maskNoiseInline(String.join(" ", lines)) : out;
    }

    private static boolean isNoiseLine(String line) {
        for (String b : BALANCE_FIELDS) if (line.contains(b)) return true;
        for (String n : NOISE_FIELDS) if (line.contains(n)) return true;
        return false;
    }

    /** 把"余额 179.35"、"订单号 XXXX"这类同行序列抹成占位符 */
    private static String maskNoiseInline(String s) {
        // '余额:179.35' and '订单号:ABCD1234' each collapse to '□', which leaves the rest of the line
        // available to lastAmount.
        for (String b : BALANCE_FIELDS)
            s = s.replaceAll(Pattern.quote(b) + "[^\\d¥￥人]{0,10}(?:人民币|[¥￥])?\\s*[¥￥]?\\s*[\\d,]+(?:\\.\\d{1,2})?", "□");
        for (String n : NOISE_FIELDS)
            s = s.replaceAll(Pattern.quote(n) + "[\\s:]*[\\dA-Za-z]{4,}", "□");
        return s;
    }

    /** 从文本里找最后一个合理金额。requireUnit=只认带货币符号/单位者 */
    private static Long lastAmount(String s, boolean requireUnit) {
        // last is overwritten on each match, so the final qualifying amount in the text wins.
        Matcher m = NUM.matcher(s);
        Long last = null;
        while (m.find()) {
            String whole = m.group(0), digits = m.group(1);
            // The unit test looks at the whole match, which includes NUM's optional prefix and 元
            // suffix, not just the number.
            boolean unit = whole.contains("¥") || whole.contains("￥") || whole.contains("元")
                    || whole.contains("人民币") || whole.contains("RMB") || whole.contains("CNY");
            if (requireUnit && !unit) continue;
            String num = digits.replace(",", "").replace("-", "");
            double d = parseDouble(num);
            if (d <= 0 || d > 9999999) continue;
            if (num.indexOf('.') < 0 && num.length() >= 6) continue;   // 无小数点且 6 位以上视为编号
            last = Math.round(d * 100);
        }
        return last;
    }

    /**
     * Returns the smallest index of any word, or -1 when none occurs.
     */
    private static int firstIndexOf(String s, String[] words) {
        int best = -1;
        for (String w : words) {
            int i = s.indexOf(w);
            if (i >= 0 && (best < 0 || i < best)) best = i;
        }
        return best;
    }

    /** 抹掉优惠/抵扣词及其后 10 字内的金额（含金额本身） */
    private static String maskDiscounts(String s) {
        // The lazy gap of up to ten non-newline characters lets '优惠 ¥5.00' or '立减:3元' vanish as a
        // single '□'.
        for (String w : DISCOUNT_FIELDS)
            s = s.replaceAll(Pattern.quote(w) + "[^\\n]{0,10}?(?:¥|￥|人民币|RMB|CNY)?\\s*[\\d,]+(?:\\.\\d{1,2})?\\s*元?", "□");
        return s;
    }

    /**
     * The single character 券 is in the list, so any 券 in the text triggers the discount reason.
     */
    private static boolean hasDiscountWord(String s) {
        for (String w : DISCOUNT_FIELDS) if (s.contains(w)) return true;
        return false;
    }

    /** 动作词（支付成功/消费/实付等）之后 40 字内的第一个金额 */
    private static Long amountAfterAction(String s) {
        // Words are tried in this list order, not in text order. The first word with an amount
        // within 40 characters after it wins.
        for (String act : new String[]{"支付成功", "付款成功", "扣款成功", "消费", "实付"}) {
            int i = s.indexOf(act);
            if (i < 0) continue;
            // The window is clamped to the text end, so substring never runs past it.
            int end = Math.min(s.length(), i + act.length() + 40);
            Long a = firstAmountIn(s.substring(i + act.length(), end));
            if (a != null) return a;
        }
        return null;
    }

    private static double parseDouble(String s) {
        // Unparseable strings become 0, which every caller treats as no amount.
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    private static String pickNote(Map<String, String> fields, String[] lines, String norm, long amountFen) {
        // Note labels are tried by priority. A value that cleans down to fewer than two characters
        // moves on to the next label.
        for (String f : NOTE_FIELDS) {
            String v = fields.get(f);
            if (v != null) {
                String c = cleanNote(v);
                if (c.length() >= 2) return trim(c, 40);
            }
        }
        // 兜底：没有备注类字段时，取最长的正常文本行（跳过时间行/纯数字行/噪音行）
        String best = "";
        for (String ln : lines) {
            String t = ln.trim();
            // Lines with a clock time, pure number or currency lines and noise lines are skipped.
            // The longest remaining line is cleaned and cut to 40 characters.
            if (t.isEmpty() || t.matches(".*\\d{1,2}:\\d{2}.*")) continue;
            if (t.matches("^[\\d\\s.,¥￥元+\\-]+$") || isNoiseLine(t)) continue;
            if (t.length() > best.length()) best = t;
        }
        return trim(cleanNote(best), 40);
    }

    /** 备注清洗：去订单号/优惠详情/营销语噪音 */
    private static String cleanNote(String v) {
        // Order matters: id-like runs are removed before the marketing phrases, and trailing
        // dashes or colons go last. '美团外卖 立减5元' becomes '美团外卖'.
        if (v == null) v = "";
        return v.replaceAll("(?i)order\\s*[-—]?\\s*\\d{6,}", "")     // order 订单号
                .replaceAll("[A-Za-z]{2,}\\d{6,}", "")               // 字母+数字串
                .replaceAll("\\d{10,}", "")
                .replaceAll("\\s{2,}", " ").trim()
                .replaceAll("(最高)?立减\\s*\\d*(\\.\\d+)?\\s*元?", " ")
                .replaceAll("随机(减|立减)", " ")
                .replaceAll("(点击|立即|去|查看)查看.*$", "")
                .replaceAll("领(取)?券.*$", "")
                .replaceAll("\\s{2,}", " ").trim()
                .replaceAll("[-—:：]+$", "").trim();
    }

    /**
     * Cuts by char count, so 40 means 40 UTF-16 units.
     */
    private static String trim(String s, int max) {
        if (s == null) s = "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static long pickTime(String norm, long fallback) {
        // Patterns run from most to least specific: full date with time, full date alone,
        // month-day with time in the current year, then an optional 今天/昨天/前天 with a clock time.
        Matcher m = Pattern
                .compile("(20\\d{2})\\s*[-/年]\\s*(\\d{1,2})\\s*[-/月]\\s*(\\d{1,2})\\s*日?\\s*(\\d{1,2}):(\\d{2})")
                .matcher(norm);
        if (m.find()) return build(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
        m = Pattern.compile("(20\\d{2})\\s*[-/年]\\s*(\\d{1,2})\\s*[-/月]\\s*(\\d{1,2})\\s*日?").matcher(norm);
        // A date without a time is placed at 12:00.
        if (m.find()) return build(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), 12, 0);
        m = Pattern.compile("(\\d{1,2})\\s*[-/月]\\s*(\\d{1,2})\\s*日?\\s*(\\d{1,2}):(\\d{2})").matcher(norm);
        if (m.find()) return build(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR),
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        m = Pattern.compile("(今天|昨天|前天)?\\s*(\\d{1,2}):(\\d{2})").matcher(norm);
        if (m.find()) {
            // Starts from now, so the result keeps today's date, shifted back one or two days if
            // asked, with the parsed hour and minute.
            java.util.Calendar c = java.util.Calendar.getInstance();
            String d = m.group(1);
            if ("昨天".equals(d)) c.add(java.util.Calendar.DAY_OF_MONTH, -1);
            else if ("前天".equals(d)) c.add(java.util.Calendar.DAY_OF_MONTH, -2);
            c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
            c.set(java.util.Calendar.MINUTE, Integer.parseInt(m.group(3)));
            c.set(java.util.Calendar.SECOND, 0);
            return c.getTimeInMillis();
        }
        // When nothing matches, the caller's value, the parse timestamp, is returned.
        return fallback;
    }

    private static long build(int y, int mo, int d, int h, int mi) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, before the parts are set.
        c.clear();
        // Each part is clamped into range first, so a month of 13 becomes December and a day of 0
        // becomes 1.
        c.set(y, Math.max(0, Math.min(11, mo - 1)), Math.max(1, Math.min(31, d)),
                Math.max(0, Math.min(23, h)), Math.max(0, Math.min(59, mi)), 0);
        return c.getTimeInMillis();
    }

    private static boolean containsCat(String[] cats, String name) {
        for (String c : cats) if (c.equals(name)) return true;
        return false;
    }

    /**
     * Returns 0 when the name is missing, so a default absent from cats maps to the first
     * category.
     */
    private static int indexOfName(String[] cats, String name) {
        for (int i = 0; i < cats.length; i++) if (cats[i].equals(name)) return i;
        return 0;
    }

    // ── 单测钩子 ──

    /** 暴露内部解析给单元测试：列出文本里能识别出的所有金额 */
    static java.util.List<Long> debugAmounts(String text) {
        java.util.List<Long> out = new java.util.ArrayList<>();
        String norm = normalize(text == null ? "" : text);
        // Lists every NUM match without the label, noise or six-digit filters. The minus sign is
        // kept when parsing, so negative matches are dropped here.
        Matcher m = NUM.matcher(norm);
        while (m.find()) {
            double d = parseDouble(m.group(1).replace(",", ""));
            if (d > 0 && d < 9999999) out.add(Math.round(d * 100));
        }
        return out;
    }
}
