/*
 * Keeps purchase records in a version-1 SQLite file with two tables: history has one row per order
 * id, and purchased has a per-product count derived from history. The constructor opens the file
 * for writing at once, so table creation happens during construction. updatePurchase writes an
 * order and then recomputes that product's count from history. The getters turn history rows and
 * count rows into PurchaseManager item objects. Only PURCHASED and REFUNDED orders are counted or
 * listed.
 */
package kr.co.sysavan.ssiap.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.purchase.PurchaseStates.PurchaseState;
import kr.co.sysavan.sspatcher.SsLogger;

/** 구 버전(DB 버전 1) 구매 DB 저장소. */
@Deprecated
public final class LegacyPurchaseDbStore extends PurchaseStore {
    private static final String LOG_TAG = "DBForGoogleForComico";
    /**
     * PurchaseDbStore uses the same file name. SQLiteOpenHelper tells the schemas apart by the
     * SQLite user version, which it sets from DB_VERSION.
     */
    private static final String DB_NAME = "ssiapforgoogle.db";
    private static final int DB_VERSION = 1;

    // Tables
    private static final String HISTORY_TABLE = "history";
    private static final String PURCHASED_TABLE = "purchased";

    // HISTORY_TABLE Columns
    static final String ID_COLUMN = "_id";
    static final String STATE_COLUMN = "state";
    static final String PRODUCT_ID_COLUMN = "productId";
    static final String PURCHASE_TIME_COLUMN = "purchaseTime";
    static final String PAYLOAD_COLUMN = "developerPayload";
    /**
     * Reads below use these positions: 0 order id, 1 product id, 2 state, 3 purchase time, 4
     * developer payload.
     */
    private static final String[] HISTORY_COLUMNS = {ID_COLUMN, PRODUCT_ID_COLUMN, STATE_COLUMN, PURCHASE_TIME_COLUMN, PAYLOAD_COLUMN};

    // PURCHASED_TABLE Columns
    static final String ID_COLUMN_2 = "_id";
    static final String QUANTITY_COLUMN = "quantity";
    private static final String[] PURCHASED_COLUMNS = {ID_COLUMN_2, QUANTITY_COLUMN};


    /**
     * This class helps open, create, and upgrade the database file.
     */
    static final class LegacyDbHelper extends SQLiteOpenHelper {

