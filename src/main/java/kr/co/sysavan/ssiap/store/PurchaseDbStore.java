/*
 * Stores purchase records in a version-3 SQLite file with two tables. history holds one row per
 * order id with state, payloads and signature, and purchased holds each product's count of
 * PURCHASED orders derived from history. Opening the file creates the schema, or adds the columns
 * a version-1 or version-2 file lacks while keeping existing rows. Each write path, updatePurchase
 * or deletePurchase, changes history first and then recounts the product and rewrites its count
 * row, so the two tables agree after each call. getUnconsumedPurchaseItem filters the history list
 * against the PurchaseManager catalog.
 */
package kr.co.sysavan.ssiap.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.purchase.PurchaseStates.PurchaseState;
import kr.co.sysavan.sspatcher.SsLogger;

// 구매 내역 DB 저장소 (DB 버전 3).
public final class PurchaseDbStore extends PurchaseStore {
    private static final String LOG_TAG = "DBForGoogleV3";
    private static final String DB_NAME = "ssiapforgoogle.db";
    private static final int DB_VERSION = 3;

    // Tables
    private static final String HISTORY_TABLE = "history";
    private static final String PURCHASED_TABLE = "purchased";

    // HISTORY_TABLE Columns
    static final String ID_COLUMN = "_id";
    static final String STATE_COLUMN = "state";
    static final String PRODUCT_ID_COLUMN = "productId";
    static final String PURCHASE_TIME_COLUMN = "purchaseTime";
    static final String PAYLOAD_COLUMN = "developerPayload";    
    static final String MARKET_PAYLOAD_COLUMN = "marketPayload";
    static final String SIGNATURE_COLUMN        ="signature";
    /**
     * Reads use these positions: 0 order id, 1 product id, 2 state, 3 purchase time, 4 developer
     * payload, 5 market payload, 6 signature.
     */
    private static final String[] HISTORY_COLUMNS = {ID_COLUMN, PRODUCT_ID_COLUMN, STATE_COLUMN, PURCHASE_TIME_COLUMN, PAYLOAD_COLUMN, MARKET_PAYLOAD_COLUMN, SIGNATURE_COLUMN };

    // PURCHASED_TABLE Columns
    static final String ID_COLUMN_2 = "_id";
    static final String QUANTITY_COLUMN = "quantity";
    private static final String[] PURCHASED_COLUMNS = {ID_COLUMN_2, QUANTITY_COLUMN};


    final static class DbHelper extends SQLiteOpenHelper {
        public DbHelper( Context context) {
            super( context, DB_NAME, null,  DB_VERSION );
        }

        /**
         * A new file gets the full version-3 layout here, so the upgrade steps never run on it.
         * The two newer columns default to '' for rows written without them.
         */
        private final static void createTables(SQLiteDatabase db) {
            db.execSQL(
                "CREATE TABLE " + HISTORY_TABLE + "(" +
                    ID_COLUMN + " TEXT PRIMARY KEY, " +
                    STATE_COLUMN + " INTEGER, " +
                    PRODUCT_ID_COLUMN + " TEXT, " +
                    PAYLOAD_COLUMN + " TEXT, " +
                    MARKET_PAYLOAD_COLUMN + " TEXT DEFAULT '', " +
                    SIGNATURE_COLUMN + " TEXT DEFAULT '', " +
                    PURCHASE_TIME_COLUMN + " INTEGER)"
            );
            db.execSQL(
                "CREATE TABLE " + PURCHASED_TABLE + "(" +
                ID_COLUMN_2 + " TEXT PRIMARY KEY, " +
                QUANTITY_COLUMN + " INTEGER)"
            );
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            DbHelper.createTables(db);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative and gated by oldVersion: a version-1 file runs both, and a
            // version-2 file runs only the second. Adding a column that is already present would
            // fail, hence the checks. Existing rows get '' in the new columns.
            if ( oldVersion < 2 ) {
                SsLogger.debug(LOG_TAG, String.format( Locale.US, "db upgrade %d->%d", oldVersion, 2 ) );
                db.execSQL( "ALTER TABLE " + HISTORY_TABLE +" ADD COLUMN " + MARKET_PAYLOAD_COLUMN + " TEXT DEFAULT '' " );

            }
            if ( oldVersion < 3 ) {
                SsLogger.debug(LOG_TAG, String.format( Locale.US, "db upgrade %d->%d", oldVersion, 3 ) );
                db.execSQL( "ALTER TABLE " + HISTORY_TABLE +" ADD COLUMN " + SIGNATURE_COLUMN + " TEXT DEFAULT '' " );
            }

        }
    }

