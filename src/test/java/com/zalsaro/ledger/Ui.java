package com.zalsaro.ledger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as a person would: start the app, tap texts, read dialogs, wait for the network. */
final class Ui {
    private Ui() {}

    /**
     * A fresh device: the app keeps its database in a static (Db.inst), and androidx FileProvider its
     * roots (sCache), both outliving Robolectric's per-test application and folders, so they are
     * dropped along with this device's database and settings. Tests call it first, and again to play
     * a second device.
     */
    static void newDevice() {
        Context c = RuntimeEnvironment.getApplication();
        try {
            Field f = Db.class.getDeclaredField("inst");
            f.setAccessible(true);
            if (f.get(null) != null) ((Db) f.get(null)).close();
            f.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        c.deleteDatabase("jyb3.db");
        String[] prefs = new File(c.getDataDir(), "shared_prefs").list();
        for (String p : prefs == null ? new String[0] : prefs) {
            c.getSharedPreferences(p.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    static MainActivity start() { MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); idle(); return a; }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits (up to 20 s) for work on other threads, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out; last dialog: " + text(dialog()), done.getAsBoolean());
    }

    static AlertDialog dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d instanceof AlertDialog ? (AlertDialog) d : null; }

    /** Waits until the latest dialog shows {@code part}, then returns it. */
    static AlertDialog dialogWith(String part) { waitFor(() -> text(dialog()).contains(part)); return dialog(); }

    /** All texts shown in a dialog (title, message, views, buttons), one per line. */
    static String text(Dialog d) { return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView()); }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ListView) {
            Adapter ad = ((ListView) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) b.append(ad.getItem(i)).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** Taps the view in the latest dialog whose text starts with {@code label}, or the list item that does. */
    static void tap(String label) { tap(dialog().getWindow().getDecorView(), label); }

    static void tap(View root, String label) {
        View v = find(root, label);
        if (v != null) { v.performClick(); idle(); return; }
        ListView lv = root instanceof ListView ? (ListView) root : list(root);
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            if (String.valueOf(lv.getAdapter().getItem(i)).startsWith(label)) { lv.performItemClick(null, i, i); idle(); return; }
        }
        throw new AssertionError("no \"" + label + "\" in:\n" + text(root));
    }

    /** Rows of a list are left to tap's item click: a click on a row's own text does nothing. */
    static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE || v instanceof AdapterView) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** 我的, then the menu entry that starts with {@code item}. */
    static void mine(MainActivity a, String item) {
        a.findViewById(R.id.btnMine).performClick();
        idle();
        tap(item);
    }

    /** Types into the first text field of the latest dialog. */
    static void type(String s) { edit(dialog().getWindow().getDecorView()).setText(s); }

    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Presses a button of the latest dialog: AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void press(int which) { dialog().getButton(which).performClick(); idle(); }
}
