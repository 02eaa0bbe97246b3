/*
 * Wraps the "media_store" SQLite database holding offer, notification and category tables. A
 * caller constructs it with a Context, calls open() to build an OpenHelper and obtain a writable
 * database, runs insert, update, query or delete, and then calls close(). Insert and query take a
 * column code that indexes the static columns table, so the code passed must match the table name
 * given. Most data methods are synchronized on the instance, but update and close are not.
 */
package ad.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

import logging.Logger;

public class OfferDatabase {
    /**
     * Null until open() is called; each data method dereferences it, so any call made before
     * open() throws NullPointerException.
     */
    public SQLiteDatabase database;
    public OpenHelper helper;
    public Context context = null;

    //column array: first element of each block should be "sr_no" as the first column
    public static final String[][] columns = new String[][]{
            //0
            {
                    "sr_no",
                    "t_id",
                    "coins",
                    "type",
                    "app_install_type",
                    "package_name",
                    "status",
            },
            //1: tbl_offer
            {
                    "sr_no",
                    "offer_id",
                    "use_date",
                    "expiry_days",
                    "url",
                    "video_file_name",
                    "image_file_name",
                    "event_uri"
            },
            //2: tbl_notification
            {
                    "sr_no",
                    "notification_id",
                    "app_id",
                    "header",
                    "body",
                    "image_url",
                    "image_local_path",
                    "uuid",
                    "timestamp",
                    "update_time",
                    "repeat_by",
                    "frequency",
                    "dates",
                    "hour",
                    "days"
            },
            //3: tbl_category
            {
                    "sr_no",
                    "pkg",
                    "category"
            },
            //4: single column _i, no table is created for it
            {
                    "_i"
            }
    };

    public OfferDatabase(Context context) {
        this.context = context;
    }


    /**
     * Writes data[i] into columns[i] on each row matching where. Mismatched lengths throw before
     * the database is touched. The result is the number of rows changed, for example columns
     * {"use_date"}, data {"123"}, where "url=?" updates every row with that url.
     */
    public int update(final String table, String[] columns, String[] data, String where, String[] whereArgs) throws Exception {
        ContentValues values = new ContentValues();

        if (columns.length != data.length) {
            throw new Exception("columns array length not equal to value array length");
        }

        for (int i = 0; i < data.length; i++) {
            values.put(columns[i], data[i]);
        }

        return database.update(table, values, where, whereArgs);
    }

    /**
     * Generic insert
     *
     * @param table
     * @param columnCode
     * @param values
     * @return
     */
    public synchronized long insert(final String table, final int columnCode, final String[] values) {
        ContentValues initialValues = new ContentValues();

        // values[i] goes to columns[columnCode][i + 1]. Passing as many values as the block has
        // columns throws ArrayIndexOutOfBoundsException. Fewer values leave the trailing columns
        // at their defaults: code 1 with 6 values fills offer_id through image_file_name, and
        // event_uri stays null.
        for (int i = 0; i < values.length; i++) {
            //+1 is added because first column is sr_no which has to be skipped
            initialValues.put(columns[columnCode][i + 1], values[i]);
        }

        // Android's insert returns the new row id, or -1 on a SQL error instead of throwing.
        return database.insert(table, null, initialValues);
    }

    public synchronized Cursor query(String table, int columnCode, String where, String orderBy) {
        try {
            // No selection args are passed, so where must be complete SQL text. Any exception
            // yields null, so callers must check for null.
            return database.query(table, columns[columnCode], where, null, null, null, orderBy);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized Cursor queryFull(String table, int columnCode, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws SQLException {
        // Unlike query, this passes selection args for "?" placeholders and lets exceptions reach
        // the caller.
        return database.query(table,
                columns[columnCode],
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy
        );
    }


    public void close() {
        // Closes the helper and its database; helper is only set by open().
        helper.close();
    }

    /**
     * Builds multi-row INSERT statements. Each pkg and category is quoted by sqlEscapeString, and
     * a null value is stored as the text "null" through String.valueOf.
     */
    public synchronized void insertCategories(final Map<String, String> categories) {
        StringBuilder categoryRows = new StringBuilder();
        int counter = 0;
        for (String pkg : categories.keySet()) {
            categoryRows.append("(");
            categoryRows.append(DatabaseUtils.sqlEscapeString(String.valueOf(pkg)));
            categoryRows.append(",");
            categoryRows.append(DatabaseUtils.sqlEscapeString(String.valueOf(categories.get(pkg))));
            categoryRows.append(")");
            categoryRows.append(",");
            // counter is checked before it is incremented, so the first statement carries 51 rows
            // and each later full one carries 50. The trailing comma is removed before each
            // execution.
            if (counter == 50) {
                categoryRows.deleteCharAt(categoryRows.length() - 1);
                final String query = "insert into tbl_category (pkg,category) values " + categoryRows.toString();
                database.execSQL(query);
                categoryRows = new StringBuilder();
                counter = 0;
            }
            counter++;
        }
        // Sends the leftover rows; an empty map sends no statement.
        if (categoryRows.length() > 0) {
            categoryRows.deleteCharAt(categoryRows.length() - 1);
            Logger.info("Insert : " + categoryRows.toString());
            database.execSQL("insert into tbl_category (pkg,category) values " + categoryRows.toString());
        }

    }

    /**
     * Returns true only if at least one row was removed; an empty or null whereClause deletes
     * every row.
     */
    public synchronized boolean delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs) > 0;
    }

    /**
     * Creates a fresh helper on each call. getWritableDatabase creates or upgrades the file as
     * needed, and the method returns this so calls can be chained.
     */
    public synchronized OfferDatabase open() throws SQLException {
        helper = new OpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(final Context context) {
            // Version 4: opening a file that has a lower version runs onUpgrade.
            super(context, "media_store", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file does not exist yet; sr_no is the autoincrement key that
            // insert leaves for SQLite to fill.
            db.execSQL("create table tbl_category (sr_no integer primary key autoincrement, pkg text, category text);");
            db.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
            db.execSQL("create table tbl_notification (sr_no integer primary key autoincrement, notification_id text, app_id text, header text, body text,image_url text, image_local_path text, uuid text, timestamp text, update_time text, repeat_by text, frequency text, dates text, hour text, days text);");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Discards all data whatever the two versions are, drops tbl_transaction as well, and
            // recreates the same three tables as onCreate. Any schema change has to be made in
            // both methods and in columns.
            Logger.error("DataBase : Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS tbl_transaction");
            db.execSQL("DROP TABLE IF EXISTS tbl_offer");
            db.execSQL("DROP TABLE IF EXISTS tbl_notification");
            db.execSQL("DROP TABLE IF EXISTS tbl_category");
            db.execSQL("create table tbl_category (sr_no integer primary key autoincrement, pkg text, category text);");
            db.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
            db.execSQL("create table tbl_notification (sr_no integer primary key autoincrement, notification_id text, app_id text, header text, body text,image_url text, image_local_path text, uuid text, timestamp text, update_time text, repeat_by text, frequency text, dates text, hour text, days text);");
        }
    }
}