    private SQLiteDatabase db;
    private DbHelper helper;


    public PurchaseDbStore(Context context) {
        helper = new DbHelper( context );
        // getWritableDatabase opens or creates the file and applies onCreate or onUpgrade here on
        // the calling thread. It can throw if the file cannot be opened.
        db = helper.getWritableDatabase();
    }

    @Override
    public final void close() {
    }

    @Override
    protected final void finalize() throws Throwable {
        // close() is empty, so the helper is released only when this object is finalized.
        helper.close();
        super.finalize();
    }

    /**
     * Empties both tables but keeps their schema and the file's version.
     */
    public final void deleteAll() {
        db.delete(HISTORY_TABLE, null, null);
        db.delete(PURCHASED_TABLE, null, null);
    }

    private void deleteHistory(String orderId) {
        db.delete(HISTORY_TABLE, ID_COLUMN + "=?", new String[] { orderId });
    }

    private void saveQuantity(String id, int quantity) {
        // A zero count deletes the product's row instead of storing 0. Otherwise replace() inserts
        // the row or overwrites the previous count, since _id is the key.
        if (quantity == 0) {
            db.delete(PURCHASED_TABLE, ID_COLUMN_2 + "=?", new String[]{ id });
        } else {
            ContentValues values = new ContentValues();
            values.put(ID_COLUMN_2, id);
            values.put(QUANTITY_COLUMN, quantity);
            db.replace(PURCHASED_TABLE, null, values);
        }
    }

    private void insertHistory(String orderId, String productId, PurchaseState state, long purchaseTime,
                              String developerPayload, String marketPayload, String signature ) {
        ContentValues values = new ContentValues();
        values.put(ID_COLUMN, orderId);
        values.put(PRODUCT_ID_COLUMN, productId);
        // State is saved as the enum ordinal, so the order of the PurchaseState constants must
        // stay fixed for stored rows to read back correctly.
        values.put(STATE_COLUMN, state.ordinal());
        values.put(PURCHASE_TIME_COLUMN, purchaseTime);
        values.put(PAYLOAD_COLUMN, developerPayload);
        values.put(MARKET_PAYLOAD_COLUMN, marketPayload);
        values.put(SIGNATURE_COLUMN, signature);
        // replace() with an existing order id overwrites the whole row, so a later state for the
        // same order replaces the earlier one rather than adding a row.
        db.replace(HISTORY_TABLE, null, values);
    }

