/*
 * Keeps a single-column SQLite table of bookmarked business ids. isFav looks one id up, and setFav
 * uses isFav to flip that id's presence. getFavConcatString reads every id back as one
 * comma-joined string.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Local bookmark table: the ids of the businesses the user marked as favorite.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DB_NAME = "syrilix_db";
    private static final String TABLE_FAV = "favorite";
    private static final String COLUMN_ID = "bus_id";

    public DatabaseHandler(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops the table and with it every
        // stored bookmark.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is the primary key, so a business can be stored at most once.
        db.execSQL("CREATE TABLE " + TABLE_FAV + " (" + COLUMN_ID + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAV);
        onCreate(db);
    }

    public boolean isFav(String id) {
        Cursor cursor = getReadableDatabase().query(TABLE_FAV, null, COLUMN_ID + " = ?", new String[]{id}, null, null, null);
        // moveToFirst is true only when the lookup matched a row.
        boolean fav = cursor.moveToFirst();
        cursor.close();
        return fav;
    }

    /**
     * Toggles the bookmark. Returns true when the business is bookmarked afterwards.
     */
    public boolean setFav(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // Decides the direction of the toggle: an id already present is deleted, an absent one is
        // inserted.
        if (isFav(id)) {
            db.delete(TABLE_FAV, COLUMN_ID + " = ?", new String[]{id});
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        db.insert(TABLE_FAV, null, values);
        return true;
    }

    public String getFavConcatString() {
        List<String> ids = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_FAV, new String[]{COLUMN_ID}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        // Ids come in the order the query returns them; for example, stored rows 3 and 7 give
        // "3,7".
        return TextUtils.join(",", ids);
    }
}
