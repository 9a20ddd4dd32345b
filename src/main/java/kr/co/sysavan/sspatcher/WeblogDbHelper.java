/*
 * Creates and versions a local SQLite database holding one table with two text columns, _status
 * and _data, and exposes the table name so other code can query it. An upgrade drops the table and
 * recreates it empty, so every stored row is lost whenever DATABASE_VERSION is raised.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

final class WeblogDbHelper extends SQLiteOpenHelper
{
    public static String getTableName()
    { return TABLE_NAME; }

    /**
     * SQLiteOpenHelper only creates or opens the database file on first access, not in this
     * constructor.
     */
    public WeblogDbHelper(@Nullable Context context)
    { super(context, DATABASE_NAME, null, DATABASE_VERSION); }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        final String sql = String.format("CREATE TABLE %s ( _status TEXT, _data TEXT );", TABLE_NAME);
        db.execSQL(sql);
    }

    @Override
    public final void onOpen(SQLiteDatabase db)
    { super.onOpen(db); }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        final String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }

    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "ssweblog.db";
    private final static String TABLE_NAME = "weblog";
}
