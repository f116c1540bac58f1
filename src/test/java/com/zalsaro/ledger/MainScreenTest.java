package com.zalsaro.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before public void fresh() { Ui.newDevice(); }

    @Test public void startShowsThisMonthOnAnEmptyBook() {
        MainActivity a = Ui.start();
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        assertEquals(month + " 月支出", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("¥ 0.00", ((TextView) a.findViewById(R.id.tvTotal)).getText().toString());
        String screen = Ui.text(a.getWindow().getDecorView());
        assertTrue(screen, screen.contains("记一笔") && screen.contains("我的") && screen.contains("开通云同步"));
    }
}
