/*
 * Stores chat messages in a single SQLite table that SQLiteOpenHelper creates the first time the
 * database is opened. The insert, query and execute helpers pass a table and values, or a raw SQL
 * string, straight to the database the helper opens, with no bound arguments.
 */
package grand.tneenvillege;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of chat messages: table "chat", one row a message, "sent" 0 while it still
 * waits to go to the server.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "chat.db";
    /**
     * Raising this runs onUpgrade on existing installs, which drops every stored message.
     */
    private static final int DATABASE_VERSION = 1;

    public ChatDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, so later schema changes need a
        // version bump.
        db.execSQL("create table chat ("
                + "id integer primary key autoincrement, "
                + "message text, "
                + "image text, "
                + "voice text, "
                + "video text, "
                + "location text, "
                + "sender_id integer, "
                + "receiver_id integer, "
                + "local_image_path text, "
                + "local_voice_path text, "
                + "sent integer, "
                + "created_time text, "
                + "temp_image blob)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops instead of migrating, so any upgrade also discards rows still waiting with sent 0.
        db.execSQL("drop table if exists chat");
        onCreate(db);
    }

    // Returns the new row's id, or -1 on failure.
    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public Cursor query(String sql) {
        // The caller owns the returned Cursor and must close it.
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void execute(String sql) {
        // Runs one statement and returns nothing, and throws SQLException on bad SQL instead of
        // returning a code.
        getWritableDatabase().execSQL(sql);
    }
}
