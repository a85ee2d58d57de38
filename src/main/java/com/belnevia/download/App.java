/*
 * Keeps the signed-in user in memory for the run, and writes favourite, history and added entries
 * as hash-and-name rows through DbHelper. The writes need DatabaseInitializer to have opened the
 * database and made the tables first.
 */
package com.belnevia.download;

import android.content.ContentValues;

import app.download.util.DbHelper;

import com.belnevia.download.model.UserInfo;

/**
 * The signed-in user and the favourite, history and collection lists.
 */
public class App {

    private static UserInfo userInfo;

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(UserInfo user) {
        userInfo = user;
    }

    public static void saveLive(String hash, String title) {
        save("Live", hash, title);
    }

    public static void saveHistory(String hash, String title) {
        save("History", hash, title);
    }

    public static void saveAdded(String hash, String title) {
        save("Addd", hash, title);
    }

    /**
     * Live, History and Addd all key on hash, and DbHelper.insert replaces on conflict. So saving
     * a hash a second time keeps one row and updates its name.
     */
    private static void save(String table, String hash, String title) {
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("name", title);
        DbHelper.insert(table, values);
    }
}
