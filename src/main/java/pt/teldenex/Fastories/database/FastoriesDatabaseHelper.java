/*
 * Creates and versions the SQLite file fastories.db through SQLiteOpenHelper, with three tables:
 * favorites and latest_records share one id, title and JSON layout, and fastories keeps offline
 * story JSON with author and update text. FastoriesDatabaseAdapter builds a helper in open() and
 * reads the table names from it. onCreate runs only when the file has no tables yet; onUpgrade
 * drops all three and rebuilds them, so any version change starts empty.
 */
package pt.teldenex.Fastories.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FastoriesDatabaseHelper extends SQLiteOpenHelper {

    // The index of the current version.
    private static final int DATABASE_VERSION = 2;

    // The name of the database.
    private static final String DATABASE_NAME = "fastories.db";

    /**
     * These are instance fields, not static ones, so the adapter reads them through its helper
     * object; the favorites columns must match the adapter's STORY_ROW* names.
     */
    public final String TABLE_NAME_FAVORITES = "favorites";
    public final String TABLE_NAME_LATEST_RECORDS = "latest_records";
    public final String TABLE_NAME_OFFLINE_FASTORIES = "fastories";

    public FastoriesDatabaseHelper(Context aContext) {
        super(aContext, DATABASE_NAME, null, DATABASE_VERSION);

    }




    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the story id the adapter passes in, so inserting the same story twice fails on
        // the primary key.
        String myFavoriteTable = "CREATE TABLE " + TABLE_NAME_FAVORITES + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "story_title" + " TEXT NOT NULL," +
                "story_json" + " TEXT" +
                ");";

        String useContainerTable = "CREATE TABLE " + TABLE_NAME_LATEST_RECORDS+ " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "story_title" + " TEXT NOT NULL," +
                "story_json" + " TEXT" +
                ");";

        // The key is the table's own 'id'; fastory_id has no unique constraint, so only the
        // adapter's existence check keeps one row per story. last_update_date is text that the
        // adapter compares as a string.
        String createOfflineFastoriesTable = "CREATE TABLE '"+ TABLE_NAME_OFFLINE_FASTORIES + "' ("
                + "'id' INTEGER PRIMARY KEY " +
                " NOT NULL ,'fastory_id' INTEGER NOT NULL ," +
                "'author_id' INTEGER NOT NULL ," +
                "'fastory_json' TEXT," +
                "'last_update_date' TEXT DEFAULT (null) )";



        db.execSQL(myFavoriteTable);
        db.execSQL(useContainerTable);
        db.execSQL(createOfflineFastoriesTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change discards favorites, latest records and offline stories, then rebuilds
        // the tables through onCreate.
        Log.w("Database", "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FAVORITES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LATEST_RECORDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OFFLINE_FASTORIES);
        onCreate(db);
    }

}
