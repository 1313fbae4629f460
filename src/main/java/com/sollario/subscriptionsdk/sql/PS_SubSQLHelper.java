/*
 * Defines the SQLite schema for locally stored purchases: one table for publication subscriptions
 * and one for single-edition purchases. Each table is keyed by an autoincrement id and has a
 * user_id column for per-user filtering. The Android framework calls onCreate when the file is
 * first opened, and onUpgrade when DATABASE_VERSION is higher than the stored version. removeAll
 * reuses the same drop-and-recreate steps to wipe both tables on demand.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_SubSQLHelper extends SQLiteOpenHelper
{

    public static final String TABLE_SUBSCRIPTIONS = "tblsubscriptions";
    public static final String TABLE_SINGLE_EDITIONS = "tblsingleeditions";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_EDITION_GUID = "edition_guid";
    public static final String COLUMN_PUB_GUID = "pub_guid";
    public static final String COLUMN_EXPIRY = "expiry";
    public static final String COLUMN_GOOGLE_TOKEN = "google_token";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_USER_ID = "user_id";

    private static final String DATABASE_NAME = "sollario_subscriptions.db";
    /**
     * Raising this number makes the next getWritableDatabase call run onUpgrade, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Every column except id is NOT NULL, so an insert that carries a null value is rejected by
     * SQLite.
     */
    private static final String SUBSCRIPTIONS_DATABASE_CREATE = "create table "
            + TABLE_SUBSCRIPTIONS + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PRODUCT_ID
            + " text not null, " + COLUMN_GOOGLE_TOKEN + " text not null, " + COLUMN_PUB_GUID
            + " text not null, " + COLUMN_NAME + " text not null, " + COLUMN_USER_ID + " text not null, " + COLUMN_EXPIRY +  " text not null);";


    private static final String SINGLE_EDITIONS_DATABASE_CREATE = "create table "
            + TABLE_SINGLE_EDITIONS + "( " + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_PRODUCT_ID
            + " text not null, " + COLUMN_EDITION_GUID + " text not null, " + COLUMN_USER_ID + " text not null, " + COLUMN_GOOGLE_TOKEN + " text not null);";



    public PS_SubSQLHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SUBSCRIPTIONS_DATABASE_CREATE);
        db.execSQL(SINGLE_EDITIONS_DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: both tables are dropped whatever the old and new version numbers
        // are, then rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + PS_SubSQLHelper.TABLE_SUBSCRIPTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + PS_SubSQLHelper.TABLE_SINGLE_EDITIONS);
        onCreate(db);
    }

    /**
     * Works on the database handle the caller passes in rather than opening its own, so the caller
     * must supply a writable, open handle.
     */
    public void removeAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + PS_SubSQLHelper.TABLE_SUBSCRIPTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + PS_SubSQLHelper.TABLE_SINGLE_EDITIONS);
        onCreate(db);
    }


}
