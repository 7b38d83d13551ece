/*
 * Keeps a local high score in an SQLite table on the device, with an auto-numbered ID and an
 * integer SCORE column created on first open. insertData adds a row holding 10000, updateData
 * rewrites the SCORE of the row with ID 1, and getAllData returns every row through a cursor.
 */
package com.fenveto.android.zor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "HighScore.db";
    public static final String TABLE_NAME = "Score";

    public static final String COL_1 = "ID";
    public static final String COL_2 = "SCORE";


    public SQLHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        // Opening the database for writing here makes SQLite run onCreate as soon as the helper is
        // built, not on the first query.
        SQLiteDatabase db = this.getWritableDatabase();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(" CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " + COL_1 + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_2 + " INTEGER)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void insertData(){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_2,"10000");
        db.insert(TABLE_NAME,null,contentValues);

    }
    public Cursor getAllData(){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from "+TABLE_NAME,null);
        return res;
    }

    public void updateData(String score){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_2,score);
        // Only row 1 changes, which on a fresh table is the row added by the first insertData; if
        // that row is absent, nothing is updated.
        db.update(TABLE_NAME, contentValues, "ID = ?",new String[] { "1" });
    }
}
