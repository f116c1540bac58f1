/*
 * Checks adding, editing and deleting entries through MainActivity's 记一笔 dialog, and paste
 * recognition from the clipboard. It also checks the pull-down gesture when no cloud space is set
 * up, and the date range in StatsActivity. Wheel dialogs are driven by collecting the newest
 * dialog's NumberPickers in view order, setting them and pressing its positive button. The pull
 * gesture is a series of MotionEvents dispatched to the PullRefresh view. The rule tests then call
 * PasteParse and MainActivity's yuan/fen helpers directly. Stored amounts are compared in fen and
 * on-screen amounts as formatted text.
 */
package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 记一笔 / 修改 / 删除、粘贴识别、下拉同步（未开通空间）、统计的按日期区间，以及它们依赖的规则。 */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void fresh() { Ui.newDevice(); }

    @Test public void addRecordWithEveryField() {
        MainActivity a = Ui.start();
        AlertDialog d = openAdd(a);
        Ui.tap("收入");
        // "1234.5" is stored as 123450 fen.
        type(d, R.id.etAmount, "1234.5");
        ((Spinner) d.findViewById(R.id.spCat)).setSelection(2);      // 利息分红
        type(d, R.id.etTitle, "定期");
        ((Spinner) d.findViewById(R.id.spCycle)).setSelection(1);    // 每月
        type(d, R.id.etNote, "存款利息");
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
        String today = text(d, R.id.tvDate);
        d.findViewById(R.id.rowDate).performClick(); Ui.idle();
        List<NumberPicker> ps = new ArrayList<>();
        // The date wheels are changed and then cancelled, and the form's date must stay as it was.
        pickers(Ui.dialog().getWindow().getDecorView(), ps);
        ps.get(0).setValue(y - 1);
        Ui.press(AlertDialog.BUTTON_NEGATIVE);                        // 取消：日期不变
        assertEquals(today, text(d, R.id.tvDate));
        d.findViewById(R.id.rowDate).performClick(); Ui.idle();
        // Year, month and day wheels, set to the 1st of the current month.
        wheels(y, m, 1);
        d.findViewById(R.id.rowTime).performClick(); Ui.idle();
        // Hour and minute wheels; 8 and 5 show as 08:05.
        wheels(8, 5);
        assertEquals(String.format(Locale.CHINA, "%d-%02d-01", y, m), text(d, R.id.tvDate));
        assertEquals("08:05", text(d, R.id.tvTime));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Ui.idle();

        assertFalse(d.isShowing());
        List<Db.Rec> recs = Db.get(a).list(0, 0, Long.MAX_VALUE);
        assertEquals(1, recs.size());
        Db.Rec r = recs.get(0);
        Calendar want = Calendar.getInstance(); want.clear(); want.set(y, m - 1, 1, 8, 5);
        // Times are compared in whole minutes (time / 60000), so any seconds on the stored time do
        // not matter.
        assertEquals("1|123450|2|存款利息|定期|每月|" + want.getTimeInMillis() / 60000,
                r.type + "|" + r.amount + "|" + r.cat + "|" + r.note + "|" + r.title + "|" + r.cycle + "|" + r.time / 60000);
        String row = row(a, 0);
        assertTrue(row, row.contains("利息分红") && row.contains("存款利息") && row.contains("+1,234.50")
                && row.contains(String.format(Locale.CHINA, "%02d-01 08:05", m)));
        assertEquals("1,234.50", text(a, R.id.tvStatInc));
        assertEquals("1,234.50", text(a, R.id.tvStatBal));
        // For an income entry the income and balance stats show 1,234.50, while tvTotal stays ¥
        // 0.00.
        assertEquals("¥ 0.00", text(a, R.id.tvTotal));
    }

    /**
     * Without an amount the dialog must stay open with the typed note kept, and nothing may be
     * stored.
     */
    @Test public void emptyAmountKeepsTheFormOpen() {
        MainActivity a = Ui.start();
        AlertDialog d = openAdd(a);
        type(d, R.id.etNote, "午饭");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Ui.idle();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals("午饭", text(d, R.id.etNote));
        assertEquals(0, Db.get(a).count(0));
    }

    @Test public void editThenDeleteAPersonalRecord() {
        Calendar c = Calendar.getInstance();
        // Dated the 1st of the current month at 10:00; the main list shows it in its total right
        // after start.
        c.set(Calendar.DAY_OF_MONTH, 1); c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0);
        Db.get(ctx).addWithCycle(0, 2550, 3, "加油", c.getTimeInMillis(), 0, "油费", "", "", "");
        MainActivity a = Ui.start();
        assertEquals("¥ 25.50", text(a, R.id.tvTotal));

        AlertDialog d = tapRow(a, 0);
        assertTrue(Ui.text(d), Ui.text(d).contains("修改这一笔"));
        assertEquals("25.5", text(d, R.id.etAmount));
        assertEquals("加油", text(d, R.id.etNote));
        assertEquals("油费", text(d, R.id.etTitle));
        // Category index 3 is expected to show as 汽车交通.
        assertEquals("汽车交通", ((Spinner) d.findViewById(R.id.spCat)).getSelectedItem());
        type(d, R.id.etAmount, "30");
        type(d, R.id.etNote, "加油 95号");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Ui.idle();
        assertFalse(d.isShowing());
        assertTrue(row(a, 0), row(a, 0).contains("-30.00") && row(a, 0).contains("加油 95号"));
        assertEquals("¥ 30.00", text(a, R.id.tvTotal));

        d = tapRow(a, 0);
        // The neutral button starts deletion, and a 删除这笔 confirmation must be accepted before the
        // entry goes.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); Ui.idle();
        Ui.dialogWith("删除这笔");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals(0, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("¥ 0.00", text(a, R.id.tvTotal));
        assertEquals(0, Db.get(a).list(0, 0, Long.MAX_VALUE).size());
    }

    @Test public void pastedNoticeFillsTheForm() {
        String notice = "微信支付 支付成功 ¥38.50 商户：超市";
        clipboard().setPrimaryClip(ClipData.newPlainText("n", notice));
        MainActivity a = Ui.start();
        AlertDialog d = openAdd(a);
        Ui.tap("收入");                       // 通知是支出：识别后要切回支出
        Ui.tap("粘贴通知，自动识别");
        // The expected note is taken from PasteParse itself, so this test checks how the form is
        // filled, not the note's wording.
        PasteParse.Result p = PasteParse.parse(notice);
        assertEquals("38.5", text(d, R.id.etAmount));
        assertEquals("生活日常", ((Spinner) d.findViewById(R.id.spCat)).getSelectedItem());
        assertEquals(p.note, text(d, R.id.etNote));
        // White text on tvExp is taken as the sign that 支出 is the selected tab again.
        assertEquals(Color.WHITE, ((TextView) d.findViewById(R.id.tvExp)).getCurrentTextColor());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Ui.idle();
        Db.Rec r = Db.get(a).list(0, 0, Long.MAX_VALUE).get(0);
        assertEquals("0|3850|2|" + p.note, r.type + "|" + r.amount + "|" + r.cat + "|" + r.note);
    }

    @Test public void pasteWithoutUsableTextLeavesTheForm() {
        MainActivity a = Ui.start();
        AlertDialog d = openAdd(a);
        clipboard().clearPrimaryClip();
        // An empty clipboard gets its own message, and the form is left alone.
        d.findViewById(R.id.rowPaste).performClick(); Ui.idle();
        Ui.dialogWith("剪贴板是空的");

        clipboard().setPrimaryClip(ClipData.newPlainText("n", "你好，晚上吃什么"));
        d.findViewById(R.id.rowPaste).performClick(); Ui.idle();
        // Text with no amount is echoed back in the 没识别到金额 dialog, and the form stays empty and
        // open.
        assertTrue(Ui.text(Ui.dialogWith("没识别到金额")).contains("你好，晚上吃什么"));
        assertEquals("", text(d, R.id.etAmount));
        assertEquals("", text(d, R.id.etNote));
        assertTrue(d.isShowing());
    }

    @Test public void pullDownWithoutSpaceOpensCloudSyncMenu() {
        MainActivity a = Ui.start();
        PullRefresh pull = a.findViewById(R.id.pull);
        View list = a.findViewById(R.id.list);
        float dp = a.getResources().getDisplayMetrics().density;
        long t0 = SystemClock.uptimeMillis();
        touch(pull, t0, 0, MotionEvent.ACTION_DOWN, 20);
        // Ten moves of 10 dp each, 16 ms apart, pull the list 100 dp below the down point.
        for (int i = 1; i <= 10; i++) touch(pull, t0, i * 16, MotionEvent.ACTION_MOVE, 20 + i * 10 * dp);
        View tip = Ui.find(pull, "松开同步");
        assertNotNull("no 松开同步 tip while pulled 100dp", tip);
        assertTrue(list.getTranslationY() > 0);
        // Release at full pull: the tip hides, the list returns to 0, and the sync menu opens
        // offering a new space.
        touch(pull, t0, 200, MotionEvent.ACTION_UP, 20 + 100 * dp);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(0f, list.getTranslationY(), 0f);
        assertTrue(Ui.text(Ui.dialogWith("云同步")).contains("开通新空间"));
        // 指示已收起，才能再拉
        touch(pull, t0 + 300, 0, MotionEvent.ACTION_DOWN, 20);
        // The second pull reaches only 80 dp, which must still be enough to show the tip again.
        touch(pull, t0 + 300, 20, MotionEvent.ACTION_MOVE, 20 + 40 * dp);
        touch(pull, t0 + 300, 40, MotionEvent.ACTION_MOVE, 20 + 80 * dp);
        assertNotNull(Ui.find(pull, "松开同步"));
    }

    @Test public void statsDateRangeFromWheelsSwapsStartAfterEnd() {
        Db db = Db.get(ctx);
        // One entry on the 5th and one on the 20th; only the first falls in the chosen range.
        db.add(0, 3850, 2, "在区间", at(2025, 3, 5, 9, 0), 0);
        db.add(0, 10000, 2, "区间外", at(2025, 3, 20, 9, 0), 0);
        MainActivity a = Ui.start();
        a.findViewById(R.id.btnMine).performClick(); Ui.idle();
        Ui.tap("收支统计");
        Intent it = shadowOf(a).getNextStartedActivity();
        StatsActivity s = Robolectric.buildActivity(StatsActivity.class, it).setup().get(); Ui.idle();
        s.findViewById(R.id.tvTabD).performClick(); Ui.idle();
        s.findViewById(R.id.tvDateFrom).performClick(); Ui.idle();
        // Picking the 10th as start and the 1st as end must swap them into 1st–10th and toast
        // about it. The summary then counts one entry of ¥38.50.
        wheels(2025, 3, 10);
        s.findViewById(R.id.tvDateTo).performClick(); Ui.idle();
        wheels(2025, 3, 1);
        assertEquals("开始日期晚于结束日期，已自动对调", ShadowToast.getTextOfLatestToast());
        assertEquals("2025-03-01", text(s, R.id.tvDateFrom));
        assertEquals("2025-03-10", text(s, R.id.tvDateTo));
        String sum = text(s, R.id.tvSummary);
        assertTrue(sum, sum.startsWith("2025-03-01 ~ 2025-03-10 · 共 1 笔") && sum.contains("支出 ¥ 38.50"));
    }

    // ---------- 规则 ----------

    @Test public void pasteParseReadsRealNotices() {
        // {通知, 收支, 金额(分), 分类}
        String[][] cases = {
            {"微信支付 支付成功 ¥38.50 商户：超市", "0", "3850", "生活日常"},
            {"微信支付\n支付成功\n￥38.50\n收款方\n永辉超市", "0", "3850", "生活日常"},
            {"微信转账\n已收款\n¥200.00", "1", "20000", "业务提成"},
            {"支付宝 收款到账 ¥3,500.00 来自 某某公司 工资", "1", "350000", "工资收入"},
            {"美团 退款成功 ¥25.00 已退回原支付账户", "1", "2500", "报销"},
            {"微信支付 退款到账通知\n退款金额 ¥25.00\n退款方式 原路退回", "1", "2500", "报销"},
            {"收到红包 ¥8.88", "1", "888", "红包"},
            {"发红包 ¥200.00", "0", "20000", "人情往来"},
            {"【招商银行】您账户1234于05月20日14:30消费人民币1,234.56元，可用余额5,678.90元。", "0", "123456", "生活日常"},
            {"【工商银行】您尾号8888卡3月15日10:00工资收入人民币8,500.00元，余额12,345.67元。", "1", "850000", "工资收入"},
            {"【建设银行】您尾号1234的储蓄卡12月18日09:12支出人民币2,000.00元，活期余额3,456.78元。", "0", "200000", "生活日常"},
            {"【农业银行】您尾号5678账户12月18日转入人民币500.00元，余额1,500.00元", "1", "50000", "业务提成"},
            {"交易金额：-45.00\n交易对方：滴滴出行\n商品说明：快车订单", "0", "4500", "汽车交通"},
            {"扣款成功 ¥99.00 腾讯视频会员 自动续费", "0", "9900", "副业支出"},
        };
        // Each case is compared as type|fen|category, with the notice itself as the failure
        // message.
        for (String[] c : cases) {
            PasteParse.Result r = PasteParse.parse(c[0]);
            assertEquals(c[0], c[1] + "|" + c[2] + "|" + c[3], r.type + "|" + r.amountFen + "|" + r.catName);
        }
        // Case 8 gives its time in the text; month 5, day 20 and 14:30 must come out of it. The
        // check prints Calendar fields without zero padding.
        PasteParse.Result r = PasteParse.parse(cases[8][0]);
        Calendar t = Calendar.getInstance(); t.setTimeInMillis(r.time);
        assertEquals("5-20 14:30", (t.get(Calendar.MONTH) + 1) + "-" + t.get(Calendar.DAY_OF_MONTH) + " "
                + t.get(Calendar.HOUR_OF_DAY) + ":" + t.get(Calendar.MINUTE));
        // The 商品说明 line of case 12 becomes the note.
        assertEquals("快车订单", PasteParse.parse(cases[12][0]).note);
    }

    @Test public void pasteParseAmountRules() {
        // 标签优先级：交易金额胜过先出现的合计；实付胜过订单金额，优惠额不算
        assertEquals(2800, PasteParse.parse("合计 ¥30.00\n交易金额 ¥28.00").amountFen);
        PasteParse.Result r = PasteParse.parse("支付宝 付款成功\n订单金额 ¥100.00\n优惠 ¥10.00\n实付 ¥90.00");
        assertEquals(9000, r.amountFen);
        // A discount line sets needsAi, and the reason names 优惠.
        assertTrue(r.aiReason, r.needsAi && r.aiReason.contains("优惠"));
        assertEquals(2350, PasteParse.parse("美团外卖 立减5元 实付 ¥23.50").amountFen);
        // 余额、订单号不当金额；全角数字照认；千分位整数
        assertEquals(2000, PasteParse.parse("支付成功\n¥20.00\n余额 ¥80.00").amountFen);
        assertEquals(1200, PasteParse.parse("订单号 202405201234 ¥12.00").amountFen);
        assertEquals(3850, PasteParse.parse("支付成功 ￥３８．５０").amountFen);
        assertEquals(100000, PasteParse.parse("付款金额 ¥1,000").amountFen);
        assertEquals(125000, PasteParse.parse("¥1250.00\n支付成功\n2024-05-20 12:30").amountFen);  // 四位以上不带千分位的整行金额
        // 没金额 / 超出上限 → 0 并要求复核；空文本不要求
        r = PasteParse.parse("你好，晚上吃什么");
        assertEquals(0, r.amountFen);
        assertTrue(r.needsAi && r.aiReason.startsWith("没找到金额"));
        // An amount above the upper limit gives 0 fen.
        assertEquals(0, PasteParse.parse("支付成功 ¥12,345,678.00").amountFen);
        assertFalse(PasteParse.parse("  \n ").needsAi);
        // 收款方名字里的"退"不把支出判成收入
        assertEquals(0, PasteParse.parse("付款成功 ¥15.00\n收款方：退货仓").type);
    }

    @Test public void fenConversions() {
        // toFen trims spaces and cuts decimals after two places, so " 12.345 " gives 1234, not
        // 1235. Empty, non-numeric and doubly dotted text give 0.
        String[][] in = {{"100", "10000"}, {"100.5", "10050"}, {"100.05", "10005"}, {".5", "50"},
                {" 12.345 ", "1234"}, {"", "0"}, {"abc", "0"}, {"1.2.3", "0"}, {"0", "0"}};
        for (String[] c : in) assertEquals(c[0], Long.parseLong(c[1]), MainActivity.toFen(c[0]));
        // fromFen drops trailing zeros: 10000 → "100", 10050 → "100.5".
        assertEquals("100", MainActivity.fromFen(10000));
        assertEquals("100.5", MainActivity.fromFen(10050));
        assertEquals("100.05", MainActivity.fromFen(10005));
        assertEquals("0.05", MainActivity.fromFen(5));
        // Round trip through text for every fen value below 2000, and for one value in the
        // hundreds of millions of yuan.
        for (long f = 0; f < 2000; f++) assertEquals(f, MainActivity.toFen(MainActivity.fromFen(f)));
        assertEquals(99999999999L, MainActivity.toFen(MainActivity.fromFen(99999999999L)));
        // money() always shows two decimals and a thousands separator.
        assertEquals("1,234,567.89", MainActivity.money(123456789));
        assertEquals("0.05", MainActivity.money(5));
    }

    // ---------- 帮手 ----------

    private static AlertDialog openAdd(MainActivity a) {
        a.findViewById(R.id.btnAdd).performClick(); Ui.idle();
        return Ui.dialogWith("记一笔");
    }

    private static AlertDialog tapRow(MainActivity a, int pos) {
        ListView l = a.findViewById(R.id.list);
        // The click uses the adapter's own id for pos, then returns the newest dialog.
        l.performItemClick(null, pos, l.getAdapter().getItemId(pos)); Ui.idle();
        return Ui.dialog();
    }

    /** 列表第 pos 行画出来的文字 */
    private static String row(MainActivity a, int pos) {
        ListView l = a.findViewById(R.id.list);
        // The row is rendered fresh with a null convertView, so the text is what getView draws
        // now.
        return Ui.text(l.getAdapter().getView(pos, null, l));
    }

    /** 最新弹出的滚轮对话框：依次拨到这些值，按确定 */
    private static void wheels(int... values) {
        List<NumberPicker> ps = new ArrayList<>();
        pickers(Ui.dialog().getWindow().getDecorView(), ps);
        // The count must equal the given values, so a dialog with an extra or missing wheel fails
        // here.
        assertEquals(values.length, ps.size());
        for (int i = 0; i < values.length; i++) ps.get(i).setValue(values[i]);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void pickers(View v, List<NumberPicker> out) {
        // The search stops at a NumberPicker so nothing inside it is collected.
        if (v instanceof NumberPicker) { out.add((NumberPicker) v); return; }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
    }

    private static void type(AlertDialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }
    private static String text(AlertDialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }
    private static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private ClipboardManager clipboard() { return (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); }

    /** 手指在 pull 上：按下时刻 down，过了 dt 毫秒，在高度 y 处 */
    private static void touch(View v, long down, long dt, int action, float y) {
        // Fixed x of 100 and no meta state. The event time is down + dt, so one gesture shares one
        // down time.
        MotionEvent e = MotionEvent.obtain(down, down + dt, action, 100, y, 0);
        v.dispatchTouchEvent(e);
        // Each obtained event is recycled right after it is dispatched.
        e.recycle();
        Ui.idle();
    }

    private static long at(int y, int m, int d, int h, int mi) {
        // clear() zeroes the seconds and milliseconds. m is 1-based and is converted to Calendar's
        // 0-based month.
        Calendar c = Calendar.getInstance(); c.clear(); c.set(y, m - 1, d, h, mi); return c.getTimeInMillis();
    }
}