    /**
     * Called when an order is purchased, canceled or refunded.
     * The purchases table is updated, reflecting the new state of the purchase.
     * If no purchased entry remains for the product, it is removed from the purchases
     * table.
     *
     * @param orderId
     * @param productId
     * @param state the new state.
     * @param purchaseTime
     * @return The number of items of the given product id that are purchased.
     */
    public final synchronized int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime,
                String developerPayload, String marketPayload, String signature )
    {
        // update the history db.
        insertHistory(orderId, productId, state, purchaseTime, developerPayload, marketPayload, signature );

        // Count the number of items purchased with the given product id.
        Cursor cursor = db.query(
                HISTORY_TABLE,
                HISTORY_COLUMNS,
                PRODUCT_ID_COLUMN + "=?",
                new String[] { productId }, null, null, null, null);
        // With a null cursor the history row is already written, but the count row is left as it
        // was.
        if (cursor == null) {
            return 0;
        }
        int quantity = 0;
        try {
            while (cursor.moveToNext()) {
                PurchaseState state2 = PurchaseState.valueOf(cursor.getInt(2));
                // Only PURCHASED counts here, unlike the version-1 store, which also counts
                // REFUNDED. For example, orders A and B PURCHASED and C REFUNDED for one product
                // give 2.
                if (state2 == PurchaseState.PURCHASED) {
                    ++quantity;
                }
            }
            // update the purchased table.
            saveQuantity(productId, quantity);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quantity;
    }

    /**
     * Removes one order and recounts the given productId from the rows that remain. For example,
     * deleting one of two PURCHASED orders leaves a count of 1, and deleting the last one removes
     * the product's row. The recount uses productId as passed, not the deleted row's product.
     */
    public final synchronized void deletePurchase( String orderId, String productId ) {
        // delete from the history db
        deleteHistory( orderId );

        Cursor purchases = db.query(
                HISTORY_TABLE,
                HISTORY_COLUMNS,
                PRODUCT_ID_COLUMN + "=?",
                new String[] { productId }, null, null, null, null);
        if (purchases == null) {
            return;
        }
        int quantity = 0;
        try {
            while (purchases.moveToNext()) {
                PurchaseState state2 = PurchaseState.valueOf(purchases.getInt(2));
                if (state2 == PurchaseState.PURCHASED) {
                    ++quantity;
                }
            }
            saveQuantity(productId, quantity);
        }
        finally {
            if (purchases != null) {
                purchases.close();
            }
        }
    }

    public final Cursor queryAllPurchasedItems() {
        return db.query(PURCHASED_TABLE, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    public final Collection<PurchaseManager.PurchaseHistoryItem> getPurchasedHistoryList() {
        Collection<PurchaseManager.PurchaseHistoryItem> list = new ArrayList<>();
        Cursor cursor = db.query(HISTORY_TABLE, HISTORY_COLUMNS, null, null, null, null, null);
        while (cursor.moveToNext()) {
            PurchaseState state2 = PurchaseState.valueOf(cursor.getInt(2));
            // Only PURCHASED rows are returned, so refunded orders never reach
            // getUnconsumedPurchaseItem.
            if (state2 == PurchaseState.PURCHASED) {
                list.add(new PurchaseManager.PurchaseHistoryItem(
                        cursor.getString(0),        // transaction id
                        cursor.getString(1),        // store item id
                        cursor.getString(4),        // payload data
                        cursor.getString(5),        // orig signature data
                        cursor.getString(6)         // orig signature
                    )
                );
            }
        }
        cursor.close();
        return list;
    }

    /** 미소비 상품 복원 처리를 위한 정보 리턴 */
    public final ArrayList<PurchaseManager.ConsumableItem> getUnconsumedPurchaseItem() {
        ArrayList<PurchaseManager.ConsumableItem> unconsumedList = new ArrayList<>();

        // Each purchased history entry is looked up in the PurchaseManager singleton's catalog.
        // Entries with no catalog item, or with a type other than COUNTABLE_ITEM, are left out.
        for(final PurchaseManager.PurchaseHistoryItem it: getPurchasedHistoryList()) {
            PurchaseManager.StoreItem item = PurchaseManager.inst().getStoreItem(it.store_item_id);
            if(item != null && item.item_type == PurchaseManager.ItemType.COUNTABLE_ITEM ) {
                unconsumedList.add( new PurchaseManager.ConsumableItem( it ) );
            }
        }
        return unconsumedList;
    }

    public final Collection<PurchaseManager.PurchasedItemInfo> getPurchasedItemList() {
        Collection<PurchaseManager.PurchasedItemInfo> list = new ArrayList<>();
        Cursor purchases = queryAllPurchasedItems();
        PurchaseManager.PurchasedItemInfo purchasedItemInfo;
        // There is one entry per product with a nonzero count, because saveQuantity deletes rows
        // whose count is zero.
        while (purchases.moveToNext()) {
            purchasedItemInfo = new PurchaseManager.PurchasedItemInfo(
                purchases.getString(0),     // item id
                purchases.getInt(1),        // quantity
                MAX_DATE                    // 만료일은 최대 날짜로 넘김
            );
            list.add(purchasedItemInfo);
        }
        purchases.close();
        return list;
    }

    public final void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchaseHistoryItem item) {
        ContentValues values = new ContentValues();

        // developerPayload만 업데이트 함
        values.put(PAYLOAD_COLUMN, item.payload_data);
        // Changes only the developer payload of the row whose order id equals transaction_id.
        // State, market payload, signature and counts are untouched, and a missing row means
        // nothing is written.
        db.update(HISTORY_TABLE, values, ID_COLUMN + " = ?", new String[]{ String.valueOf(item.transaction_id) });
    }
}
