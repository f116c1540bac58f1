/*
 * A FrameLayout around the main list that turns a downward drag, started while the list is at its
 * top, into a refresh. While dragging, the list follows the finger at half speed and a small text
 * at the top says whether letting go will sync; letting go past the threshold keeps the text as
 * 正在同步…, then calls the listener. finishRefresh() hides the text and puts the list back. A new
 * pull is ignored until finishRefresh() has been called.
 */
package com.zalsaro.ledger;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

// 下拉同步
public class PullRefresh extends FrameLayout {
    public interface OnRefreshListener { void onRefresh(); }

    private OnRefreshListener listener;
    private TextView tip;
    private float downY;
    private boolean dragging, refreshing;
    private final int slop;
    private final float threshold;

    public PullRefresh(Context c) { this(c, null); }
    public PullRefresh(Context c, AttributeSet a) {
        super(c, a);
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        threshold = 64 * c.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener l) { listener = l; }

    /** 同步结束：收起提示，列表归位 */
    public void finishRefresh() {
        refreshing = false;
        dragging = false;
        if (tip != null) tip.setVisibility(GONE);
        View t = target();
        if (t != null) t.setTranslationY(0);
    }

    /** 被包着的列表（提示文字以外的第一个子 View） */
    private View target() {
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) != tip) return getChildAt(i);
        return null;
    }

    /** 提示文字，第一次用到时才加，放在最上层 */
    private TextView tip() {
        if (tip == null) {
            tip = new TextView(getContext());
            tip.setTextColor(Color.GRAY);
            tip.setTextSize(13);
            tip.setGravity(Gravity.CENTER);
            int pad = (int) (threshold / 4);
            tip.setPadding(0, pad, 0, pad);
            addView(tip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return tip;
    }

    private boolean atTop() {
        View t = target();
        return t == null || !t.canScrollVertically(-1);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (refreshing || !isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downY = e.getY(); dragging = false; break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && e.getY() - downY > slop && atTop()) dragging = true;
                break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: dragging = false; break;
        }
        return dragging;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (refreshing || !isEnabled()) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downY = e.getY(); dragging = atTop(); return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                float dy = Math.max(0, e.getY() - downY);
                View t = target();
                if (t != null) t.setTranslationY(Math.min(dy, threshold * 2) / 2);
                tip().setText(dy > threshold ? "松开同步" : "下拉同步");
                tip.setVisibility(dy > slop ? VISIBLE : GONE);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                dragging = false;
                if (Math.max(0, e.getY() - downY) > threshold) {
                    refreshing = true;
                    tip().setText("正在同步…");
                    tip.setVisibility(VISIBLE);
                    if (listener != null) listener.onRefresh();
                } else finishRefresh();
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishRefresh();
                return true;
        }
        return dragging;
    }
}
