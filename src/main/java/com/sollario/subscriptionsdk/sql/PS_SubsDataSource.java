/*
 * Stores and reads in-app purchase records for one user in the SQLite tables defined by
 * PS_SubSQLHelper, and keeps in-memory maps of that user's subscriptions and single-edition
 * purchases. Every public operation first calls open, which lazily obtains a writable database,
 * then writes or queries through it. Each insert or delete ends with notifyChange, which reloads
 * the affected map from the database so getSubscriptions and getSingles reflect the stored rows.
 * Two cursor readers turn rows into PS_SubscriptionPurchase objects, and they depend on the column
 * order of the projection arrays.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.utilities.component.IndexedHashMap;

public class PS_SubsDataSource {

    // Database fields
    private SQLiteDatabase database;
    private PS_SubSQLHelper dbHelper;

    //Columns
    private String[] allColumnsSingleEdition = { PS_SubSQLHelper.COLUMN_ID, PS_SubSQLHelper.COLUMN_PRODUCT_ID, PS_SubSQLHelper.COLUMN_EDITION_GUID, PS_SubSQLHelper.COLUMN_USER_ID, PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN };
    /**
     * Projection order fixes the cursor indexes: cursorToSubscription reads id at 0 through expiry
     * at 6, and cursorToSinglePayment reads the single-edition array the same way. Reordering
     * either array means changing the matching reader.
     */
    private String[] allColumnsSubscription = { PS_SubSQLHelper.COLUMN_ID, PS_SubSQLHelper.COLUMN_PRODUCT_ID, PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, PS_SubSQLHelper.COLUMN_PUB_GUID, PS_SubSQLHelper.COLUMN_NAME, PS_SubSQLHelper.COLUMN_USER_ID, PS_SubSQLHelper.COLUMN_EXPIRY };

    //Indexed Hash Maps
    private IndexedHashMap<String, PS_SubscriptionPurchase> subscriptions = null;
    /**
     * Both caches stay null until first read through getSubscriptions or getSingles, and
     * notifyChange replaces them wholesale after writes. Subscriptions are keyed by
     * publication_guid and singles by google_token.
     */
    private IndexedHashMap<String, PS_SubscriptionPurchase> singlePurchases = null;

    /**
     * Filters the per-user queries. String.valueOf turns a null user into the text "null", so a
     * null user matches only rows whose user_id is that text.
     */
    private String mCurrentUser = null;

    public PS_SubsDataSource(Context context, String user)
    {
        dbHelper = new PS_SubSQLHelper(context);
        mCurrentUser = user;
    }

    /**
     * Reuses the held handle while it is open and asks the helper again after destroy has closed
     * it. The first call here is what triggers onCreate or onUpgrade.
     */
    public void open() throws SQLException {
        if(database == null) {
            database = dbHelper.getWritableDatabase();
        }
        else {
            if(!database.isOpen()) {
                database = dbHelper.getWritableDatabase();
            }
        }
    }

    public void destroy() {
        dbHelper.close();
    }

    /**
     * Unpacks the purchase's fields into the six-argument overload; the argument's id and
     * edition_guid are not used.
     */
    public PS_SubscriptionPurchase createSubscription(PS_SubscriptionPurchase subscriptionPurchase){
        return createSubscription(subscriptionPurchase.product_id, subscriptionPurchase.google_token, subscriptionPurchase.publication_guid, subscriptionPurchase.publication_name, subscriptionPurchase.user_id, subscriptionPurchase.expiry);
    }

    public PS_SubscriptionPurchase createSubscription(String productId, String googleToken, String pubGuid, String name, String userId, String expiry) {
        //Open the connection
        open();

        ContentValues values = new ContentValues();
        values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, productId);
        values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, googleToken);
        values.put(PS_SubSQLHelper.COLUMN_PUB_GUID, pubGuid);
        values.put(PS_SubSQLHelper.COLUMN_NAME, name);
        values.put(PS_SubSQLHelper.COLUMN_USER_ID, userId);
        values.put(PS_SubSQLHelper.COLUMN_EXPIRY, expiry);

        // insert returns -1 when the row is rejected, for example a null googleToken against the
        // NOT NULL column. The query for id = -1 then finds no row, and the method returns null.
        long insertId = database.insert(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, null, values);

        Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, allColumnsSubscription, PS_SubSQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();

        PS_SubscriptionPurchase newItem = cursorToSubscription(cursor);
        //Close cursor
        cursor.close();
        // Reloads the current user's subscription map; the new row appears there only if userId
        // equals this data source's user.
        notifyChange(true);
        return newItem;
    }

    public PS_SubscriptionPurchase createSingleEdition(String productId, String editionGuid, String userId, String googleToken) {
        // Open the connection
        open();

        ContentValues values = new ContentValues();
        values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, productId);
        values.put(PS_SubSQLHelper.COLUMN_EDITION_GUID, editionGuid);
        values.put(PS_SubSQLHelper.COLUMN_USER_ID, userId);
        values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, googleToken);

        long insertId = database.insert(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, null, values);

        Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, allColumnsSingleEdition, PS_SubSQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();

        // The row is mapped with the single-edition reader, and then the current user's singles
        // map is reloaded.
        PS_SubscriptionPurchase newItem = cursorToSinglePayment(cursor);
        //Close cursor
        cursor.close();
        notifyChange(false);
        return newItem;
    }

    /*
    Get all Publications/Editions for current user
     */

    public IndexedHashMap<String, PS_SubscriptionPurchase> getSubscriptions()
    {
        // The first call queries the database; later calls return the cached map until a write
        // replaces it.
        if(subscriptions == null) subscriptions = getAllSubscriptionsMap();
        return subscriptions;
    }

    public IndexedHashMap<String, PS_SubscriptionPurchase> getSingles()
    {
        if(singlePurchases == null) singlePurchases = getAllSinglesMap();
        return singlePurchases;
    }

    /*
    Get all subscriptions for any user
     */
    public IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMapAnyUser()
    {
        open();

        IndexedHashMap<String, PS_SubscriptionPurchase> fullSet = new IndexedHashMap<String, PS_SubscriptionPurchase>();

        // AUTOINCREMENT ids start at 1, so id > 0 selects every row regardless of user. The result
        // is built fresh on each call and is not cached.
        Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, allColumnsSubscription, PS_SubSQLHelper.COLUMN_ID + " > " + 0 + " ", null, null, null, null);

        cursor.moveToFirst();
        // moveToFirst on an empty cursor leaves it after the last row, so the loop body is skipped
        // and an empty map is returned.
        while (!cursor.isAfterLast()) {
            PS_SubscriptionPurchase item = cursorToSubscription(cursor);
            fullSet.put(item.publication_guid, item);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return fullSet;
    }

    private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSinglesMap() {
        // Open the connection
        open();

        IndexedHashMap<String, PS_SubscriptionPurchase> fullSet = new IndexedHashMap<String, PS_SubscriptionPurchase>();

        Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, allColumnsSingleEdition, PS_SubSQLHelper.COLUMN_USER_ID + " = ?", new String[]{ String.valueOf(mCurrentUser) }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_SubscriptionPurchase item = cursorToSinglePayment(cursor);
            // Keyed by google_token, unlike the subscription maps, which are keyed by
            // publication_guid.
            fullSet.put(item.google_token, item);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
        return fullSet;
    }


    private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMap() {
        //Open the connection
        open();

        IndexedHashMap<String, PS_SubscriptionPurchase> fullSet = new IndexedHashMap<String, PS_SubscriptionPurchase>();

        Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, allColumnsSubscription, PS_SubSQLHelper.COLUMN_USER_ID + " = ?", new String[]{ String.valueOf(mCurrentUser) }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_SubscriptionPurchase item = cursorToSubscription(cursor);
            fullSet.put(item.publication_guid, item);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return fullSet;
    }

    public void deleteSinglePurchase(String editionGuid) {
        // Open the connection
        open();

        String parsedQuery = PS_SubSQLHelper.COLUMN_EDITION_GUID + " = ?";
        // Removes every row with this edition GUID for all users, not only the current one.
        database.delete(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, parsedQuery, new String[]{ String.valueOf(editionGuid) });
        notifyChange(false);
    }

    public void deleteSubscriptionByToken(String token) {
        notifyChange(true);
        // Open the connection
        open();

        String parsedQuery = PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN + " = ?";
        database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, parsedQuery, new String[]{ String.valueOf(token) });
        notifyChange(true);
    }

    public void deleteSubscription(String guid) {
        // Open the connection
        open();

        String parsedQuery = PS_SubSQLHelper.COLUMN_PUB_GUID + " = ?";
        // Removes matching subscriptions for every user, then reloads only the current user's map.
        database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, parsedQuery, new String[]{ String.valueOf(guid) });
        notifyChange(true);
    }

    public void deleteSubscription(long id) {
        // Open the connection
        open();

        String parsedQuery = PS_SubSQLHelper.COLUMN_ID + " = '" + id + "'";
        database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, parsedQuery, null);
        notifyChange(true);
    }


    private void notifyChange(boolean subscription)
    {
        if(subscription) subscriptions = getAllSubscriptionsMap();
        else singlePurchases = getAllSinglesMap();
    }

    private PS_SubscriptionPurchase cursorToSubscription(Cursor cursor) {

        // Returns null for a cursor with no rows, which is how a failed insert reaches
        // createSubscription's caller; callers must check the result before using it.
        if(cursor.getCount() > 0) {
            PS_SubscriptionPurchase item = new PS_SubscriptionPurchase();
            item.id = cursor.getLong(0);
            item.product_id = cursor.getString(1);
            item.google_token = cursor.getString(2);
            item.publication_guid = cursor.getString(3);
            item.publication_name = cursor.getString(4);
            item.user_id = cursor.getString(5);
            item.expiry = cursor.getString(6);

            return item;
        }
        else return null;
    }

    /**
     * Reads the five single-edition columns by position; subscription-only fields such as
     * publication_guid and expiry stay unset on the returned object.
     */
    private PS_SubscriptionPurchase cursorToSinglePayment(Cursor cursor) {

        if(cursor.getCount() > 0) {
            PS_SubscriptionPurchase item = new PS_SubscriptionPurchase();
            item.id = cursor.getLong(0);
            item.product_id = cursor.getString(1);
            item.edition_guid = cursor.getString(2);
            item.user_id = cursor.getString(3);
            item.google_token = cursor.getString(4);
            return item;
        }
        else return null;
    }

    public void removeAll()
    {
        // Open the connection
        open();

        // Drops and recreates both tables, deleting the rows of all users, not only the current
        // one.
        dbHelper.removeAll(database);
        notifyChange(true);
    }
}
