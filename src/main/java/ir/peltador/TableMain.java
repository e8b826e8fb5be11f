/*
 * Stores a local copy of the app's data in an SQLite database of eleven tables. Most tables have
 * an add method, which copies an object's fields into ContentValues and inserts them, and a search
 * method, which appends a caller-supplied clause to a fixed select and maps each row back into a
 * new object by column position. open() must run before any query or insert, because both database
 * handles stay null until then. Any version change drops every table, clears the saved user
 * settings in memory and in SharedPreferences, and empties the cached media folders. Some search
 * methods also decode images stored under Main.MEDIA_PATH to fill each object's bitmap.
 */
package ir.peltador;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Opened by name and version through SQLiteOpenHelper, which calls onCreate for a new file and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
class TableMain extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "main_database";
    /**
     * Raising this number does not migrate data: onUpgrade rebuilds the whole schema and wipes the
     * stored user settings and media files.
     */
    private final static int DATABASE_VERSION = 63;

    /**
     * Used to load drawable fallbacks for icons and to reach the "settings" SharedPreferences
     * during a reset.
     */
    private final Context context;

    /**
     * Both handles are null until open() and are closed together by close().
     */
    private SQLiteDatabase db_write;
    private SQLiteDatabase db_read;

    public TableMain(Context _context) {
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);

        context = _context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each "kindex integer primary key" column aliases SQLite's rowid, so a row inserted
        // without kindex gets the next free id, while an explicit kindex keeps the id given by the
        // caller.
        db.execSQL("create table message (" +
                "kindex integer primary key, " +
                "status integer, " +
                "description text not null, " +
                "image text not null, " +
                "cdate text not null" +
                ")");

        db.execSQL("create table news (" +
                "kindex integer primary key, " +
                "note text not null, " +
                "des text not null, " +
                "d1 text not null, " +
                "smalldes text not null, " +
                "sort_index integer, " +
                "kind integer" +
                ")");

        // The data1 to data30 columns map one to one onto Adver.data[0] to data[29] in addAdver
        // and searchAdver. Renaming or adding a column here needs the same change in both methods.
        db.execSQL("create table adver (" +
                "kindex integer primary key, " +
                "code text not null, " +
                "comment text not null, " +
                "title text not null, " +
                "price integer, " +
                "price_history text not null, " +
                "sell_count integer, " +
                "visit integer, " +
                "like_count integer, " +
                "description text not null, " +
                "brand integer, " +
                "exists_count integer, " +
                "cdate text not null, " +
                "sell_kind integer, " +
                "status integer, " +
                "sublist integer, " +
                "image integer, " +
                "price_second integer, " +
                "discount integer," +
                "discount_second integer," +
                "dcount_from integer," +
                "dcount_to integer," +
                "dcount_from_second integer," +
                "dcount_to_second integer," +
                "shipment integer," +
                "shipment_second integer, " +
                "unit text not null, " +
                "dcount integer, " +
                "data1 text not null, " +
                "data2 text not null, " +
                "data3 text not null, " +
                "data4 text not null, " +
                "data5 text not null, " +
                "data6 text not null, " +
                "data7 text not null, " +
                "data8 text not null, " +
                "data9 text not null, " +
                "data10 text not null, " +
                "data11 text not null, " +
                "data12 text not null, " +
                "data13 text not null, " +
                "data14 text not null, " +
                "data15 text not null, " +
                "data16 text not null, " +
                "data17 text not null, " +
                "data18 text not null, " +
                "data19 text not null, " +
                "data20 text not null, " +
                "data21 text not null, " +
                "data22 text not null, " +
                "data23 text not null, " +
                "data24 text not null, " +
                "data25 text not null, " +
                "data26 text not null, " +
                "data27 text not null, " +
                "data28 text not null, " +
                "data29 text not null, " +
                "data30 text not null" +
                ")");

        // Links an image id to the adver row it belongs to through adver_index.
        db.execSQL("create table image (" +
                "kindex integer primary key, " +
                "adver_index integer" +
                ")");

        db.execSQL("create table basket (" +
                "kindex integer primary key, " +
                "discount integer, " +
                "adver_index integer, " +
                "cdate text not null, " +
                "user_index integer, " +
                "dcount integer, " +
                "status integer, " +
                "price integer, " +
                "shipment integer, " +
                "code integer" +
                ")");

        // parent_sublist refers to another sublist row's kindex, which lets sublists form a tree.
        db.execSQL("create table sublist (" +
                "kindex integer primary key, " +
                "title text not null, " +
                "image text not null, " +
                "parent_sublist integer, " +
                "sort_index integer" +
                ")");

        db.execSQL("create table brand (" +
                "kindex integer primary key, " +
                "title text not null, " +
                "image text not null, " +
                "sort_index integer" +
                ")");

        db.execSQL("create table branch (" +
                "kindex integer primary key, " +
                "title text not null, " +
                "sort_index integer" +
                ")");

        db.execSQL("create table sublist_data (" +
                "kindex integer primary key, " +
                "title text not null, " +
                "kind integer, " +
                "value text not null, " +
                "important integer, " +
                "sort_index integer, " +
                "sublist_index integer, " +
                "prefix text not null, " +
                "hint text not null" +
                ")");

        // Unlike the other tables, bookmark and recent_visit use autoincrement, so SQLite never
        // reuses the id of a deleted row.
        db.execSQL("create table bookmark (" +
                "kindex integer primary key autoincrement, " +
                "adver_index integer" +
                ")");

        db.execSQL("create table recent_visit (" +
                "kindex integer primary key autoincrement, " +
                "adver_index integer" +
                ")");
    }

    /**
     * Ignores both version numbers: every upgrade, whatever the gap, runs the same full reset.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reCreate(db);
    }

    // Drops all tables, resets the stored user settings and deletes cached media files
    private void reCreate(SQLiteDatabase db) {
        // The tables must be dropped before onCreate runs, since its plain "create table"
        // statements fail if a table already exists.
        db.execSQL("drop table if exists message");
        db.execSQL("drop table if exists news");
        db.execSQL("drop table if exists adver");
        db.execSQL("drop table if exists image");
        db.execSQL("drop table if exists basket");
        db.execSQL("drop table if exists sublist");
        db.execSQL("drop table if exists branch");
        db.execSQL("drop table if exists brand");
        db.execSQL("drop table if exists sublist_data");
        db.execSQL("drop table if exists bookmark");
        db.execSQL("drop table if exists recent_visit");

        onCreate(db);

        // Clears the in-memory session fields in Main so they match the preferences reset below
        // without waiting for a reload.
        Main.user_index = 0;
        Main.password_code = "";
        Main.mobile = "";
        Main.name = "";
        Main.address = "";

        // Some keys reset here, such as phone, transport, branch_index and location_index, have no
        // Main field cleared above. apply() writes to disk in the background, while the in-memory
        // editor state updates right away.
        SharedPreferences.Editor pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        pref.putInt("user_index", 0);
        pref.putString("password_code", "");
        pref.putString("mobile", "");
        pref.putString("name", "");
        pref.putString("phone", "");
        pref.putString("address", "");
        pref.putString("transport", "");
        pref.putInt("branch_index", 0);
        pref.putInt("location_index", 0);
        pref.apply();

        // Deletes only the direct entries of each media folder; the folders themselves stay.
        File[] files = (new File(Main.MEDIA_PATH + "/adver")).listFiles();
        for (File file : files)
            file.delete();

        files = (new File(Main.MEDIA_PATH + "/news")).listFiles();
        for (File file : files)
            file.delete();

        files = (new File(Main.MEDIA_PATH + "/sublist")).listFiles();
        for (File file : files)
            file.delete();

        files = (new File(Main.MEDIA_PATH + "/brand")).listFiles();
        for (File file : files)
            file.delete();

        files = (new File(Main.MEDIA_PATH + "/message")).listFiles();
        for (File file : files)
            file.delete();
    }

    /**
     * Must be called before runSql, takeCount or any add or search method, since each of those
     * uses db_write or db_read directly.
     */
    public void open() {
        db_write = getWritableDatabase();
        db_read = getReadableDatabase();
    }

    /**
     * Closes both handles, so it is valid only after open().
     */
    @Override
    public void close() {
        db_write.close();
        db_read.close();
    }

    /**
     * Runs the statement exactly as given on the write handle. execSQL suits statements that
     * return no rows, such as update or delete.
     */
    public void runSql(String sql) {
        db_write.execSQL(sql);
    }

    /**
     * Counts matching rows by selecting kindex for each one and reading the cursor size. The where
     * argument is appended verbatim, so it must be empty or a complete clause, for example
     * takeCount("basket", "where status = 1").
     */
    public int takeCount(String table_name, String where) {
        Cursor cur = db_read.rawQuery("select kindex from " + table_name + " " + where, null);
        int result = cur.getCount();
        cur.close();
        return result;
    }

    /**
     * A kindex of 0 is left out so SQLite assigns a new id. A nonzero kindex that already exists
     * makes insert() return -1 without throwing, so no row is added. Strings bound to "not null"
     * columns must be non-null, or the insert fails in the same way.
     */
    public void addAdver(Adver item) {
        ContentValues val = new ContentValues();
        val.put("title", item.title);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("like_count", item.like_count);
        val.put("description", item.description);
        val.put("exists_count", item.exists_count);
        val.put("cdate", item.cdate);
        val.put("sell_kind", item.sell_kind);
        val.put("status", item.status);
        val.put("sublist", item.sublist);
        val.put("image", item.image);
        val.put("price", item.price);
        val.put("brand", item.brand);
        val.put("visit", item.visit);
        val.put("price_second", item.price_second);
        val.put("discount", item.discount);
        val.put("discount_second", item.discount_second);
        val.put("dcount_from", item.dcount_from);
        val.put("dcount_to", item.dcount_to);
        val.put("dcount_from_second", item.dcount_from_second);
        val.put("dcount_to_second", item.dcount_to_second);
        val.put("shipment", item.shipment);
        val.put("shipment_second", item.shipment_second);
        val.put("unit", item.unit);
        val.put("dcount", item.dcount);
        val.put("price_history", item.price_history);
        val.put("sell_count", item.sell_count);
        val.put("comment", item.comment);
        val.put("code", item.code);

        // Copies item.data[0..29] into data1..data30, so item.data must hold at least 30 entries,
        // or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 1; i <= 30; i++) {
            val.put("data" + i, item.data[i - 1]);
        }

        db_write.insert("adver", null, val);
    }

    /**
     * where is appended after "from adver" and may carry a where, order by or limit clause. With
     * need_icon set, each result gets a bitmap, and the pic_large fallback is decoded once up
     * front for rows with no image id.
     */
    public List<Adver> searchAdver(String where, boolean need_icon) {
        Bitmap default_icon = null;
        if (need_icon)
            default_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_large);

        // The order of this column list fixes the cursor indexes read below: kindex is 0, code is
        // 27, and data1 starts at 28. Inserting a column anywhere shifts every index after it.
        Cursor cur = db_read.rawQuery("select " +
                "kindex, " +
                "title, " +
                "exists_count, " +
                "description, " +
                "like_count, " +
                "cdate, " +
                "sell_kind, " +
                "brand, " +
                "status, " +
                "sublist, " +
                "image, " +
                "price, " +
                "visit, " +
                "price_second, " +
                "discount, " +
                "discount_second, " +
                "dcount_from, " +
                "dcount_to, " +
                "dcount_from_second, " +
                "dcount_to_second, " +
                "shipment, " +
                "shipment_second, " +
                "unit, " +
                "dcount, " +
                "price_history, " +
                "sell_count, " +
                "comment, " +
                "code, " +
                "data1, " +
                "data2, " +
                "data3, " +
                "data4, " +
                "data5, " +
                "data6, " +
                "data7, " +
                "data8, " +
                "data9, " +
                "data10, " +
                "data11, " +
                "data12, " +
                "data13, " +
                "data14, " +
                "data15, " +
                "data16, " +
                "data17, " +
                "data18, " +
                "data19, " +
                "data20, " +
                "data21, " +
                "data22, " +
                "data23, " +
                "data24, " +
                "data25, " +
                "data26, " +
                "data27, " +
                "data28, " +
                "data29, " +
                "data30 " +
                "from adver " + where, null);

        List<Adver> result = new ArrayList<>();
        try {
            // An empty result makes moveToFirst() return false, so the method returns an empty
            // list.
            if (cur.moveToFirst()) {
                do {
                    Adver item = new Adver();
                    item.kindex = cur.getInt(0);
                    item.title = cur.getString(1);
                    item.exists_count = cur.getInt(2);
                    item.description = cur.getString(3);
                    item.like_count = cur.getInt(4);
                    item.cdate = cur.getString(5);
                    item.sell_kind = cur.getInt(6);
                    item.brand = cur.getInt(7);
                    item.status = cur.getInt(8);
                    item.sublist = cur.getInt(9);
                    item.image = cur.getInt(10);
                    item.price = cur.getInt(11);
                    item.visit = cur.getInt(12);
                    item.price_second = cur.getInt(13);
                    item.discount = cur.getInt(14);
                    item.discount_second = cur.getInt(15);
                    item.dcount_from = cur.getInt(16);
                    item.dcount_to = cur.getInt(17);
                    item.dcount_from_second = cur.getInt(18);
                    item.dcount_to_second = cur.getInt(19);
                    item.shipment = cur.getInt(20);
                    item.shipment_second = cur.getInt(21);
                    item.unit = cur.getString(22);
                    item.dcount = cur.getInt(23);
                    item.price_history = cur.getString(24);
                    item.sell_count = cur.getInt(25);
                    item.comment = cur.getString(26);
                    item.code = cur.getString(27);

                    // Reads column i + 28 into data[i], so data1 is at index 28 and data30 at
                    // index 57, the last column selected.
                    for (int i = 0; i < 30; i++) {
                        item.data[i] = cur.getString(i + 28);
                    }

                    if (need_icon) {
                        // A positive image id names a resized file; for example, image 12 resolves
                        // to MEDIA_PATH/adver/12_resize.jpg. If that file is missing, pic_large is
                        // decoded again for this item instead of reusing default_icon. An id of 0
                        // or less takes the shared default_icon.
                        if (item.image > 0) {
                            File pic_path = new File(Main.MEDIA_PATH + "/adver/" + item.image + "_resize.jpg");
                            if (pic_path.exists())
                                item.icon = BitmapFactory.decodeFile(pic_path.getAbsolutePath());
                            else
                                item.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_large);
                        } else
                            item.icon = default_icon;
                    }
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            // An exception in the middle of the loop is logged and ends the scan, so the caller
            // receives the rows read up to that point.
            Log.e("message", "error", e);
        }

        // The cursor is closed after the try block, so it is released whether or not the loop
        // threw.
        cur.close();
        return result;
    }

    /**
     * Same id rule as addAdver: a kindex of 0 lets SQLite choose the id.
     */
    public void addImage(Image item) {
        ContentValues val = new ContentValues();
        val.put("adver_index", item.adver_index);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);

        db_write.insert("image", null, val);
    }

    /**
     * The where clause is appended after "from image"; for example, "where adver_index = 5" lists
     * the images of one adver.
     */
    public List<Image> searchImage(String where) {
        Cursor cur = db_read.rawQuery("select kindex, adver_index from image " + where, null);
        List<Image> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Image item = new Image();
                    item.kindex = cur.getInt(0);
                    item.adver_index = cur.getInt(1);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * The image column is "not null", so item.image must be a non-null string, even if empty, for
     * the insert to succeed.
     */
    public void addSublist(Sublist item) {
        ContentValues val = new ContentValues();
        val.put("title", item.title);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("parent_sublist", item.parent_sublist);
        val.put("sort_index", item.sort_index);
        val.put("image", item.image);
        db_write.insert("sublist", null, val);
    }

    /**
     * image holds a file name under MEDIA_PATH/sublist. An icon is decoded only when need_icon is
     * set, the name is non-empty and the file exists; otherwise icon keeps the value Sublist's
     * constructor gave it.
     */
    public List<Sublist> searchSublist(String where, boolean need_icon) {
        Cursor cur = db_read.rawQuery("select kindex, title, parent_sublist, sort_index, image from sublist " + where, null);
        List<Sublist> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Sublist item = new Sublist();
                    item.kindex = cur.getInt(0);
                    item.title = cur.getString(1);
                    item.parent_sublist = cur.getInt(2);
                    item.sort_index = cur.getInt(3);
                    item.image = cur.getString(4);

                    // image can be read safely here because the column is declared "not null", so
                    // getString returns a string rather than null.
                    if (need_icon && item.image.length() > 0) {
                        File pic_path = new File(Main.MEDIA_PATH + "/sublist/" + item.image);
                        if (pic_path.exists())
                            item.icon = BitmapFactory.decodeFile(pic_path.getAbsolutePath());
                    }
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * A kindex of 0 leaves the id to SQLite; all other fields are copied as they are.
     */
    public void addBasket(Basket item) {
        ContentValues val = new ContentValues();
        val.put("cdate", item.cdate);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("adver_index", item.adver_index);
        val.put("user_index", item.user_index);
        val.put("dcount", item.dcount);
        val.put("status", item.status);
        val.put("price", item.price);
        val.put("shipment", item.shipment);
        val.put("code", item.code);
        val.put("discount", item.discount);
        db_write.insert("basket", null, val);
    }

    /**
     * code is read back as an int, matching the "code integer" column in the basket table.
     */
    public List<Basket> searchBasket(String where) {
        Cursor cur = db_read.rawQuery("select kindex, adver_index, cdate, user_index, dcount, status, price, shipment, code, discount from basket " + where, null);
        List<Basket> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Basket item = new Basket();
                    item.kindex = cur.getInt(0);
                    item.adver_index = cur.getInt(1);
                    item.cdate = cur.getString(2);
                    item.user_index = cur.getInt(3);
                    item.dcount = cur.getInt(4);
                    item.status = cur.getInt(5);
                    item.price = cur.getInt(6);
                    item.shipment = cur.getInt(7);
                    item.code = cur.getInt(8);
                    item.discount = cur.getInt(9);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * Same id rule as the other add methods; every text column must receive a non-null string.
     */
    public void addNews(News item) {
        ContentValues val = new ContentValues();
        val.put("note", item.note);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("des", item.des);
        val.put("d1", item.d1);
        val.put("smalldes", item.smalldes);
        val.put("sort_index", item.sort_index);
        val.put("kind", item.kind);

        db_write.insert("news", null, val);
    }

    /**
     * Columns are read in the order of the select, from kindex at 0 to kind at 6, and no image is
     * loaded.
     */
    public List<News> searchNews(String where) {
        Cursor cur = db_read.rawQuery("select kindex, note, des, d1, smalldes, sort_index, kind from news " + where, null);
        List<News> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    News item = new News();
                    item.kindex = cur.getInt(0);
                    item.note = cur.getString(1);
                    item.des = cur.getString(2);
                    item.d1 = cur.getString(3);
                    item.smalldes = cur.getString(4);
                    item.sort_index = cur.getInt(5);
                    item.kind = cur.getInt(6);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * A kindex of 0 leaves the id to SQLite; image is the file name used later by searchMessage.
     */
    public void addMessage(Message item) {
        ContentValues val = new ContentValues();
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("description", item.description);
        val.put("cdate", item.cdate);
        val.put("status", item.status);
        val.put("image", item.image);
        db_write.insert("message", null, val);
    }

    /**
     * The decoded picture goes into the pic field rather than icon. Rows with an empty image name
     * or a missing file keep whatever default pic Message has.
     */
    public List<Message> searchMessage(String where, boolean need_icon) {
        Cursor cur = db_read.rawQuery("select kindex, description, cdate, status, image from message " + where, null);
        List<Message> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Message item = new Message();
                    item.kindex = cur.getInt(0);
                    item.description = cur.getString(1);
                    item.cdate = cur.getString(2);
                    item.status = cur.getInt(3);
                    item.image = cur.getString(4);

                    if (need_icon && item.image.length() != 0) {
                        File pic_path = new File(Main.MEDIA_PATH + "/message/" + item.image);
                        if (pic_path.exists())
                            item.pic = BitmapFactory.decodeFile(pic_path.getAbsolutePath());
                    }
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * image is a file name under MEDIA_PATH/brand and must be non-null because of the "not null"
     * column.
     */
    public void addBrand(Brand item) {
        ContentValues val = new ContentValues();
        val.put("title", item.title);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("sort_index", item.sort_index);
        val.put("image", item.image);
        db_write.insert("brand", null, val);
    }

    /**
     * The pic_brand fallback is decoded once and shared, so with need_icon set, every brand gets
     * an icon: its own file when the name is non-empty and the file exists, otherwise the
     * fallback.
     */
    public List<Brand> searchBrand(String where, boolean need_icon) {
        Bitmap default_icon = null;
        if (need_icon)
            default_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_brand);

        Cursor cur = db_read.rawQuery("select kindex, title, sort_index, image from brand " + where, null);
        List<Brand> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Brand item = new Brand();
                    item.kindex = cur.getInt(0);
                    item.title = cur.getString(1);
                    item.sort_index = cur.getInt(2);
                    item.image = cur.getString(3);

                    if (need_icon) {
                        if (item.image.length() > 0) {
                            File pic_path = new File(Main.MEDIA_PATH + "/brand/" + item.image);
                            if (pic_path.exists())
                                item.icon = BitmapFactory.decodeFile(pic_path.getAbsolutePath());
                            else
                                item.icon = default_icon;
                        } else
                            item.icon = default_icon;
                    }
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * Branch rows hold only an id, a title and a sort position.
     */
    public void addBranch(Branch item) {
        ContentValues val = new ContentValues();
        val.put("title", item.title);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("sort_index", item.sort_index);
        db_write.insert("branch", null, val);
    }

    /**
     * Each row becomes a Branch with kindex, title and sort_index read in the select's order.
     */
    public List<Branch> searchBranch(String where) {
        Cursor cur = db_read.rawQuery("select kindex, title, sort_index from branch " + where, null);
        List<Branch> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Branch item = new Branch();
                    item.kindex = cur.getInt(0);
                    item.title = cur.getString(1);
                    item.sort_index = cur.getInt(2);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * sublist_index ties each field definition to a sublist row's kindex. The title, value, prefix
     * and hint strings must all be non-null because of their "not null" columns.
     */
    public void addSublistData(SublistData item) {
        ContentValues val = new ContentValues();
        val.put("title", item.title);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);
        val.put("sublist_index", item.sublist_index);
        val.put("important", item.important);
        val.put("value", item.value);
        val.put("kind", item.kind);
        val.put("prefix", item.prefix);
        val.put("hint", item.hint);
        val.put("sort_index", item.sort_index);
        db_write.insert("sublist_data", null, val);
    }

    /**
     * The select lists sublist_index before important, value and kind, unlike the order in the
     * create statement, so the indexes below follow this query rather than the table layout.
     */
    public List<SublistData> searchSublistData(String where) {
        Cursor cur = db_read.rawQuery("select kindex, title, sublist_index, important, value, kind, prefix, hint, sort_index from sublist_data " + where, null);
        List<SublistData> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    SublistData item = new SublistData();
                    item.kindex = cur.getInt(0);
                    item.title = cur.getString(1);
                    item.sublist_index = cur.getInt(2);
                    item.important = cur.getInt(3);
                    item.value = cur.getString(4);
                    item.kind = cur.getInt(5);
                    item.prefix = cur.getString(6);
                    item.hint = cur.getString(7);
                    item.sort_index = cur.getInt(8);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * An explicit nonzero kindex is stored as given; otherwise autoincrement picks an id above any
     * id used before.
     */
    public void addBookmark(Bookmark item) {
        ContentValues val = new ContentValues();
        val.put("adver_index", item.adver_index);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);

        db_write.insert("bookmark", null, val);
    }

    /**
     * The where clause is appended after "from bookmark"; an empty string returns every bookmark.
     */
    public List<Bookmark> searchBookmark(String where) {
        Cursor cur = db_read.rawQuery("select kindex, adver_index from bookmark " + where, null);
        List<Bookmark> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    Bookmark item = new Bookmark();
                    item.kindex = cur.getInt(0);
                    item.adver_index = cur.getInt(1);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }

    /**
     * Same id rule as addBookmark, which keeps ids increasing in insertion order when none is
     * given.
     */
    public void addRecentVisit(RecentVisit item) {
        ContentValues val = new ContentValues();
        val.put("adver_index", item.adver_index);
        if (item.kindex != 0)
            val.put("kindex", item.kindex);

        db_write.insert("recent_visit", null, val);
    }

    /**
     * An "order by kindex desc" clause would list visits from newest to oldest, because
     * autoincrement ids only grow.
     */
    public List<RecentVisit> searchRecentVisit(String where) {
        Cursor cur = db_read.rawQuery("select kindex, adver_index from recent_visit " + where, null);
        List<RecentVisit> result = new ArrayList<>();
        try {
            if (cur.moveToFirst()) {
                do {
                    RecentVisit item = new RecentVisit();
                    item.kindex = cur.getInt(0);
                    item.adver_index = cur.getInt(1);
                    result.add(item);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            Log.e("message", "error", e);
        }

        cur.close();
        return result;
    }
}
