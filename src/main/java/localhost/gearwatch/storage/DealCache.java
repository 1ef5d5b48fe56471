/*
 * Stores deals in a single SQLite table keyed by a unique text deal id, with every other field
 * kept as text. putDeal, removeDeal and getDeal each open the database, do one operation and close
 * it again. getDeal turns the matching row into ContentValues through cursorToDeals. Any schema
 * version change drops the table and recreates it empty.
 */
package localhost.gearwatch.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class DealCache extends SQLiteOpenHelper {
    private static final int VERSION = 2;
    private static final String FILE = "dealCache.sql";

    public DealCache(Context context) {
        super(context, FILE, null, VERSION);
    }

    /**
     * Shifts the current epoch milliseconds back by the default zone's offset at this instant;
     * with an offset of 3,600,000 ms the result is one hour less than System.currentTimeMillis().
     */
    public static long now() {
        long offset = TimeZone.getDefault().getOffset(new Date().getTime());
        return System.currentTimeMillis() - offset;
    }

    private void createTable(SQLiteDatabase db) {
        // The UNIQUE constraint on the deal id column is what lets putDeal's replace-on-conflict
        // overwrite an existing deal rather than add a second row for it.
        String query = "CREATE TABLE " + Contract.Entry.TABLE_NAME + " ( " +
                Contract.Entry._ID + " INTEGER PRIMARY KEY, " +
                Contract.Entry.COLUMN_NAME_DEALID + " TEXT UNIQUE, " +
                Contract.Entry.COLUMN_NAME_PRODUCT + " TEXT, " +
                Contract.Entry.COLUMN_NAME_PRICE + " TEXT, " +
                Contract.Entry.COLUMN_NAME_ORIGPRICE + " TEXT, " +
                Contract.Entry.COLUMN_NAME_DISCOUNT + " TEXT, " +
                Contract.Entry.COLUMN_NAME_DEALURL + " TEXT, " +
                Contract.Entry.COLUMN_NAME_IMAGEURL + " TEXT, " +
                Contract.Entry.COLUMN_NAME_EXPIRES + " TEXT, " +
                Contract.Entry.COLUMN_NAME_NOTIFIED + " TEXT" +
                " )";
        db.execSQL(query);
    }

    private void destroyTable(SQLiteDatabase db) {
        String query = "DROP TABLE IF EXISTS " + Contract.Entry.TABLE_NAME;
        db.execSQL(query);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first discards all cached deals on every version change, and createTable would
        // fail if the table still existed.
        destroyTable(db);
        createTable(db);
    }

    public void putDeal(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // With CONFLICT_REPLACE, a deal whose id is already stored has its old row deleted and the
        // new values inserted in its place.
        db.insertWithOnConflict(Contract.Entry.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void removeDeal(String dealId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(Contract.Entry.TABLE_NAME, Contract.Entry.COLUMN_NAME_DEALID + " IS ?", new String[] { dealId });
        db.close();
    }

    private static List<ContentValues> cursorToDeals(Cursor cursor, int count) {
        List<ContentValues> results = new LinkedList<ContentValues>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop never runs and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast() && results.size() < count) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every column is read as a string, including _id, so callers get text values
                // keyed by column name.
                values.put(cursor.getColumnName(i), cursor.getString(i));
            }
            results.add(values);
            cursor.moveToNext();
        }
        return results;
    }

    public ContentValues getDeal(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(Contract.Entry.TABLE_NAME, null,
                Contract.Entry.COLUMN_NAME_DEALID + " IS ?",
                new String[] { id }, null, null, null, null);
        // A count of 1 stops after the first row; the unique deal id column means no more could
        // match anyway.
        List<ContentValues> results = cursorToDeals(cursor, 1);
        cursor.close();
        db.close();
        return results.size() > 0 ? results.get(0) : null;
    }

    public final static class Contract {
        /**
         * _ID comes from BaseColumns and is the integer primary key in createTable.
         */
        public static abstract class Entry implements BaseColumns {
            public static final String TABLE_NAME = "deal";
            public static final String COLUMN_NAME_DEALID = "dealid";
            public static final String COLUMN_NAME_PRODUCT = "product";
            public static final String COLUMN_NAME_PRICE = "price";
            public static final String COLUMN_NAME_ORIGPRICE = "origprice";
            public static final String COLUMN_NAME_DISCOUNT = "discount";
            public static final String COLUMN_NAME_DEALURL = "dealurl";
            public static final String COLUMN_NAME_IMAGEURL = "imageurl";
            public static final String COLUMN_NAME_EXPIRES = "expires";
            public static final String COLUMN_NAME_NOTIFIED = "notified";
        }
    }

}