        public LegacyDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * _id is the primary key in both tables, so replace() with an existing order or product id
         * overwrites that row instead of adding one.
         */
        private static void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + HISTORY_TABLE + "(" +
                    ID_COLUMN + " TEXT PRIMARY KEY, " +
                    STATE_COLUMN + " INTEGER, " +
                    PRODUCT_ID_COLUMN + " TEXT, " +
                    PAYLOAD_COLUMN + " TEXT, " +
                    PURCHASE_TIME_COLUMN + " INTEGER)");
            db.execSQL("CREATE TABLE " + PURCHASED_TABLE + "(" +
                    ID_COLUMN_2 + " TEXT PRIMARY KEY, " +
                    QUANTITY_COLUMN + " INTEGER)");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When newVersion differs from DB_VERSION, both tables are dropped and recreated
            // empty, so every stored history and count row is lost.
            if (newVersion != DB_VERSION) {
                SsLogger.warn(LOG_TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_TABLE);
                createTables(db);
          }
       }
   }

    private SQLiteDatabase db;
    private LegacyDbHelper helper;


    public LegacyPurchaseDbStore(Context context) {
        helper = new LegacyDbHelper(context);
        // getWritableDatabase runs onCreate or onUpgrade here on the calling thread, and it can
        // throw if the file cannot be opened.
        db = helper.getWritableDatabase();
    }

    @Override
    public final void close() { }

    @Override
    protected final void finalize() throws Throwable {
        // close() does nothing, so the helper is closed only when this object is finalized.
        helper.close();
        super.finalize();
    }

    private void saveQuantity(String id, int quantity) {
        if (quantity == 0) {
            db.delete(PURCHASED_TABLE, ID_COLUMN_2 + "=?", new String[]{ id });
        } else {
            ContentValues values = new ContentValues();
            values.put(ID_COLUMN_2, id);
            values.put(QUANTITY_COLUMN, quantity);
            db.replace(PURCHASED_TABLE, null, values);
        }
    }

    final public Cursor queryAllPurchasedItems() {
        return db.query(PURCHASED_TABLE, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    public final synchronized void insertOrder(String orderId, String productId, PurchaseState state, long purchaseTime, String developerPayload) {
        ContentValues values = new ContentValues();
        values.put(ID_COLUMN, orderId);
        values.put(PRODUCT_ID_COLUMN, productId);
        // State is stored as its enum ordinal, so the order of the PurchaseState constants must
        // stay fixed for saved rows to keep their meaning. replace() means re-reporting an order
        // id overwrites its product, state, time and payload.
        values.put(STATE_COLUMN, state.ordinal());
        values.put(PURCHASE_TIME_COLUMN, purchaseTime);
        values.put(PAYLOAD_COLUMN, developerPayload);
        db.replace(HISTORY_TABLE, null, values);
    }

    /** @return The number of history entries of the given product id that are purchased or refunded. */
    final public synchronized int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime, String developerPayload) {
        // Update the history database.
        insertOrder(orderId, productId, state, purchaseTime, developerPayload);
        // Count the purchased or refunded entries with the given product id.
        // Update the purchased table with the new quantity.
        int quantity = 0;
        // The recount reads every history row of this product after the write, so it includes the
        // order just stored. Both methods are synchronized on this store, so two updates cannot
        // interleave between the write and the recount.
        Cursor cursor = db.query( HISTORY_TABLE, HISTORY_COLUMNS, PRODUCT_ID_COLUMN + "=?", new String[] { productId }, null, null, null, null);
        if (cursor == null) {
            // With a null cursor the order is already written, but the count row is left as it
            // was.
            return 0;
        } try {
            while (cursor.moveToNext()) {
                PurchaseState state2 = PurchaseState.valueOf(cursor.getInt(2));
                // Refunded orders count too. For example, orders A and B PURCHASED and C REFUNDED
                // for one product give 3, while rows in other states add nothing.
                if (state2 == PurchaseState.PURCHASED || state2 == PurchaseState.REFUNDED) {
                    quantity++;
                }
            }
            // A zero count deletes the product's row rather than storing 0, so
            // getPurchasedItemList never lists it.
            if (quantity == 0) {
                db.delete(PURCHASED_TABLE, ID_COLUMN_2 + "=?", new String[]{ productId });
            } else {
                ContentValues values = new ContentValues();
                values.put(ID_COLUMN_2, productId);
                values.put(QUANTITY_COLUMN, quantity);
                db.replace(PURCHASED_TABLE, null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return quantity;
    }

    public final Collection<PurchaseManager.PurchaseHistoryItem> getPurchasedHistoryList() {
        Collection<PurchaseManager.PurchaseHistoryItem> list = new ArrayList<>();
        Cursor cursor = db.query(HISTORY_TABLE, HISTORY_COLUMNS, null, null, null, null, null);
        while (cursor.moveToNext()) {
            PurchaseState state = PurchaseState.valueOf(cursor.getInt(2));
            // History rows in any other state are skipped. The two signature arguments are empty
            // strings because the version-1 schema has no such columns.
            if(!(state == PurchaseState.PURCHASED || state == PurchaseState.REFUNDED))
                continue;
            list.add(new PurchaseManager.PurchaseHistoryItem(
                    cursor.getString(0),        // transaction id
                    cursor.getString(1),        // store item id
                    cursor.getString(4),        // payload data
                    "",                         // orig signature data
                    ""                          // orig signature
            ));

        }
        cursor.close();
        return list;
    }

    public final Collection<PurchaseManager.PurchasedItemInfo> getPurchasedItemList() {
        Collection<PurchaseManager.PurchasedItemInfo> list = new ArrayList<>();
        Cursor purchases = queryAllPurchasedItems();
        PurchaseManager.PurchasedItemInfo purchasedItemInfo;
        // There is one entry per purchased-table row, that is, per product whose last recount was
        // nonzero.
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
        // Only the payload of the row whose order id equals transaction_id changes. If no row
        // matches, nothing is written, and the counts are never touched.
        db.update(HISTORY_TABLE, values, ID_COLUMN + " = ?", new String[]{ String.valueOf(item.transaction_id) });
    }
}
