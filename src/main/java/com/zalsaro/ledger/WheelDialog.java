/*
 * Date and time pickers built from NumberPicker wheels inside an AlertDialog. pickDate hands back
 * {year, month 1-12, day} and pickTime {hour, minute}, only when 确定 is pressed; 取消 or dismissing
 * the dialog calls nothing. The day wheel's maximum follows the chosen year and month, and the day
 * is clamped again on 确定, so a value set directly on the wheels still gives a real date.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

// 滚轮选日期 / 时间
public final class WheelDialog {
    private WheelDialog() {}

    /** 选日期：回调 {年, 月(1-12), 日} */
    public static void pickDate(Context ctx, Calendar init, Consumer<int[]> cb) {
        int y0 = init.get(Calendar.YEAR), m0 = init.get(Calendar.MONTH) + 1, d0 = init.get(Calendar.DAY_OF_MONTH);
        LinearLayout row = row(ctx);
        NumberPicker y = wheel(ctx, row, Math.min(1970, y0), Math.max(2099, y0), y0, "年");
        NumberPicker m = wheel(ctx, row, 1, 12, m0, "月");
        NumberPicker d = wheel(ctx, row, 1, days(y0, m0), d0, "日");
        // 年、月变了，日的上限跟着变（setMaxValue 会把超出的日压回上限）
        NumberPicker.OnValueChangeListener follow = (p, o, n) -> d.setMaxValue(days(y.getValue(), m.getValue()));
        y.setOnValueChangedListener(follow);
        m.setOnValueChangedListener(follow);
        new AlertDialog.Builder(ctx).setTitle("选择日期").setView(row)
                .setPositiveButton("确定", (dlg, w) -> {
                    int yy = y.getValue(), mm = m.getValue();
                    cb.accept(new int[]{yy, mm, Math.min(d.getValue(), days(yy, mm))});
                })
                .setNegativeButton("取消", null).show();
    }

    /** 选时间：回调 {时, 分} */
    public static void pickTime(Context ctx, int hour, int minute, Consumer<int[]> cb) {
        LinearLayout row = row(ctx);
        NumberPicker h = wheel(ctx, row, 0, 23, hour, "时");
        NumberPicker mi = wheel(ctx, row, 0, 59, minute, "分");
        NumberPicker.Formatter two = v -> String.format(Locale.CHINA, "%02d", v);
        h.setFormatter(two);
        mi.setFormatter(two);
        new AlertDialog.Builder(ctx).setTitle("选择时间").setView(row)
                .setPositiveButton("确定", (dlg, w) -> cb.accept(new int[]{h.getValue(), mi.getValue()}))
                .setNegativeButton("取消", null).show();
    }

    /** 某年某月的天数（month 1-12） */
    private static int days(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static LinearLayout row(Context ctx) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    /** 一个滚轮加它后面的单位字；不弹键盘，值只靠滚动改 */
    private static NumberPicker wheel(Context ctx, LinearLayout row, int min, int max, int value, String unit) {
        NumberPicker p = new NumberPicker(ctx);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(Math.max(min, Math.min(max, value)));
        p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.addView(p);
        TextView t = new TextView(ctx);
        t.setText(unit);
        t.setPadding(4, 0, 12, 0);
        row.addView(t);
        return p;
    }
}
