/*
 * Keeps ledger rows for a personal book and a family book in one local SQLite table, and converts
 * them to and from server JSON. Local writes go through baseValues, which gives each row a
 * time-based _id, a random uid and an upd timestamp. The sync methods then compare upd values,
 * uids or content signatures to choose between inserting, updating and soft-deleting, and most
 * removals only set deleted=1. Recurring entries share the table: a pending row (status 0) holds
 * the next due time, and completing it marks it done and inserts the next pending row through
 * advanceCycle. Category indexes are local: the personal book sends them as web ids through
 * toWebCat and fromWebCat, the family book sends names, and onUpgrade remaps older index schemes.
 * All callers share the single instance returned by get.
 */
package com.zalsaro.ledger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local ledger store: type 0 = expense, 1 = income; amounts are stored in cents. */
public class Db extends SQLiteOpenHelper {

    /**
     * Values of the book column; personal rows use 0, which is also the column default, so rows
     * from before that column existed land in the personal book.
     */
    public static final int BOOK_FAMILY = 1;
    public static final int BOOK_PERSONAL = 0;
    /**
     * Values of the type column; every name and icon lookup picks the expense arrays for EXP and
     * the income arrays for any other value.
     */
    public static final int EXP = 0;
    public static final int INC = 1;

    /**
     * Single shared helper, created lazily by get.
     */
    private static Db inst;

    /**
     * The four cycle strings that advanceCycle recognizes, in the order one month, three months,
     * six months and one year; any other string leaves a time unchanged.
     */
    public static final String[] CYCLES = {"\u6bcf\u6708", "\u6bcf\u5b63", "\u6bcf\u534a\u5e74", "\u6bcf\u5e74"};
    /**
     * Value stored in the cycle column for rows that do not recur; every cycle query filters with
     * cycle<>'' to leave these out.
     */
    public static final String CYCLE_NONE = "";
    /**
     * Status of a scheduled recurring row that has not happened yet; list hides these, while sum
     * and count do not filter on status.
     */
    public static final int ST_PENDING = 0;
    public static final int ST_DONE = 1;

    // Expense categories; web id = index + 1 (see toWebCat).
    public static final String[] EXP_CATS = {
        "\u5de5\u4f5c\u652f\u51fa",       // 0
        "\u4f18\u60e0\u6298\u6263",       // 1
        "\u751f\u6d3b\u65e5\u5e38",       // 2
        "\u6c7d\u8f66\u4ea4\u901a",       // 3
        "\u6c34\u7535\u6c14\u8bdd",       // 4
        "\u623f\u8d37\u793e\u4fdd",       // 5
        "\u7f34\u8d39",                   // 6
        "\u5b69\u5b50",                   // 7
        "\u793e\u533a\u4e8b\u52a1",       // 8
        "\u526f\u4e1a\u652f\u51fa",       // 9
        "\u7f51\u4e0a\u8d2d\u7269",       // 10
        "\u4eba\u60c5\u5f80\u6765",       // 11
        "\u5176\u5b83\u652f\u51fa",       // 12 fallback
    };
    // Income categories; web id = index + 101 (see toWebCat).
    public static final String[] INC_CATS = {
        "\u5de5\u8d44\u6536\u5165",   // 0
        "\u4e1a\u52a1\u63d0\u6210",   // 1
        "\u5229\u606f\u5206\u7ea2",   // 2
        "\u526f\u4e1a\u6536\u5165",   // 3
        "\u793e\u533a\u8865\u8d34",   // 4
        "\u62a5\u9500",               // 5
        "\u7ea2\u5305",               // 6
        "\u5176\u5b83\u6536\u5165",   // 7 fallback
    };

    /**
     * Parallel to EXP_CATS by index (13 entries), so catIcon and iconOf can use a category index
     * directly as the icon index.
     */
    public static final String[] EXP_ICONS = {"\uD83D\uDCBC", "\uD83C\uDFF7\uFE0F", "\uD83E\uDDFB", "\uD83D\uDE97", "\uD83D\uDCA1", "\uD83C\uDFE6", "\uD83D\uDCC4", "\uD83D\uDCDA", "\uD83C\uDFE2", "\uD83C\uDFAC", "\uD83D\uDED2", "\uD83C\uDF81", "\uD83D\uDCE6"};
    /**
     * Parallel to INC_CATS by index (8 entries).
     */
    public static final String[] INC_ICONS = {"\uD83D\uDCB0", "\uD83E\uDD1D", "\uD83D\uDCC8", "\uD83C\uDFAC", "\uD83C\uDFDB\uFE0F", "\uD83E\uDDFE", "\uD83E\uDDE7", "\uD83E\uDE99"};

