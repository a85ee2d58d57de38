package app.download.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static access to the app's one SQLite database, opened by DatabaseInitializer. The table, SET
 * and WHERE parts come from the callers as SQL text.
 */
public class DbHelper {

    /**
     * Null until setDatabase is called. Every method below uses it, so
     * DatabaseInitializer.initDatabase must run first.
     */
    private static SQLiteDatabase database;

    public static void setDatabase(SQLiteDatabase db) {
        database = db;
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns every row, its columns joined by columnSeparator and the rows joined by
     * rowSeparator, or "" when there is no row.
     */
    public static String query(String sql, String columnSeparator, String rowSeparator) {
        StringBuilder result = new StringBuilder();
        // The cursor is closed in finally, so an exception while reading rows does not leave it
        // open.
        Cursor cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                // The separator goes before every row but the first. With "," and ";", two rows of
                // two columns give "a,b;c,d".
                if (result.length() > 0) {
                    result.append(rowSeparator);
                }
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (i > 0) {
                        result.append(columnSeparator);
                    }
                    // A NULL column is appended as the text "null".
                    result.append(cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        return result.toString();
    }

    public static void update(String table, String set, String where) {
        database.execSQL("update " + table + " set " + set + " where " + where);
    }

    public static void delete(String table, String where) {
        database.execSQL("delete from " + table + " where " + where);
    }

    public static void clearTable(String table) {
        database.execSQL("delete from " + table);
    }

    /**
     * Inserts one row; a row with the same primary key is replaced.
     */
    public static void insert(String table, ContentValues values) {
        // Task has no primary key, so it never conflicts and each call there adds a row.
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
