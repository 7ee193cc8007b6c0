/*
 * Opens a caller-named SQLite database at schema version 1 with the default cursor factory.
 */
package app.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelper extends SQLiteOpenHelper {

    DbHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    /**
     * Runs when the database file is first created; here it only logs the file path.
     */
    public void onCreate(SQLiteDatabase db) {
        Logger.log("DBManager", "On create Called:"+db.getPath());


    }

    public void onUpgrade(SQLiteDatabase db, int version, int newVersion) {
    }
}
