/*
 * Makes sure DbHelper holds an open connection to this app's download.db and that all four tables
 * exist. It must run before anything else uses DbHelper.
 */
package com.belnevia.download.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.download.util.DbHelper;

/**
 * Opens the app's database and creates the tables that are missing.
 */
public class DatabaseInitializer {

    private static final String DATABASE_NAME = "download.db";

    public static void initDatabase(Context context) {
        SQLiteDatabase db = DbHelper.getDatabase();
        // A new connection is opened when there is none, when the held one is closed, or when it
        // points at a file other than this context's download.db. In every other case the
        // connection already held is kept.
        if (db == null || !db.isOpen() || !context.getDatabasePath(DATABASE_NAME).getPath().equals(db.getPath())) {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            DbHelper.setDatabase(db);
        }
        // "if not exists" keeps rows from earlier runs. Task has no primary key, so each insert
        // adds a new row; the other three tables key on hash.
        db.execSQL("create table if not exists Task(taskId text, hash text, path text, file_index text, status text, name text)");
        db.execSQL("create table if not exists Live(hash text primary key, name text)");
        db.execSQL("create table if not exists History(hash text primary key, name text)");
        db.execSQL("create table if not exists Addd(hash text primary key, name text)");
    }
}
