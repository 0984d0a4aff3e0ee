package pt.teldenex.Fastories.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.teldenex.Fastories.classes.Story;
import pt.teldenex.Fastories.utils.GlobalVars;

/**
 * This class is an adapter that ables several operations in the database
 */
public class FastoriesDatabaseAdapter
{

    //Favorites Table
    public static String STORY_ROWID = "_id";
    public static String STORY_ROWNEWSNAME = "story_title";
    public static String STORY_ROWNEWSJSON = "story_json";


    private FastoriesDatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private Context context;


    public FastoriesDatabaseAdapter(Context context)
    {
        this.context = context;

    }



    /**
     * Must be called before any other method, because every query uses the db field that this
     * assigns. getWritableDatabase creates the tables on first use, or runs onUpgrade when the
     * stored version is older.
     */
    public FastoriesDatabaseAdapter open() throws SQLException
    {
        dbHelper = new FastoriesDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the database that open() returned. Calling this before open() does
     * nothing.
     */
    public void close()
    {
        if (dbHelper != null)
        {
            dbHelper.close();
        }
    }
    /**
     * Add a story to database
     * @param story_id ID
     * @param story_name name
     * @param story_json json data
     * @return the row id of the inserted story, or -1 on error
     */
    public long addStoryToFavorite(int story_id,  String story_name, String story_json)
    {// create a content value
        // The story id is written to the _id primary key, so adding the same story twice conflicts
        // on the key. insert then returns -1 and leaves the first row in place.
        ContentValues values = new ContentValues();
        values.put(STORY_ROWID, story_id);
        values.put(STORY_ROWNEWSNAME, story_name);
        values.put(STORY_ROWNEWSJSON, story_json);

        //now finally insert into db
        return db.insert(dbHelper.TABLE_NAME_FAVORITES, null, values);
    }


    public Cursor getFavoriteStories() throws SQLException
    {
        // Returns every favorite with all columns and distinct rows. The cursor is already on its
        // first row, and the caller must close it.
        Cursor mCursor = db.query(true, dbHelper.TABLE_NAME_FAVORITES, null,  // columns
                null,//selection
                null,//selection args
                null,//group by
                null, null, null);

        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    /**
     * Returns the favorite whose _id is story_id, already moved to its first row. The cursor is
     * empty when the story is not a favorite, and the caller must close it.
     */
    public Cursor getFavoriteStoryFromId(long story_id) throws SQLException
    {
        Cursor mCursor =

                db.query(true, dbHelper.TABLE_NAME_FAVORITES, null,//get columns all
                        STORY_ROWID + "=" + story_id, null, null,
                        null, null, null);
        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        return mCursor;

    }


    /**
     * True only when at least one row was removed. An unknown id gives false.
     */
    public boolean deleteFavoriteStory(long story_id)
    {
        return db.delete(dbHelper.TABLE_NAME_FAVORITES, STORY_ROWID + "="
                + story_id, null) > 0;
    }

    /**
     * Only the _id column is read, since the row count alone gives the answer. The cursor is
     * closed on both paths.
     */
    public boolean isStoryFavorite(int story_id)
    {
        Cursor cu = db.query(dbHelper.TABLE_NAME_FAVORITES, new String[]{STORY_ROWID},
                //columns
                STORY_ROWID + " = " + story_id, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null);//orderBy

        cu.moveToFirst();
        if (cu.getCount() > 0)
        {
            cu.close();
            return true;
        } else

        {
            cu.close();
            return false;
        }
    }

    /**
     * Insert or Update Fastories for a specific user
     * @param userFastories Array of Fastories
     *
     * @return always true
     */
    public boolean insertOrUpdateFastoriesForUser(JSONArray userFastories)
    {
        // Each array entry is inserted when its fastory_id is not stored yet, and updated only
        // when its updated_at string differs from the stored one. A JSONException stops the loop:
        // rows written earlier stay, later entries are skipped, and true is still returned.
        try
        {
            int user_id_to_use = 0;
            int fId = 0;
            String fastorie = "";
            String lastUpdate = "";

            int inserted = 0;
            int updated = 0;

            for (int i = 0; i < userFastories.length(); i++)
            {
                JSONObject oneFastorie = userFastories.getJSONObject(i);

                // Every entry must hold id, updated_at and author.id. The whole entry text is
                // stored, so it can be parsed again into a Story later.
                user_id_to_use = oneFastorie.getJSONObject("author").getInt("id");
                fastorie = oneFastorie.toString();
                fId = oneFastorie.getInt("id");
                lastUpdate = oneFastorie.getString("updated_at");


                // The schema does not make fastory_id unique, so this check is what keeps one row
                // per fastory.
                if (doFastorieExist(fId)) //Fastorie exists in database
                {
                    if (doFastorieNeedsUpdate(fId, lastUpdate)) //Fastorie needs update in database
                    {
                        ContentValues values = new ContentValues();
                        values.put("fastory_id", fId);
                        values.put("author_id", user_id_to_use);
                        values.put("fastory_json", fastorie);
                        values.put("last_update_date", lastUpdate);
                        // An entry whose date is unchanged is neither written nor counted.
                        db.update("fastories", values, "fastory_id = " + fId, null);
                        updated++;
                        Log.i("Fastories", "Fastories with id: " + fId + " Updated for USER: " + user_id_to_use);
                    }
                } else
                {
                    ContentValues values = new ContentValues();
                    values.put("fastory_id", fId);
                    values.put("author_id", user_id_to_use);
                    values.put("fastory_json", fastorie);
                    values.put("last_update_date", lastUpdate);
                    // The new row gets its own id column. Lookups always go by fastory_id instead.
                    int newId = (int) db.insert("fastories", null, values);
                    inserted++;
                    Log.i("Fastories", "Fastories with id: " + fId + " Inseryted for USER: " + user_id_to_use);
                }


            }

            Log.i("Fastories", "Fastories Inserted: " + inserted + " Updated: " + updated);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Checks if Fastories exists on database
     * @param fid Fastories id
     * @return true if exists, false otherwise
     */
    public boolean doFastorieExist(int fid)
    {
        Cursor cursor = db.query("fastories", new String[]{"fastory_id"},
                //columns
                "fastory_id = " + fid, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null);//orderBy
        cursor.moveToFirst();
        boolean value = false;
        if (cursor.getCount() > 0)
        {
            value = true;
            cursor.close();
        } else
        {
            cursor.close();
            value = false;
        }

        return value;
    }


    /**
     * Check if an fastory needs to be updated in database
     * @param fid Fastory id
     * @param date_update The update date to compare
     * @return  true if needs to update data
     */
    public boolean doFastorieNeedsUpdate(int fid, String date_update)
    {
        // Precondition: a row with this fastory_id must exist, because the first row is read
        // without checking the count. insertOrUpdateFastoriesForUser calls this only after
        // doFastorieExist returns true.
        Cursor cursor = db.query("fastories", new String[]{"last_update_date"},
                //columns
                "fastory_id = " + fid, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null);//orderBy
        cursor.moveToFirst();
        // Dates are compared as text and ignoring case, so any difference counts as needing an
        // update, not only a newer date.
        String storedDate = cursor.getString(0);
        boolean newsNeedUpdate = true;
        //If dates are equal dont need to update
        if (storedDate.equalsIgnoreCase(date_update))
        {
            newsNeedUpdate = false;
            cursor.close();
        } else
            cursor.close();


        return newsNeedUpdate;
    }

    /**
     * Removes every stored fastory written by this author and returns the number of rows deleted,
     * which is 0 when the author had none.
     */
    public int deletefastoriesFromUser(int userId)
    {
        int r = db.delete("fastories",
                "author_id = " + userId, null);

        Log.i("Fastories", "Deleted Fastories: " + r + " from user:  " + userId);

        return r;
    }

    /**
     * Retrieves fastories to display on main feed
     * @param page
     * @param per_page
     * @return  result
     */
    public ArrayList<Story> retrieveFastoriesFeed(int page, int per_page)
    {
        // This limit returns all rows up to the end of the requested page, not just that page. For
        // example, page 2 with per_page 10 gives limit 20, meaning the 20 highest fastory_id
        // values. Page 0 gives limit 0.
        int nbRecordsToRetrieve = page * per_page;
        Cursor cursor = db.query("fastories", new String[]{"fastory_json"},
                //Select FIELDS
                null, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                "fastory_id DESC",// order_by
                Integer.toString(nbRecordsToRetrieve) // limit
        );
        cursor.moveToFirst();

        ArrayList<Story> stories = new ArrayList<Story>();
        // Rows whose JSON does not give a Story are dropped, so the list can be shorter than the
        // limit.
        for (int i = 0; i < cursor.getCount(); i++){
            String storedJson = cursor.getString(0);
            Story st = GlobalVars.getStoryFromJson(storedJson);

            if (st != null)
                stories.add(st);

            cursor.moveToNext();
        }
        cursor.close();

        return stories;
    }

    /***
     * Retrieves a Story from Database given its ID
     * @param fid Fastory ID
     * @return Story
     */
    public Story retrieveFastorieById(int fid){
        // Precondition: the fastory must be stored, because the first row is read without checking
        // the count.
        Cursor cursor = db.query("fastories", new String[]{"fastory_json"},
                //Select FIELDS
                "fastory_id = "+fid, //selection
                null, //selectionArgs
                null, //groupBy
                null, //having
                null// order_by
        );
        cursor.moveToFirst();
        String storedJson = cursor.getString(0);
        cursor.close();
        Story st = GlobalVars.getStoryFromJson(storedJson);

        return (st == null) ? null : st;
    }

    /**
     * Obtain the ids to synchronize
     * @return JSON array of author ids with their last update date
     */
    public String getFollowedUsersToSynchronize(){
        // Gives one entry per author, ordered by that author's latest last_update_date compared as
        // text, newest first.
        Cursor cursor = db.rawQuery( "SELECT author_id, last_update_date FROM fastories GROUP BY author_id ORDER BY MAX(last_update_date) DESC", new String[]{});
        cursor.moveToFirst();
        JSONArray valuesarray = new JSONArray();

        try{
            for (int i = 0; i < cursor.getCount(); i++){
                JSONObject valuesJson = new JSONObject();
                // The author id is read as a string, so the JSON looks like
                // [{"author_id":"5","last_update":"…"}]. On a JSONException the entries built so
                // far are still returned.
                valuesJson.put("author_id", cursor.getString(0));
                valuesJson.put("last_update", cursor.getString(1));
                valuesarray.put(valuesJson);
                cursor.moveToNext();
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        cursor.close();



        return valuesarray.toString();
    }


}
