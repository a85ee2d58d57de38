package com.belnevia.download;

import app.download.util.DbHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DbHelperTest extends AppTestSupport {
    // query joins columns by the first separator and rows by the second, "" when no row; saved
    // values go in as parameters (a quote is kept) and saving a hash again replaces its row.
    @Test
    public void queryJoinsColumnsAndRows() {
        assertEquals("", DbHelper.query("select hash,name from Live", "|", ";"));
        App.saveLive("aaa", "first");
        App.saveLive("bbb", "it's second");
        App.saveLive("ccc", "third");
        App.saveLive("aaa", "first again");
        assertEquals("bbb【magnet】it's second【magnet】11\nccc【magnet】third【magnet】5\naaa【magnet】first again【magnet】11",
                DbHelper.query("select hash,name,length(name) from Live", "【magnet】", "\n"));
        assertEquals("", DbHelper.query("select hash from Live where hash='zzz'", "|", ";"));
    }
}
