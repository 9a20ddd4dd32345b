/*
 * Opens the local sspatcher.db SQLite database and creates its event table with three text columns
 * for the event id, the data and the time.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class EventDbHelper extends SQLiteOpenHelper {
    public static final int ActDelete = 1;
    public static final int ActInsert = 2;
    public static final int ActUpdate = 3;
    public static final int ActInsertOrUpdate = 4;
    private static final String EVENT_TABLE_NAME = "event";
    private static final String DB_NAME = "sspatcher.db";
    private static final int DB_VERSION = 2;

    public EventDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static String getTableName() {
        return EVENT_TABLE_NAME;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Column names are fixed here, so callers must use the same names in their queries.
        db.execSQL(String.format(
                "CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );",
                EVENT_TABLE_NAME));
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Any version change, such as 1 to 2, drops the table and recreates it empty. Stored events
     * are not migrated.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
        onCreate(db);
    }
}