    // Categories of schema version 6
    private static final String[] V6_EXP = {
        "\u5de5\u4f5c\u652f\u51fa",       // 0
        "\u4f18\u60e0\u6298\u6263",       // 1
        "\u751f\u6d3b\u65e5\u5e38",       // 2
        "\u6c7d\u8f66\u4ea4\u901a",       // 3
        "\u6c34\u7535\u6c14\u8bdd",       // 4
        "\u623f\u8d37\u793e\u4fdd",       // 5
        "\u5bb6\u5ead\u4fdd\u9669",       // 6
        "\u5b50\u5973\u6559\u80b2",       // 7
        "\u4e1a\u59d4\u5546\u4f1a",       // 8
        "\u81ea\u5a92\u652f\u51fa",       // 9
        "\u5176\u5b83\u652f\u51fa",       // 10
        "\u7f51\u4e0a\u8d2d\u7269",       // 11
    };
    // v6 expense index -> current expense index
    private static final int[] V6_EXP_MAP = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 10};
    /**
     * Income names of version 6; the position of each entry is the key used in V6_INC_MAP.
     */
    private static final String[] V6_INC = {
        "\u5de5\u8d44\u6536\u5165",       // 0
        "\u4ea7\u9669\u6536\u5165",       // 1
        "\u7efc\u5f00\u6536\u5165",       // 2
        "\u6295\u8d44\u7406\u8d22",       // 3
        "\u81ea\u5a92\u6536\u5165",       // 4
        "\u4e1a\u59d4\u6536\u5165",       // 5
        "\u5176\u5b83\u6536\u5165",       // 6
    };
    // v6 income index -> current income index
    private static final int[] V6_INC_MAP = {0, 1, 1, 2, 3, 4, 7};

    // Category names used before schema version 4
    private static final String[] OLD_EXP = {"\u9910\u996e", "\u4ea4\u901a", "\u8d2d\u7269", "\u5c45\u5bb6", "\u533b\u7597", "\u6559\u80b2", "\u4eba\u60c5", "\u901a\u8baf", "\u4fdd\u8d39", "\u6c34\u7535", "\u5176\u4ed6"};
    /**
     * Index i is the pre-v4 cat value; remapCats uses these names for rows whose stored cat_name
     * is empty.
     */
    private static final String[] OLD_INC = {"\u5de5\u8d44", "\u5956\u91d1", "\u81ea\u5a92\u4f53", "\u7406\u8d22", "\u62a5\u9500", "\u7ea2\u5305", "\u5176\u4ed6"};
    /**
     * Parallel to OLD_EXP and OLD_INC, so iconOf can still show an icon for rows that keep a
     * pre-v4 category name.
     */
    private static final String[] OLD_EXP_ICONS = {"\uD83C\uDF5A", "\uD83D\uDE97", "\uD83D\uDECD\uFE0F", "\uD83C\uDFE0", "\uD83D\uDC8A", "\uD83D\uDCDA", "\uD83C\uDF81", "\uD83D\uDCF1", "\uD83D\uDEE1\uFE0F", "\uD83D\uDCA1", "\uD83D\uDCE6"};
    private static final String[] OLD_INC_ICONS = {"\uD83D\uDCBC", "\uD83C\uDF89", "\uD83C\uDFAC", "\uD83D\uDCC8", "\uD83E\uDDFE", "\uD83E\uDDE7", "\uD83D\uDCE6"};

    /**
     * Rolling counter for newGlobalId, kept in the range 0..999; it is read and written only
     * inside that synchronized method.
     */
    private static int idSeq = 0;

    /**
     * Synchronized so that two threads calling at once cannot create two helpers; it keeps the
     * application context, so the Context passed in is not held.
     */
    public static synchronized Db get(Context c) {
        if (inst == null) { inst = new Db(c.getApplicationContext()); }
        return inst;
    }

    /**
     * Schema version 7: a database with a lower version goes through onUpgrade with its old
     * version number, and a new install goes through onCreate only.
     */
    private Db(Context c) { super(c, "jyb3.db", null, 7); }

    /**
     * Creates the full version-7 table, with the columns that onUpgrade adds step by step on older
     * installs; status defaults to 1 (ST_DONE), so plain rows count as done.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE rec ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "type INTEGER NOT NULL,"
                + "amount INTEGER NOT NULL,"
                + "cat INTEGER NOT NULL,"
                + "cat_name TEXT DEFAULT '',"
                + "note TEXT DEFAULT '',"
                + "time INTEGER NOT NULL,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "uid TEXT DEFAULT '',"
                + "upd INTEGER NOT NULL DEFAULT 0,"
                + "book INTEGER NOT NULL DEFAULT 0,"
                + "creator TEXT DEFAULT '',"
                + "creator_name TEXT DEFAULT '',"
                + "title TEXT DEFAULT '',"
                + "cycle TEXT DEFAULT '',"
                + "status INTEGER NOT NULL DEFAULT 1)");
        // Time and book indexes serve the range and per-book filters that list, sum and the dedupe
        // scans use.
        db.execSQL("CREATE INDEX idx_time ON rec(time)");
        db.execSQL("CREATE INDEX idx_book ON rec(book)");
        // Partial unique index: within a book a non-empty uid can occur only once, while rows with
        // an empty uid are not constrained; CONFLICT_REPLACE inserts rely on this to replace a row
        // instead of failing.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_rec_uid ON rec(book, uid) WHERE uid <> ''");
    }

    /**
     * Each step is gated by the old version, so an install at version 1 runs every block in order
     * but the v6 remap, and later blocks can rely on the columns that earlier blocks added.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        if (oldV < 2) {
            addCol(db, "book", "INTEGER NOT NULL DEFAULT 0");
            addCol(db, "creator", "TEXT DEFAULT ''");
            addCol(db, "creator_name", "TEXT DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_book ON rec(book)");
        }
        // cat_name has to exist before the version-4 remap, which reads and writes it.
        if (oldV < 3) {
            addCol(db, "cat_name", "TEXT DEFAULT ''");
        }
        if (oldV < 4) {
            remapCats(db);
        }
        // Duplicates must go before the unique index can be created, so this step does both in
        // that order.
        if (oldV < 5) {
            dedupeUidThenIndex(db);
        }
        // Columns added here get the same defaults as onCreate, so existing rows read as plain
        // rows that are done.
        if (oldV < 6) {
            addCol(db, "title", "TEXT DEFAULT ''");
            addCol(db, "cycle", "TEXT DEFAULT ''");
            addCol(db, "status", "INTEGER NOT NULL DEFAULT 1");
        }
        // A pre-v4 install was remapped straight onto the current lists above, so only v4 to v6
        // indexes go through the v6 map.
        if (oldV >= 4 && oldV < 7) {
            remapCatsV7(db);
        }
    }

    /** Moves v6 category indexes to the current ones; stops silently on the first error. */
    private void remapCatsV7(SQLiteDatabase db) {
        // A failure part-way ends the whole remap; mappings already written stay, because no
        // transaction is opened here.
        try {
            // Pass 0 covers expense rows with V6_EXP_MAP and pass 1 covers income rows with
            // V6_INC_MAP.
            for (int type = EXP; type <= INC; type++) {
                int[] map = type == EXP ? V6_EXP_MAP : V6_INC_MAP;
                // Ascending order keeps any row from being moved twice: each target is either not
                // greater than its source, so already processed, or outside the loop (12 for
                // expenses, 7 for income). For example, expense 10 goes to 12, and later 11 goes
                // to 10, which is no longer visited.
                for (int oldCat = 0; oldCat < map.length; oldCat++) {
                    int newCat = map[oldCat];
                    ContentValues values = new ContentValues();
                    values.put("cat", newCat);
                    values.put("cat_name", catName(type, newCat));
                    // Every row of this type with the old index is rewritten in one statement, and
                    // cat_name is reset to the current built-in name for the new index.
                    db.update("rec", values, "type=? AND cat=?", new String[]{"" + type, "" + oldCat});
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Keeps the oldest row of each (book, uid) pair, then creates the unique index. */
    private void dedupeUidThenIndex(SQLiteDatabase db) {
        try {
            // Finds each (book, uid) pair that occurs more than once, together with its smallest
            // _id; rows with a null or empty uid are left out, as they are in the unique index.
            Cursor cursor = db.rawQuery("SELECT book, uid, MIN(_id) AS keep_id, COUNT(*) AS n FROM rec WHERE uid IS NOT NULL AND uid <> '' GROUP BY book, uid HAVING n > 1",
                    null);
            // Results are copied into a list and the cursor is closed before any delete runs, so
            // the deletes do not change rows under an open cursor.
            List<String[]> dups = new ArrayList<>();
            while (cursor.moveToNext()) {
                dups.add(new String[]{cursor.getString(0), cursor.getString(1), "" + cursor.getLong(2)});
            }
            cursor.close();
            for (String[] dup : dups) {
                // Removes every other row of the pair; for example, ids 5, 9 and 12 sharing a uid
                // keep 5 and lose 9 and 12.
                db.execSQL("DELETE FROM rec WHERE book=? AND uid=? AND _id<>?", new Object[]{dup[0], dup[1], dup[2]});
            }
        } catch (Throwable ignored) {
        }
        try {
            // Runs in its own try, so index creation is still tried after a dedupe failure; if
            // duplicates remain, creation fails quietly and the table stays without the
            // constraint.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_rec_uid ON rec(book, uid) WHERE uid <> ''");
        } catch (Throwable ignored) {
        }
    }

    /** Maps pre-v4 categories (by stored or old name) onto the current category list. */
    private void remapCats(SQLiteDatabase db) {
        // Loads all rows into parallel lists and closes the cursor first, then updates each row by
        // _id.
        List<Long> ids = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<Integer> cats = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Cursor cursor = db.query("rec", new String[]{"_id", "type", "cat", "cat_name"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
            types.add(cursor.getInt(1));
            cats.add(cursor.getInt(2));
            String name = cursor.getString(3);
            names.add(name == null ? "" : name);
        }
        cursor.close();
        for (int i = 0; i < ids.size(); i++) {
            int type = types.get(i);
            int cat = cats.get(i);
            String name = names.get(i);
            // Rows that never stored a name take it from the pre-v4 list by index; an index
            // outside that list uses the fixed fallback name, which has no exact match in the
            // current lists.
            if (name == null || name.isEmpty()) {
                String[] old = type == EXP ? OLD_EXP : OLD_INC;
                name = cat >= 0 && cat < old.length ? old[cat] : "\u5176\u4ed6";
            }
            // An exact name match gives the current index; anything else goes to the type's
            // "other" index, and cat_name is then rewritten to that index's current name.
            int newCat = indexOfCatName(type, name);
            ContentValues values = new ContentValues();
            values.put("cat", newCat);
            values.put("cat_name", catName(type, newCat));
            db.update("rec", values, "_id=?", new String[]{"" + ids.get(i)});
        }
    }

    /**
     * Returns the first name that starts with the fixed two-character prefix; with the current
     * lists this is 12 for expenses and 7 for income, and the last index is used when nothing
     * matches.
     */
    public static int otherIndex(int type) {
        String[] cats = type == EXP ? EXP_CATS : INC_CATS;
        for (int i = 0; i < cats.length; i++) if (cats[i].startsWith("\u5176\u5b83")) return i;
        return cats.length - 1;
    }

    /**
     * Exact, case-sensitive match against the current list; an unknown or null name falls back to
     * otherIndex.
     */
    private static int indexOfCatName(int type, String name) {
        String[] cats = type == EXP ? EXP_CATS : INC_CATS;
        for (int i = 0; i < cats.length; i++) {
            if (cats[i].equals(name)) return i;
        }
        return otherIndex(type);
    }

    /**
     * Makes the upgrade steps repeatable: the column is added only when table_info does not
     * already list it, so re-running a step does not fail on a duplicate column.
     */
    private void addCol(SQLiteDatabase db, String column, String definition) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(rec)", null);
        boolean exists = false;
        while (cursor.moveToNext()) {
            // Column 1 of table_info holds the column name, and the comparison ignores case, as
            // SQLite does for names.
            if (column.equalsIgnoreCase(cursor.getString(1))) {
                exists = true;
                break;
            }
        }
        cursor.close();
        if (!exists) {
            db.execSQL("ALTER TABLE rec ADD COLUMN " + column + " " + definition);
        }
    }

    /** Millisecond timestamp times 1000 plus a rolling sequence number. */
    private static synchronized long newGlobalId() {
        // Example: at 5000 ms with idSeq at 6 the result is 5,000,007; up to 1000 ids fit in one
        // millisecond before the counter wraps back and could repeat a value.
        idSeq = (idSeq + 1) % 1000;
        return System.currentTimeMillis() * 1000L + idSeq;
    }

    /**
     * The _id comes from newGlobalId, not from AUTOINCREMENT, and is read back from the values
     * rather than from the insert result.
     */
    public long add(int type, long amount, int cat, String note, long time, int book) {
        ContentValues values = baseValues(type, amount, cat, note, time, book, "", "");
        // CONFLICT_REPLACE: if the generated _id or the (book, uid) pair already exists, that row
        // is removed and this one takes its place.
        getWritableDatabase().insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return values.getAsLong("_id");
    }

    /**
     * Same as add but always in the family book, with the creator fields set.
     */
    public long addFamily(int type, long amount, int cat, String note, long time, String creator, String creatorName) {
        ContentValues values = baseValues(type, amount, cat, note, time, BOOK_FAMILY, creator, creatorName);
        getWritableDatabase().insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return values.getAsLong("_id");
    }

    /**
     * Passes null for title and cycle, so those columns are left as they are.
     */
    public void update(long id, int type, long amount, int cat, String note, long time) {
        update(id, type, amount, cat, note, time, null, null);
    }

    /**
     * Edits a row in place by _id, whatever its book; uid, book, deleted and status are not
     * touched.
     */
    public void update(long id, int type, long amount, int cat, String note, long time, String title, String cycle) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("amount", amount);
        values.put("cat", cat);
        // Always rewritten from the built-in list, so a custom name stored earlier is replaced; an
        // index outside the list gets the fixed fallback name.
        values.put("cat_name", catName(type, cat));
        values.put("note", note == null ? "" : note);
        values.put("time", time);
        // A null title or cycle means leave the column unchanged; an empty string clears it.
        if (title != null) values.put("title", title);
        if (cycle != null) values.put("cycle", cycle);
        // Moving upd forward lets the upd comparisons in sync code treat this row as newer.
        values.put("upd", System.currentTimeMillis());
        getWritableDatabase().update("rec", values, "_id=?", new String[]{"" + id});
    }

    /** Web category id -> local index; custom ids (>= 900) and unknown ids pass through. */
    public static int fromWebCat(int type, int webCat) {
        // Example for expenses: web 4 becomes 3 and web 14 (past the 13 names) stays 14; any id of
        // 900 or more always stays as it is.
        if (webCat >= 900) return webCat;
        if (type == EXP) {
            return webCat >= 1 && webCat <= EXP_CATS.length ? webCat - 1 : webCat;
        }
        // Example for income: web 101 becomes 0 and 108 becomes 7, while 109 or any value below
        // 101 stays as it is.
        return webCat >= 101 && webCat <= INC_CATS.length + 100 ? webCat - 101 : webCat;
    }

    /**
     * True only when the id fell inside a built-in range; an id that passes through unchanged,
     * including 0 for expenses, gives false.
     */
    public static boolean canFromWebCat(int type, int webCat) {
        return fromWebCat(type, webCat) != webCat;
    }

    /** Built-in name, or for the "other" category the given name (empty if none). */
    private static String resolveName(int type, int cat, String name) {
        // Example: an expense with cat 12 and name "Pets" gives "Pets"; cat 950 is past the list,
        // so catName returns the fixed fallback name and the given name is used; cat 3 gives its
        // built-in name and ignores the given one.
        String builtIn = catName(type, cat);
        if (cat == otherIndex(type) || builtIn.equals("\u5176\u4ed6")) {
            if (name != null && !name.isEmpty()) return name;
            return "";
        }
        return builtIn;
    }

    /**
     * Soft delete: the row stays, so personalToJson and familyToJson can still send it with
     * deleted=1, and the newer upd makes it win later comparisons.
     */
    public void softDelete(long id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("upd", System.currentTimeMillis());
        getWritableDatabase().update("rec", values, "_id=?", new String[]{"" + id});
    }

    private String newUid() {
        // 16 hex characters taken from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * Non-deleted, non-pending rows of one book with from <= time <= to, both ends included,
     * newest first; _id breaks ties for rows with the same time.
     */
    public List<Rec> list(int book, long from, long to) {
        List<Rec> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase()
                .query("rec", null, "deleted=0 AND status<>0 AND book=? AND time>=? AND time<=?",
                        new String[]{"" + book, "" + from, "" + to}, null, null, "time DESC, _id DESC");
        while (cursor.moveToNext()) result.add(read(cursor));
        cursor.close();
        return result;
    }

    /**
     * Upcoming recurring rows, soonest due first, which is the order in which cycleDone and
     * cycleSkip usually act on them.
     */
    public List<Rec> listPendingCycles(int book) {
        List<Rec> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase()
                .query("rec", null, "deleted=0 AND status=0 AND cycle<>'' AND book=?", new String[]{"" + book},
                        null, null, "time ASC, _id ASC");
        while (cursor.moveToNext()) result.add(read(cursor));
        cursor.close();
        return result;
    }

    /**
     * Recurring rows of any status, done or pending, newest first; the limit is forced to at least
     * 1, so a limit of 0 still returns one row.
     */
    public List<Rec> listRecentCycles(int book, int limit) {
        List<Rec> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase()
                .query("rec", null, "deleted=0 AND cycle<>'' AND book=?", new String[]{"" + book}, null, null,
                        "time DESC, _id DESC", "0," + Math.max(1, limit));
        while (cursor.moveToNext()) result.add(read(cursor));
        cursor.close();
        return result;
    }

    /** Moves a time forward by one cycle; unknown cycles leave it unchanged. */
    public static long advanceCycle(long time, String cycle) {
        // The time is moved in the device's default time zone through Calendar, which keeps the
        // time of day and clamps the day, so the 31st plus one month lands on the last day of a
        // shorter month.
        int field;
        int amount;
        if ("\u6bcf\u6708".equals(cycle)) {
            field = Calendar.MONTH;
            amount = 1;
        } else if ("\u6bcf\u5b63".equals(cycle)) {
            field = Calendar.MONTH;
            amount = 3;
        } else if ("\u6bcf\u534a\u5e74".equals(cycle)) {
            field = Calendar.MONTH;
            amount = 6;
        } else if ("\u6bcf\u5e74".equals(cycle)) {
            field = Calendar.YEAR;
            amount = 1;
        } else {
            return time;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(field, amount);
        return calendar.getTimeInMillis();
    }

    /**
     * Inserts the next due occurrence as pending, so list leaves it out until cycleDone marks it
     * done.
     */
    public long addCycle(int type, long amount, int cat, String note, long time, String title, String cycle, int book,
            String creator, String creatorName) {
        ContentValues values = baseValues(type, amount, cat, note, time, book, creator, creatorName);
        values.put("title", title == null ? "" : title);
        values.put("cycle", cycle != null ? cycle : "");
        values.put("status", ST_PENDING);
        getWritableDatabase().insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return values.getAsLong("_id");
    }

    /** Marks a pending cycle entry done and schedules the next one; returns the new id or 0. */
    public long cycleDone(long id, long time, long amount, int cat, String note) {
        // Returns 0 when the id is unknown; otherwise the row is marked done with the given
        // values, not the scheduled ones.
        Rec rec = byId(id);
        if (rec == null) return 0L;
        ContentValues values = new ContentValues();
        values.put("status", ST_DONE);
        values.put("time", time);
        values.put("amount", amount);
        values.put("cat", cat);
        // The category name uses the stored type, since the type of a row is not changed here.
        values.put("cat_name", catName(rec.type, cat));
        values.put("note", note == null ? "" : note);
        values.put("upd", System.currentTimeMillis());
        getWritableDatabase().update("rec", values, "_id=?", new String[]{"" + id});
        // The next occurrence is one cycle after the actual completion time, not after the old due
        // time, and carries the completed amount, category and note forward.
        if (rec.cycle != null && !rec.cycle.isEmpty()) {
            long next = advanceCycle(time, rec.cycle);
            return addCycle(rec.type, amount, cat, note, next, rec.title, rec.cycle, rec.book, rec.creator,
                    rec.creatorName);
        }
        return 0L;
    }

    /**
     * Records an entry that already happened (status done) and, when a cycle is given, schedules
     * its next pending occurrence one cycle later.
     */
    public long addWithCycle(int type, long amount, int cat, String note, long time, int book, String title,
            String cycle, String creator, String creatorName) {
        ContentValues values = baseValues(type, amount, cat, note, time, book, creator, creatorName);
        values.put("title", title == null ? "" : title);
        values.put("cycle", cycle != null ? cycle : "");
        values.put("status", ST_DONE);
        getWritableDatabase().insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        long id = values.getAsLong("_id");
        // The id of the pending row is not returned; callers get the id of the done row.
        if (cycle != null && !cycle.isEmpty()) {
            addCycle(type, amount, cat, note, advanceCycle(time, cycle), title, cycle, book, creator, creatorName);
        }
        return id;
    }

    /**
     * Status is reduced to two values: 0 stays pending and any other value becomes done.
     */
    public long importRecord(int type, long amount, int cat, String note, long time, int book, String title,
            String cycle, int status, String creator, String creatorName) {
        ContentValues values = baseValues(type, amount, cat, note, time, book, creator, creatorName);
        values.put("title", title == null ? "" : title);
        values.put("cycle", cycle != null ? cycle : "");
        values.put("status", status == ST_PENDING ? ST_PENDING : ST_DONE);
        getWritableDatabase().insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return values.getAsLong("_id");
    }

    /**
     * Moves a pending row to its next due time without recording it; status stays as it is, and an
     * unknown cycle leaves the time unchanged.
     */
    public void cycleSkip(long id) {
        Rec rec = byId(id);
        if (rec != null && rec.cycle != null && !rec.cycle.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("time", advanceCycle(rec.time, rec.cycle));
            values.put("upd", System.currentTimeMillis());
            getWritableDatabase().update("rec", values, "_id=?", new String[]{"" + id});
        }
    }

    /**
     * Rewrites the amount, category, title and due time of a row; its note, cycle and status are
     * kept.
     */
    public void updateCycle(long id, long amount, int cat, String title, long time) {
        Rec rec = byId(id);
        if (rec == null) return;
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        values.put("cat", cat);
        values.put("cat_name", catName(rec.type, cat));
        values.put("title", title == null ? "" : title);
        values.put("time", time);
        values.put("upd", System.currentTimeMillis());
        getWritableDatabase().update("rec", values, "_id=?", new String[]{"" + id});
    }

    /**
     * Builds a complete new row with its own _id, uid and upd; title, cycle and status get
     * plain-row defaults that the cycle and import methods overwrite before inserting.
     */
    private ContentValues baseValues(int type, long amount, int cat, String note, long time, int book, String creator,
            String creatorName) {
        ContentValues values = new ContentValues();
        // Every call takes a new id, so two calls never share an _id unless newGlobalId wraps
        // within one millisecond.
        values.put("_id", newGlobalId());
        values.put("type", type);
        values.put("amount", amount);
        values.put("cat", cat);
        values.put("cat_name", catName(type, cat));
        values.put("note", note == null ? "" : note);
        values.put("time", time);
        values.put("deleted", 0);
        // A fresh random uid for every local insert, so the (book, uid) index never sees the same
        // pair twice from here.
        values.put("uid", newUid());
        values.put("upd", System.currentTimeMillis());
        values.put("book", book);
        values.put("creator", creator == null ? "" : creator);
        values.put("creator_name", creatorName == null ? "" : creatorName);
        values.put("title", "");
        values.put("cycle", "");
        values.put("status", ST_DONE);
        return values;
    }

    /**
     * Looks up by _id in any book, deleted or not; returns null when no row exists.
     */
    public Rec byId(long id) {
        Cursor cursor = getReadableDatabase().query("rec", null, "_id=?", new String[]{"" + id}, null, null, null);
        Rec rec = cursor.moveToFirst() ? read(cursor) : null;
        cursor.close();
        return rec;
    }

    /**
     * Null or empty uid returns null without a query; the lookup ignores book, so when both books
     * hold the uid the row SQLite returns first wins.
     */
    public Rec byUid(String uid) {
        Rec rec = null;
        if (uid != null && !uid.isEmpty()) {
            Cursor cursor = getReadableDatabase().query("rec", null, "uid=?", new String[]{uid}, null, null, null);
            if (cursor.moveToFirst()) rec = read(cursor);
            cursor.close();
        }
        return rec;
    }

    /**
     * Core columns use getColumnIndexOrThrow and must be in the cursor; book and status fall back
     * to 0 and 1 when the cursor lacks them.
     */
    private Rec read(Cursor cursor) {
        Rec rec = new Rec();
        rec.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        rec.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        rec.amount = cursor.getLong(cursor.getColumnIndexOrThrow("amount"));
        rec.cat = cursor.getInt(cursor.getColumnIndexOrThrow("cat"));
        rec.catName = nz(cursor, "cat_name");
        // Read without nz, so a NULL note in the database gives a null field, which is why callers
        // check note for null before trimming it.
        rec.note = cursor.getString(cursor.getColumnIndexOrThrow("note"));
        rec.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        rec.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
        rec.uid = nz(cursor, "uid");
        rec.upd = lg(cursor, "upd");
        rec.book = cursor.getColumnIndex("book") < 0 ? BOOK_PERSONAL : cursor.getInt(cursor.getColumnIndex("book"));
        rec.creator = nz(cursor, "creator");
        rec.creatorName = nz(cursor, "creator_name");
        rec.title = nz(cursor, "title");
        rec.cycle = nz(cursor, "cycle");
        // A missing status column counts as done, matching the column default.
        int statusIndex = cursor.getColumnIndex("status");
        rec.status = statusIndex < 0 ? ST_DONE : cursor.getInt(statusIndex);
        return rec;
    }

    /** String column value, or "" when the column is missing or null. */
    private String nz(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0) return "";
        String value = cursor.getString(index);
        return value != null ? value : "";
    }

    /**
     * Long column value, or 0 when the column is missing from the cursor.
     */
    private long lg(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    /**
     * Adds amounts in cents over the inclusive range; like list it skips pending rows, so the
     * totals match the rows shown, and IFNULL turns an empty set into 0.
     */
    public long sum(int book, int type, long from, long to) {
        Cursor cursor = getReadableDatabase()
                .rawQuery("SELECT IFNULL(SUM(amount),0) FROM rec WHERE deleted=0 AND status<>0 AND book=? AND type=? AND time>=? AND time<=?",
                        new String[]{"" + book, "" + type, "" + from, "" + to});
        cursor.moveToFirst();
        long total = cursor.getLong(0);
        cursor.close();
        return total;
    }

    /**
     * Counts non-deleted rows of every status in one book.
     */
    public long count(int book) {
        Cursor cursor = getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM rec WHERE deleted=0 AND book=?", new String[]{"" + book});
        cursor.moveToFirst();
        long n = cursor.getLong(0);
        cursor.close();
        return n;
    }

    /** Merges server records into the personal book; returns the number of rows changed. */
    public int mergePersonal(JSONArray array, Map<Integer, String> webNames) {
        // A null array changes nothing and returns 0 without opening a transaction.
        if (array == null) return 0;
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole array: a thrown exception rolls back every row, while
        // skipped objects just continue.
        db.beginTransaction();
        int changed = 0;
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                long id = object.optLong("id", 0L);
                // Objects without a positive id are ignored, because the server id is used
                // directly as the local _id.
                if (id <= 0L) continue;
                int webCat = object.optInt("cat");
                int type = object.optInt("type");
                int deleted = object.optInt("deleted");
                // The name is chosen in order: the server's cat_name for the "other" index or
                // out-of-range categories, then webNames by the web id, then the built-in name;
                // for example, custom 905 with no cat_name uses webNames.get(905) if present.
                int cat = fromWebCat(type, webCat);
                String name = resolveName(type, cat, object.optString("cat_name", ""));
                if (name.isEmpty() && webNames != null && webNames.get(webCat) != null) {
                    name = webNames.get(webCat);
                }
                if (name.isEmpty()) name = catName(type, cat);
                long upd = object.optLong("upd", 0L);
                ContentValues fields = new ContentValues();
                fields.put("type", type);
                fields.put("amount", object.optLong("amount"));
                fields.put("cat", cat);
                fields.put("cat_name", name);
                fields.put("note", object.optString("note", ""));
                fields.put("time", object.optLong("time"));
                fields.put("title", object.optString("title", ""));
                fields.put("cycle", object.optString("cycle", ""));
                // Missing status means done; a present status is stored as given, without the
                // 0/1 normalizing that importRecord does.
                fields.put("status", object.optInt("status", ST_DONE));
                // byId matches any book, so an id already taken locally is handled as an existing
                // row.
                Rec existing = byId(id);
                if (existing != null) {
                    ContentValues values = new ContentValues();
                    // A server deletion is applied only to a row that is still live locally; a
                    // server row that is not deleted never undeletes a local one.
                    if (deleted == 1 && existing.deleted == 0) {
                        values.put("deleted", 1);
                        if (upd > 0L) values.put("upd", upd);
                    } else if (upd > existing.upd) {
                        // A newer server row brings its fields as the insert branch does; deleted
                        // is left as it is here.
                        values.putAll(fields);
                        values.put("upd", upd);
                    } else {
                        // Otherwise only the category name can change, and only when the
                        // category index is the same and the name differs.
                        if (cat != existing.cat || name.isEmpty() || name.equals(existing.catName)) continue;
                        values.put("cat_name", name);
                    }
                    db.update("rec", values, "_id=?", new String[]{"" + id});
                    changed++;
                } else {
                    ContentValues values = new ContentValues();
                    // Server id becomes the local _id, so later merges and byId find this row
                    // again.
                    values.put("_id", id);
                    values.putAll(fields);
                    values.put("deleted", deleted);
                    // Server rows carry no uid for the personal book, so a new random one is made.
                    values.put("uid", newUid());
                    // A missing or zero upd is replaced with the current time, so the row does not
                    // look older than any later change.
                    if (upd <= 0L) upd = System.currentTimeMillis();
                    values.put("upd", upd);
                    values.put("book", BOOK_PERSONAL);
                    db.insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    changed++;
                }
            }
            // Committed only when the loop finishes, even if some objects were skipped.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    /**
     * Hard delete of every row in the book, deleted or not, so nothing is left for the sync code
     * to send.
     */
    public void clearBook(int book) {
        getWritableDatabase().delete("rec", "book=?", new String[]{"" + book});
    }

    /**
     * Sends every personal row, deleted ones included, ordered by _id, so the server receives
     * deletions as deleted=1.
     */
    public JSONArray personalToJson() {
        JSONArray array = new JSONArray();
        Cursor cursor = getReadableDatabase().query("rec", null, "book=?", new String[]{"0"}, null, null, "_id ASC");
        while (cursor.moveToNext()) {
            Rec rec = read(cursor);
            // A row whose JSON build throws is left out of the array and the others are still
            // sent.
            try {
                JSONObject object = new JSONObject();
                object.put("id", rec.id);
                object.put("type", rec.type);
                object.put("amount", rec.amount);
                // Categories go out as web ids, the inverse of fromWebCat in mergePersonal and
                // replacePersonal.
                object.put("cat", toWebCat(rec.type, rec.cat));
                object.put("cat_name",
                        rec.catName != null && !rec.catName.isEmpty() ? rec.catName : catName(rec.type, rec.cat));
                object.put("note", rec.note);
                object.put("time", rec.time);
                object.put("deleted", rec.deleted);
                object.put("upd", rec.upd);
                object.put("title", rec.title);
                object.put("cycle", rec.cycle);
                object.put("status", rec.status);
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        cursor.close();
        return array;
    }

    /** Replaces the whole personal book with the given server records. */
    public void replacePersonal(JSONArray array, Map<Integer, String> webNames) {
        // Delete and inserts run in one transaction, so a failure part-way leaves the previous
        // personal book in place.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Removes every personal row, deleted ones included, before rebuilding the book from
            // the array.
            db.delete("rec", "book=?", new String[]{"0"});
            // A null array commits the delete alone, which leaves the personal book empty.
            if (array == null) {
                db.setTransactionSuccessful();
                return;
            }
            // Each object is inserted with the same category-name fallback chain as mergePersonal,
            // a fresh uid and the server id as _id.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                int webCat = object.optInt("cat");
                int type = object.optInt("type");
                int cat = fromWebCat(type, webCat);
                String name = resolveName(type, cat, object.optString("cat_name", ""));
                if (name.isEmpty() && webNames != null && webNames.get(webCat) != null) {
                    name = webNames.get(webCat);
                }
                if (name.isEmpty()) name = catName(type, cat);
                ContentValues values = new ContentValues();
                values.put("_id", object.optLong("id"));
                values.put("type", type);
                values.put("amount", object.optLong("amount"));
                values.put("cat", cat);
                values.put("cat_name", name);
                values.put("note", object.optString("note", ""));
                values.put("time", object.optLong("time"));
                values.put("deleted", object.optInt("deleted"));
                values.put("uid", newUid());
                values.put("title", object.optString("title", ""));
                values.put("cycle", object.optString("cycle", ""));
                values.put("status", object.optInt("status", ST_DONE));
                long upd = object.optLong("upd", 0L);
                if (upd <= 0L) upd = System.currentTimeMillis();
                values.put("upd", upd);
                values.put("book", BOOK_PERSONAL);
                db.insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Web category id -> name, from the server's category list. */
    public static Map<Integer, String> catNameMap(JSONArray array) {
        // Returns an empty map for null input, so callers can pass the result to the merge methods
        // without a null check.
        Map<Integer, String> map = new HashMap<>();
        if (array == null) return map;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                // A missing id gives key 0, and a repeated id keeps the last name.
                map.put(object.optInt("id"), object.optString("name", ""));
            }
        }
        return map;
    }

    /** Family-book rows created by the given user (or without creator) for upload. */
    public JSONArray familyToJson(String creator, String creatorName) {
        // Rows with no creator are included and sent under the caller's creator, so older unowned
        // family rows are uploaded.
        JSONArray array = new JSONArray();
        Cursor cursor = getReadableDatabase()
                .query("rec", null, "book=? AND (creator=? OR creator='' OR creator IS NULL)",
                        new String[]{"1", creator == null ? "" : creator}, null, null, "_id ASC");
        while (cursor.moveToNext()) {
            Rec rec = read(cursor);
            // Legacy "p"+digits uids are never uploaded; purgeLegacyFamilyUids and
            // syncPersonalToFamily soft-delete them locally.
            if (isLegacyFamUid(rec.uid)) continue;
            try {
                JSONObject object = new JSONObject();
                object.put("uid", rec.uid);
                object.put("type", rec.type);
                object.put("amount", rec.amount);
                // The family book sends the category as a name, not a web id; mergeFamilyEx reads
                // it back by name.
                object.put("cat",
                        rec.catName != null && !rec.catName.isEmpty() ? rec.catName : catName(rec.type, rec.cat));
                object.put("note", rec.note);
                object.put("time", rec.time);
                object.put("deleted", rec.deleted);
                // Empty creator fields are filled from the caller, and the stored row itself is
                // not changed.
                object.put("creator", rec.creator.isEmpty() ? creator : rec.creator);
                object.put("creator_name", rec.creatorName.isEmpty() ? creatorName : rec.creatorName);
                object.put("upd", rec.upd);
                object.put("title", rec.title);
                object.put("cycle", rec.cycle);
                object.put("status", rec.status);
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        cursor.close();
        return array;
    }

    /** Old family uids of the form "p" followed by digits only. */
    public static boolean isLegacyFamUid(String uid) {
        // Example: "p12345" matches, while "pabc_12" and "p123_45" do not, because letters and "_"
        // fall outside the pattern; mirror uids always contain "_".
        return uid != null && !uid.isEmpty() && uid.matches("^p[0-9]+$");
    }

    /**
     * Ids are collected and the cursor closed before the updates, then all are soft-deleted in one
     * transaction; returns how many were marked.
     */
    public int purgeLegacyFamilyUids() {
        SQLiteDatabase db = getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("rec", new String[]{"_id", "uid"}, "book=? AND deleted=0",
                new String[]{"1"}, null, null, null);
        while (cursor.moveToNext()) {
            if (isLegacyFamUid(cursor.getString(1))) ids.add(cursor.getLong(0));
        }
        cursor.close();
        if (ids.isEmpty()) return 0;
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (Long id : ids) {
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("upd", now);
                db.update("rec", values, "_id=?", new String[]{"" + id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids.size();
    }

    /**
     * Removes family duplicates with the same creator, type, amount, minute and note.
     * Returns {kept groups, removed rows}.
     */
    public int[] dedupeFamilyStrict() {
        // Reads rows in time order, so the first row for a key is the earliest; a later duplicate
        // replaces it only when pickBetterFam prefers the later one.
        SQLiteDatabase db = getWritableDatabase();
        List<Rec> recs = new ArrayList<>();
        Cursor cursor = db.query("rec", null, "book=? AND deleted=0", new String[]{"1"}, null, null,
                "time ASC, _id ASC");
        while (cursor.moveToNext()) recs.add(read(cursor));
        cursor.close();
        Map<String, Rec> kept = new LinkedHashMap<>();
        List<Long> removed = new ArrayList<>();
        for (Rec rec : recs) {
            // time / 60000 puts rows in the same whole minute together: 120000 and 179999 both
            // give 2, while 180000 gives 3. Notes are trimmed, so "a" and "a " match.
            String key = rec.creator + "|" + rec.type + "|" + rec.amount + "|" + rec.time / 60000L + "|"
                    + (rec.note == null ? "" : rec.note.trim());
            Rec previous = kept.get(key);
            if (previous == null) {
                kept.put(key, rec);
                continue;
            }
            // The row that loses is queued for removal, and the winner stays under the key for
            // later comparisons.
            if (pickBetterFam(previous, rec) == previous) {
                removed.add(rec.id);
                continue;
            }
            removed.add(previous.id);
            kept.put(key, rec);
        }
        // Removal goes through killFamilyByIds, so it is a soft delete limited to the family book.
        if (!removed.isEmpty()) killFamilyByIds(removed);
        // kept.size() is the number of distinct keys, including keys that had only one row.
        return new int[]{kept.size(), removed.size()};
    }

    /** Prefers a row with a creator name, then one with "_" in its uid, then the lower id. */
    private static Rec pickBetterFam(Rec first, Rec second) {
        // Blank-only creator names count as missing, so a name of spaces does not win.
        boolean firstNamed = first.creatorName != null && !first.creatorName.trim().isEmpty();
        boolean secondNamed = second.creatorName != null && !second.creatorName.trim().isEmpty();
        if (firstNamed != secondNamed) return firstNamed ? first : second;
        // A uid containing "_" has the mirror shape made by syncPersonalToFamily, so mirrored rows
        // win over others.
        boolean firstMirror = first.uid != null && first.uid.contains("_");
        boolean secondMirror = second.uid != null && second.uid.contains("_");
        if (firstMirror != secondMirror) return firstMirror ? first : second;
        // Final tie-break keeps the smaller id.
        return first.id > second.id ? second : first;
    }

    /** Groups of family rows that share creator, type, amount and minute but differ in note. */
    public List<List<Rec>> findFamilySuspects() {
        // Read-only: it returns candidate groups and changes nothing.
        SQLiteDatabase db = getReadableDatabase();
        List<Rec> recs = new ArrayList<>();
        Cursor cursor = db.query("rec", null, "book=? AND deleted=0", new String[]{"1"}, null, null,
                "time ASC, _id ASC");
        while (cursor.moveToNext()) recs.add(read(cursor));
        cursor.close();
        Map<String, List<Rec>> groups = new LinkedHashMap<>();
        for (Rec rec : recs) {
            // Same key as dedupeFamilyStrict without the note, so rows that differ only in note
            // fall into one group.
            String key = rec.creator + "|" + rec.type + "|" + rec.amount + "|" + rec.time / 60000L;
            List<Rec> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(rec);
        }
        List<List<Rec>> suspects = new ArrayList<>();
        for (List<Rec> group : groups.values()) {
            if (group.size() < 2) continue;
            Set<String> notes = new HashSet<>();
            for (Rec rec : group) notes.add(rec.note == null ? "" : rec.note.trim());
            // Only groups with two or more rows and at least two distinct trimmed notes are
            // returned; groups whose notes are all equal are exact duplicates and are left to
            // dedupeFamilyStrict.
            if (notes.size() > 1) suspects.add(group);
        }
        return suspects;
    }

    /**
     * Null or empty input returns 0 with no transaction.
     */
    public int killFamilyByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (Long id : ids) {
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("upd", now);
                // The book=1 condition keeps personal rows unchanged even if their id is passed.
                db.update("rec", values, "_id=? AND book=?", new String[]{"" + id, "1"});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Returns the number of ids given, not the number of rows the updates matched.
        return ids.size();
    }

    /**
     * Shortcut that returns only the applied count.
     */
    public int mergeFamily(JSONArray array) {
        return mergeFamilyEx(array)[0];
    }

    /**
     * Merges server family records by uid, newer upd wins.
     * Returns {applied, uids synthesized for empty uid, legacy uids replaced, skipped as not newer, failed}.
     */
    public int[] mergeFamilyEx(JSONArray array) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int skipped = 0;
        int legacyReplaced = 0;
        int synthesized = 0;
        int applied = 0;
        int failed = 0;
        try {
            // The array must be non-null, since its length is read directly.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                String uid = object.optString("uid", "");
                // An empty uid is replaced by synthFamUid's content hash, so the same server row
                // gets the same uid on every merge; if hashing fails the object is skipped.
                if (uid.isEmpty()) {
                    uid = synthFamUid(object);
                    if (uid.isEmpty()) continue;
                    synthesized++;
                } else if (isLegacyFamUid(uid)) {
                    // Legacy uids are replaced in the same way, so they never reach the table
                    // through a merge.
                    uid = synthFamUid(object);
                    if (uid.isEmpty()) continue;
                    legacyReplaced++;
                }
                long upd = object.optLong("upd", 0L);
                Rec existing = byUid(uid);
                // Local wins on equal upd; a server object with no upd reads as 0 and never
                // overwrites a row that already exists.
                if (existing != null && existing.upd >= upd) {
                    skipped++;
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("type", object.optInt("type"));
                values.put("amount", object.optLong("amount"));
                // The server sends a name; the index comes from an exact match in the current
                // list, falling back to the "other" index, while cat_name keeps the server's name
                // as sent.
                String name = object.optString("cat", "");
                values.put("cat", catIndexByName(object.optInt("type"), name));
                values.put("cat_name", name);
                values.put("note", object.optString("note", ""));
                values.put("time", object.optLong("time"));
                values.put("deleted", object.optInt("deleted"));
                values.put("book", BOOK_FAMILY);
                values.put("creator", object.optString("creator", ""));
                values.put("creator_name", object.optString("creator_name", ""));
                values.put("upd", upd);
                values.put("title", object.optString("title", ""));
                values.put("cycle", object.optString("cycle", ""));
                values.put("status", object.optInt("status", ST_DONE));
                // Each write has its own try, so a failing row is counted and the loop goes on;
                // the transaction is still committed.
                try {
                    if (existing == null) {
                        // uid is set only when inserting; an update matches by _id and keeps the
                        // row's uid.
                        values.put("uid", uid);
                        db.insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } else {
                        db.update("rec", values, "_id=?", new String[]{"" + existing.id});
                    }
                    applied++;
                } catch (Throwable e) {
                    failed++;
                }
            }
            // Committed once after the loop, including rows that failed.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new int[]{applied, synthesized, legacyReplaced, skipped, failed};
    }

    /** Stable uid "f" + first 8 MD5 bytes (hex) of the record's content; "" on failure. */
    private static String synthFamUid(JSONObject object) {
        // Hash input, for example type 0, amount 1250, time 5000, empty note and creator, is
        // "0|1250|5000||"; category and upd are left out, so editing either keeps the same uid.
        try {
            String content = object.optInt("type") + "|" + object.optLong("amount") + "|" + object.optLong("time") + "|"
                    + object.optString("note", "") + "|" + object.optString("creator", "");
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder("f");
            // Eight digest bytes as two hex digits each give 16 characters after "f", 17 in total.
            for (int i = 0; i < 8; i++) {
                builder.append(String.format("%02x", digest[i]));
            }
            return builder.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** Copies personal records into the family book, skipping ones already there; returns the count copied. */
    public int importPersonalToFamily(String creator, String creatorName) {
        // list() leaves out deleted and pending rows, so only live recorded entries are copied.
        List<Rec> personal = list(BOOK_PERSONAL, 0L, Long.MAX_VALUE);
        if (personal.isEmpty()) return 0;
        // Signatures of the live family rows, any creator; a personal row with the same type,
        // amount, exact time and trimmed note is not copied.
        Set<String> existing = new HashSet<>();
        Cursor cursor = getReadableDatabase()
                .query("rec", null, "book=? AND deleted=0", new String[]{"1"}, null, null, null);
        while (cursor.moveToNext()) existing.add(familySig(read(cursor)));
        cursor.close();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int copied = 0;
        try {
            for (Rec rec : personal) {
                if (rec.deleted == 1) continue;
                String sig = familySig(rec);
                // The signature is added after each insert, so personal rows that match each other
                // are copied only once.
                if (existing.contains(sig)) continue;
                ContentValues values = new ContentValues();
                values.put("type", rec.type);
                values.put("amount", rec.amount);
                values.put("cat", rec.cat);
                values.put("cat_name", rec.catName);
                values.put("note", rec.note);
                values.put("time", rec.time);
                values.put("deleted", 0);
                // Copies get a new uid, an AUTOINCREMENT _id and the caller as creator; the
                // personal row is left as it is.
                values.put("uid", newUid());
                values.put("upd", System.currentTimeMillis());
                values.put("book", BOOK_FAMILY);
                values.put("creator", creator == null ? "" : creator);
                values.put("creator_name", creatorName == null ? "" : creatorName);
                values.put("title", rec.title == null ? "" : rec.title);
                values.put("cycle", rec.cycle == null ? "" : rec.cycle);
                values.put("status", rec.status);
                // Plain insert without conflict handling, since the new uid cannot collide.
                db.insert("rec", null, values);
                existing.add(sig);
                copied++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return copied;
    }

    /**
     * Mirrors the personal book into the family book under uids "p" + creator prefix + "_" + id.
     * Returns {inserted, updated, deleted}.
     */
    public int[] syncPersonalToFamily(String creator, String creatorName) {
        // Any null creator would reach the query as a selection argument, so callers pass a
        // non-null creator.
        SQLiteDatabase db = getWritableDatabase();
        Map<String, Rec> mirrors = new HashMap<>();
        // Loads every live family row of this creator keyed by uid, not only mirror rows; all of
        // them take part in the final sweep below.
        Cursor cursor = db.query("rec", null, "book=? AND creator=? AND deleted=0", new String[]{"1", creator},
                null, null, null);
        while (cursor.moveToNext()) {
            Rec rec = read(cursor);
            mirrors.put(rec.uid, rec);
        }
        cursor.close();
        int legacyRemoved = 0;
        for (Rec rec : mirrors.values()) {
            // Legacy "p"+digits rows are soft-deleted first, outside the transaction, then the map
            // is reloaded so they are not reused as mirrors.
            if (!rec.uid.matches("^p\\d+$")) continue;
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            values.put("upd", System.currentTimeMillis());
            db.update("rec", values, "_id=?", new String[]{"" + rec.id});
            legacyRemoved++;
        }
        if (legacyRemoved > 0) {
            mirrors.clear();
            Cursor again = db.query("rec", null, "book=? AND creator=? AND deleted=0",
                    new String[]{"1", creator}, null, null, null);
            while (again.moveToNext()) {
                Rec rec = read(again);
                mirrors.put(rec.uid, rec);
            }
            again.close();
        }
        // Source rows are the live, non-pending personal entries.
        List<Rec> personal = list(BOOK_PERSONAL, 0L, Long.MAX_VALUE);
        long now = System.currentTimeMillis();
        Set<String> seen = new HashSet<>();
        db.beginTransaction();
        int inserted = 0;
        int updated = 0;
        int deleted = 0;
        try {
            // Example: creator "abcdefghijklm" and personal id 42 give uid "pabcdefghij_42"; an
            // empty creator uses "u".
            String prefix = creator != null && !creator.isEmpty()
                    ? creator.substring(0, Math.min(10, creator.length())) : "u";
            for (Rec rec : personal) {
                String uid = "p" + prefix + "_" + rec.id;
                seen.add(uid);
                // The same fallback name is used for the stored value and for the comparison in
                // differs, so an unchanged row is not rewritten.
                String name = rec.catName != null && !rec.catName.isEmpty() ? rec.catName : catName(rec.type, rec.cat);
                ContentValues values = new ContentValues();
                values.put("type", rec.type);
                values.put("amount", rec.amount);
                values.put("cat", rec.cat);
                values.put("cat_name", name);
                values.put("note", rec.note == null ? "" : rec.note);
                values.put("time", rec.time);
                values.put("deleted", 0);
                values.put("book", BOOK_FAMILY);
                values.put("creator", creator);
                values.put("creator_name", creatorName == null ? "" : creatorName);
                values.put("upd", now);
                values.put("title", rec.title == null ? "" : rec.title);
                values.put("cycle", rec.cycle == null ? "" : rec.cycle);
                values.put("status", rec.status);
                // No mirror means insert with the mirror uid; an existing mirror is rewritten only
                // when differs reports a change, which keeps its upd stable.
                Rec mirror = mirrors.get(uid);
                if (mirror == null) {
                    values.put("uid", uid);
                    db.insertWithOnConflict("rec", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    inserted++;
                } else if (differs(mirror, rec, name)) {
                    db.update("rec", values, "_id=?", new String[]{"" + mirror.id});
                    updated++;
                }
            }
            // Every live row of this creator whose uid was not produced in this run is
            // soft-deleted, including family rows that were not created by mirroring.
            for (Rec mirror : mirrors.values()) {
                if (!seen.contains(mirror.uid)) {
                    ContentValues values = new ContentValues();
                    values.put("deleted", 1);
                    values.put("upd", now);
                    db.update("rec", values, "_id=?", new String[]{"" + mirror.id});
                    deleted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new int[]{inserted, updated, deleted};
    }

    /** Deletes this user's family mirrors whose personal source is gone or deleted; returns the count. */
    public int cleanMyDeletedMirrors(String creator) {
        // Without a creator there is no mirror prefix to match, so nothing is done.
        if (creator == null || creator.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        // Maps each personal id to whether it is still live; a hard-deleted source is absent from
        // the map and counts as gone.
        Map<Long, Boolean> alive = new HashMap<>();
        Cursor cursor = db.query("rec", new String[]{"_id", "deleted"}, "book=?", new String[]{"0"},
                null, null, null);
        while (cursor.moveToNext()) {
            alive.put(cursor.getLong(0), cursor.getInt(1) == 0);
        }
        cursor.close();
        // Must build the prefix the same way as syncPersonalToFamily: "p", the first ten
        // characters of creator, then "_".
        String prefix = "p" + creator.substring(0, Math.min(10, creator.length())) + "_";
        List<Long> stale = new ArrayList<>();
        Cursor mirrors = db.query("rec", new String[]{"_id", "uid"},
                "book=? AND creator=? AND deleted=0", new String[]{"1", creator}, null, null, null);
        while (mirrors.moveToNext()) {
            long id = mirrors.getLong(0);
            String uid = mirrors.getString(1) != null ? mirrors.getString(1) : "";
            // Legacy "p"+digits rows are always stale.
            if (uid.matches("^p\\d+$")) {
                stale.add(id);
                continue;
            }
            // Rows without this user's mirror prefix, such as rows entered directly in the family
            // book, are left alone.
            if (!uid.startsWith(prefix)) continue;
            long sourceId;
            try {
                // Example: "pabc_42" with prefix "pabc_" gives source id 42; a tail that does not
                // parse skips the row.
                sourceId = Long.parseLong(uid.substring(prefix.length()));
            } catch (Throwable e) {
                continue;
            }
            Boolean sourceAlive = alive.get(sourceId);
            // Kept only when the source exists and is not deleted; a missing or deleted source
            // marks the mirror stale.
            if (sourceAlive != null && sourceAlive) continue;
            stale.add(id);
        }
        mirrors.close();
        if (stale.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            for (Long id : stale) {
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("upd", now);
                db.update("rec", values, "_id=?", new String[]{"" + id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return stale.size();
    }

    /**
     * Renames this creator's family rows without touching upd, so the change is not sent as a
     * newer edit.
     */
    public int refreshMyFamilyName(String creator, String creatorName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("creator_name", creatorName == null ? "" : creatorName);
        // IS NOT also matches rows whose creator_name is NULL, which a plain <> would skip;
        // returns the number of rows changed.
        return db.update("rec", values, "book=? AND creator=? AND creator_name IS NOT ?",
                new String[]{"1", creator, creatorName == null ? "" : creatorName});
    }

    /**
     * Compares only type, amount, time, name and trimmed note; a change limited to cat index,
     * title, cycle or status does not count as a difference.
     */
    private static boolean differs(Rec mirror, Rec source, String name) {
        if (mirror.type != source.type) return true;
        if (mirror.amount != source.amount) return true;
        if (mirror.time != source.time) return true;
        if (!(mirror.catName == null ? "" : mirror.catName).equals(name == null ? "" : name)) return true;
        return !(mirror.note == null ? "" : mirror.note.trim()).equals(source.note != null ? source.note.trim() : "");
    }

    /**
     * Uses the exact millisecond time, unlike the minute buckets in dedupeFamilyStrict.
     */
    private static String familySig(Rec rec) {
        return rec.type + "|" + rec.amount + "|" + rec.time + "|" + (rec.note == null ? "" : rec.note.trim());
    }

    /**
     * Dedupes the family book with the signature rule of dedupeBook.
     */
    public int dedupeFamily() {
        return dedupeBook(BOOK_FAMILY);
    }

    /** Soft-deletes rows whose signature repeats an earlier row within 3 minutes; returns the count. */
    public int dedupeBook(int book) {
        // Rows are scanned in time order, so the earliest row with a signature is kept and later
        // matches are marked.
        SQLiteDatabase db = getWritableDatabase();
        List<Rec> recs = new ArrayList<>();
        Cursor cursor = db.query("rec", null, "book=? AND deleted=0", new String[]{"" + book}, null, null,
                "time ASC, _id ASC");
        while (cursor.moveToNext()) recs.add(read(cursor));
        cursor.close();
        // Holds the first kept row for each signature; marked rows are not stored here.
        Map<String, Rec> seen = new HashMap<>();
        List<Long> dups = new ArrayList<>();
        for (Rec rec : recs) {
            // Personal rows: type, amount and trimmed note, the time judged by the 3-minute window
            // below. The family book keeps the exact-time signature, so records of different people
            // are never merged.
            String sig = book == BOOK_FAMILY ? familySig(rec)
                    : rec.type + "|" + rec.amount + "|" + (rec.note == null ? "" : rec.note.trim());
            Rec previous = seen.get(sig);
            if (previous != null && rec.time - previous.time <= 180000L) {
                dups.add(rec.id);
                continue;
            }
            seen.put(sig, rec);
        }
        if (dups.isEmpty()) return 0;
        db.beginTransaction();
        try {
            for (Long id : dups) {
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("upd", System.currentTimeMillis());
                // The book condition keeps the soft delete inside the book that was scanned.
                db.update("rec", values, "_id=? AND book=?", new String[]{"" + id, "" + book});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return dups.size();
    }

    /**
     * Indexes outside the list, including custom ids of 900 or more and negative values, give the
     * fixed fallback name.
     */
    public static String catName(int type, int cat) {
        String[] cats = type == EXP ? EXP_CATS : INC_CATS;
        return cat >= 0 && cat < cats.length ? cats[cat] : "\u5176\u4ed6";
    }

    /**
     * Out-of-range indexes get the shared default icon that iconOf also uses.
     */
    public static String catIcon(int type, int cat) {
        String[] icons = type == EXP ? EXP_ICONS : INC_ICONS;
        return cat >= 0 && cat < icons.length ? icons[cat] : "\uD83D\uDCE6";
    }

    /** Icon by category name (current, then old names); by index when no name is given. */
    public static String iconOf(int type, int cat, String catName) {
        // Names are tried before the index, so a row keeping a pre-v4 name still shows its old
        // icon; an unknown name gets the default icon.
        if (catName == null || catName.isEmpty()) return catIcon(type, cat);
        String[] names = type == EXP ? EXP_CATS : INC_CATS;
        String[] icons = type == EXP ? EXP_ICONS : INC_ICONS;
        for (int i = 0; i < names.length; i++) if (names[i].equals(catName)) return icons[i];
        String[] oldN = type == EXP ? OLD_EXP : OLD_INC;
        String[] oldI = type == EXP ? OLD_EXP_ICONS : OLD_INC_ICONS;
        for (int i = 0; i < oldN.length; i++) if (oldN[i].equals(catName)) return oldI[i];
        return "\uD83D\uDCE6";
    }

    /**
     * Same rule as indexOfCatName: exact match, else the type's "other" index.
     */
    private static int catIndexByName(int type, String name) {
        String[] src = type == EXP ? EXP_CATS : INC_CATS;
        for (int i = 0; i < src.length; i++) {
            if (src[i].equals(name)) return i;
        }
        return otherIndex(type);
    }

    /** Local index -> web category id; custom ids (>= 900) pass through. */
    public static int toWebCat(int type, int cat) {
        // Example: expense 3 gives 4 and income 2 gives 103; indexes of 900 or more pass through
        // for custom categories.
        if (cat >= 900) return cat;
        return type == EXP ? cat + 1 : cat + 101;
    }

    /**
     * One row of rec as filled by read; string fields start empty, but note can become null when
     * the column holds NULL.
     */
    public static class Rec {
        public long amount;
        public int book;
        public int cat;
        public int deleted;
        /**
         * Local _id: time-based for local inserts, the server id for personal merges,
         * AUTOINCREMENT for importPersonalToFamily copies.
         */
        public long id;
        public long time;
        public int type;
        /**
         * Last-change time in milliseconds; mergeFamilyEx compares it to decide whether a server
         * row is newer.
         */
        public long upd;
        public String catName = "";
        public String note = "";
        public String uid = "";
        public String creator = "";
        public String creatorName = "";
        public String title = "";
        public String cycle = "";
        /**
         * Defaults to ST_DONE, matching the column default and read's fallback.
         */
        public int status = ST_DONE;
    }
}
