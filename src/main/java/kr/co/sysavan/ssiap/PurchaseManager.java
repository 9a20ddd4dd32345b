package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.ssiap.store.PurchaseStore;
import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.SsLogger;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager {

	/**
	 * Local broadcast actions sent by broadcastEventLocal; each intent carries store_item_id and,
	 * when cached store info exists, item_name, display_price and optionally price_value and
	 * currency_code.
	 */
	public static final String ACTION_PURCHASE_INITIATED_CHECKOUT = "kr.co.sysavan.ssiap.intent.INITIATED_CHECKOUT";
	public static final String ACTION_PURCHASE_CANCELED = "kr.co.sysavan.ssiap.intent.PURCHASE_CANCELED";
	public static final String ACTION_PURCHASE_SUCCESS = "kr.co.sysavan.ssiap.intent.PURCHASE_SUCCESS";

	/**
	 * Filled by loadStoreImpl on its first successful load and reused by every later call that
	 * needs the store-specific implementation.
	 */
	private static StoreImpl storeImpl =
		null;

	/**
	 * Outcome reported to onStoreActivityProcessing2; each listed error picks its own result
	 * message there, and any value without a case falls back to MSG_fail_etc.
	 */
	public static enum ResultCode {
		SUCCESS,
		SUCCESS_BUT_NO_PURCHASED_ITEM,
		ERROR_SYSTEM_ERROR,
		ERROR_MAINTENANCE,
		ERROR_TIMEOUT,
		ERROR_PURCHASE_CANCEL,
		ERROR_ETC,
		ERROR_PURCHASED_ALREADY
		;

	}
	
	/**
	 * Kind of request currently being run; None means idle, and only then do the public request
	 * methods proceed instead of re-posting.
	 */
	protected static enum RequestType {
		None,
		Purchase,
		RestoreAllFromMarket,
		Consume,
		;
	}

	/**
	 * Only SINGLE_PERMANENCY_ITEM entries from restored UIDs become owned in
	 * refreshPurchasedItems, and only items that are not COUNTABLE_ITEM are refused as already
	 * owned in dispatchRequest.
	 */
	public static enum ItemType {
		SINGLE_PERMANENCY_ITEM,
		COUNTABLE_ITEM,
	}

	public static enum Store {
		SKTStore,
		SamsungStore,
		AmazonStore,
		GoogleStoreV3,
		NStore,
		Xiaomi,
		Alipay,
	}

	/**
	 * User-facing texts; initMessages fills only the fields that are still null, so an app can
	 * assign its own strings before initialize. They may contain the {itemname} and {itemprice}
	 * placeholders.
	 */
	public static final class Messages {
		public static String MSG_check_bought_history;
		public static String MSG_processing_purchase;
		public static String MSG_complete_purchase;
		public static String MSG_canceled_purchase;
		public static String MSG_already_purchased;
		public static String MSG_succ_restore;
		public static String MSG_fail_restore;
		public static String MSG_fail_network;
		public static String MSG_fail_maintenance;
		public static String MSG_fail_etc;
		public static String MSG_confirm_purchase;
		public static String MSG_processing_consume;
	}

	/**
	 * Global switches read at call time: ConfirmBeforePurchase gates the confirmation dialog,
	 * TryRestoreWhenFirstPurchase queues a restore ahead of the first purchase, and
	 * AutoSetAppProperty_Paid controls the paid_user property.
	 */
	public static final class Config {
		public static boolean ConfirmBeforePurchase = true;
		public static boolean TryRestoreWhenFirstPurchase = true;
		@Deprecated
		public static boolean TestAlwasySuccessMode = false;
		public static String GoogleVendorPublicKey;
		@Deprecated
		public static final String GoogleVendorPublicKey_Sysavan = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhojf3kL5Vw4QXbzXHiCAoXKXm183yMouzXM5+xT9TKQBNynRQSoc07rFm4cGkucmfkxEhx8MjzlzqeDurjiYMDXzlN5umh6uIW4CU0AXYPf5bwOUzeO2bPBqWTj64piuDV/O1MqirT7ae9ezAhxlO1lGAPlV06wvYc2il76DbPD99hzulvpJYGMFziX3zI4wxUtbEe9GrBw872395Tvbl51q7xb1zDnMFHO3PFOf2FxUGyv75JyYOZ4r369dafhILzo7GvZQvz/pqlFickpOr9RsOEqoNjOH5EdyF4dXLoZZ4yM2llGTqYVpMiyPE0bcPEy50+FHW5z4ZufcVsjgjQIDAQAB";
		@Deprecated
		public static final String GoogleVendorPublicKey_SysavanAdult = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhe2JYF3KGFkjtCovoAuxLRx26fxV61i88EPKDRIPwnTO6BzpJNLxMJir/cDq1Sk4fzLdLvA8ImkAqPrmFlfA7MQ+nCP2LuqUI/MGfoPKrKw56MfOwhZfH26+GbpnHh92ZvivcdnzYcmz5RWz9ErDoi2EYUBx/jd00fDhqpPsFPxTAaBV9NmIEWRruy7fgCJAvqnQFiAzrXuEQ/2AvhTPhm+62VwKWUA3z776pen7a6dYvN0oaY7j2VT/le8tZAXnLaylsVUGca2eWoyr8/zPxOE+MFG76RcHKneqGeS4fAwrCqrGhopvUdJxGW3twu4X7jFoaf1BSwo8UIk2z9xKewIDAQAB";
		@Deprecated
		public static final String GoogleVendorPublicKey_SmartBooks = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsd9HHoT3tFNFzWP4wFHeWNIm3pUPO8BtpxE94uNm82cUedF272rlQ16T7J5QvMBOjyhX8u0JTi+aohlJV9znikwPoY79EWqiPT9eGKHiKAuJWTGX2NbYrJjptYRJ5IEJTPV76nHbu+qwuxKbqT2hQwEUfC03iAyQXkTC/CetTjYU2EE3v/9L/FJfnUboNm+ILISrGxopUqM08LyiPwigPFSyU9oiJS6XG/tRodOEE9psI5J7mBXXNpiGUDzTrlKVLq1Z269Wc+u/XSrKIur8G3evP49Pn5FyruS1sxyEUlMPt1xuqVgHfnoHnrkFl5LPnSp232hUqOCugp6vZ+yoOwIDAQAB";
		public static String SSAPI_PURCHASE_KEY = "nstore_purchase_list";
		public static String SKTAppID;
		public static boolean SamsungTestMode = false;
		public static boolean SamsungUsePurchaseVerify = false;
		public static boolean TstoreTestMode = false;
		public static boolean NStoreTestMode = false;
		public static String NStoreID;
		public static String SamsungGroupID;
		public static String Xiaomi_AppId;
		public static String Xiaomi_AppKey;
		public static boolean AutoSetAppProperty_Paid = true;
	}

	/**
	 * Purchase record as handed out by the database through getPurchasedHistoryList; fields are
	 * plain strings with no checks.
	 */
	public static class PurchaseHistoryItem {
		public String transaction_id;
		public String store_item_id;
		public String payload_data;
		public String market_payload_data;
		public String signature_data;

		public PurchaseHistoryItem(String transaction_id,
				String store_item_id, String payload_data,
				String market_payload_data, String signature_data) {
			super();
			this.transaction_id = transaction_id;
			this.store_item_id = store_item_id;
			this.payload_data = payload_data;
			this.market_payload_data = market_payload_data;
			this.signature_data = signature_data;
		}

	}
	
	/**
	 * Item type accepted by consumeItems; the copy constructor copies the five string references
	 * field by field.
	 */
	public static final class ConsumableItem extends PurchaseHistoryItem {

		public ConsumableItem(String transaction_id,
				String store_item_id, String payload_data,
				String market_payload_data, String signature_data) {
			super(transaction_id, store_item_id, payload_data,
					market_payload_data, signature_data);
		}
		
		public ConsumableItem(PurchaseHistoryItem item) {
			super(item.transaction_id, item.store_item_id, item.payload_data,
					item.market_payload_data, item.signature_data);
		}
		
	}

	/**
	 * Entry restored from preferences at initialize; mappingUID and mappingStoreItemID stay null
	 * until refreshPurchasedItems matches storedUID to a registered item.
	 */
	public static final class RestoredStoredUid {
		public String storedUID;
		public String appid;
		public String mappingUID;
		public String mappingStoreItemID;
		
		/**
		 * Two entries match when they are the same object or share appid and storedUID ignoring
		 * case; appid and storedUID on this side must be non-null for the comparison.
		 */
		@Override
		public boolean equals(Object o) {
			boolean eq = super.equals(o);
			if(!eq && o!= null && (o instanceof RestoredStoredUid)) {
				RestoredStoredUid item = (RestoredStoredUid) o;
				if(appid.equalsIgnoreCase(item.appid) && 
					storedUID.equalsIgnoreCase(item.storedUID)) {
					eq = true;
				} else {
					eq = false;
				}
			}
			return eq;
		}
		
		@Override
		public int hashCode() {
			return storedUID.hashCode();
		}
	}
	
	/**
	 * Ownership record; refreshPurchasedItems counts it as owned only while expired_date is after
	 * the current time, and MAX_DATE is used for entries meant not to expire.
	 */
	public static final class PurchasedItemInfo {
		public String store_item_id;
		public int item_quantity;
		public Date expired_date;
		public PurchasedItemInfo(String store_item_id, int item_quantity,
				Date expired_date) {
			super();
			this.store_item_id = store_item_id;
			this.item_quantity = item_quantity;
			this.expired_date = expired_date;
		}

	}
	
	/**
	 * Registered catalogue entry; item_uid is also keyed upper-cased in storeItemsByUid, and
	 * package_item_uids lists the UIDs that together make this item count as owned.
	 */
	public static class StoreItem {
		/* register parameter */
		public final String store_item_id;
		public final String item_uid;
		public final String item_name;
		public final String item_price;
		public final ItemType item_type;
		public ArrayList<String> package_item_uids = new ArrayList<String>();
		/**
		 * Filled from cached store info by registerStoreItem(StoreItem) and by the caching
		 * callback in queryStoreItemProductInfo; empty until then.
		 */
		public String item_name_from_store = "", item_price_from_store = "";

		public StoreItem(String store_item_id, String item_uid, String item_name,
				String item_price,
				ItemType item_type) {
			super();
			this.store_item_id = store_item_id;
			this.item_uid = item_uid;
			this.item_name = item_name;
			this.item_price = item_price;
			this.item_type = item_type;
		}

	}

	/**
	 * Snapshot of the item being bought; the constructor copies only the five final fields, so
	 * package_item_uids and the store-provided name and price start empty.
	 */
	public static final class ProcessingStoreItem extends StoreItem {
		public String transaction_id = null;
		public String developer_payload = null;

		public ProcessingStoreItem(StoreItem item) {
			super(item.store_item_id, item.item_uid, item.item_name, item.item_price,
					item.item_type);
		}
	}

	public static interface OnInvalidatePurchasedItemListListener {
		void onInvalidatePurchasedItemList();
	}

	public static interface OnStoreProcessListener {
		/**
		 * 
		 * @param resultCode
		 * @return true 이면 결과코드와 메시지를 기반으로 한 팝업을 표시함
		 */
		boolean OnCompleteStoreProcess(ResultCode resultCode);
	}
	
	public static interface OnConsumeItemListener {
		/**
		 * 
		 * @param success 결과 성공여부
		 * @param consumedItems 소비된 아이템 리스트
		 * @param notConsumedItems 소비되지 않은 아이템 리스트
		 * @return true 이면 결과코드와 메시지를 기반으로 한 팝업을 표시함
		 */
		boolean OnCompleteConsumeItem(boolean success, Collection<ConsumableItem> consumedItems, Collection<ConsumableItem> notConsumedItems);
	}
	
	public static interface OnQueryStoreItemInfoListener {
		void OnCompleteQueryStoreItemInfo(boolean success, Map<String, StoreItemInfo> storeInfoMap);
	}

	/**
	 * Store-reported price data; itemPriceAmountMicros is a decimal string of millionths of the
	 * currency unit, converted to a plain amount in broadcastEventLocal.
	 */
	public static final class StoreItemInfo {
		public final String itemName;
		public final String itemPrice;
		public final String itemPriceAmountMicros;
		public final String itemPriceCurrencyCode;
		
		public StoreItemInfo(String itemName, String itemPrice, String itemPriceAmountMicros, String itemPriceCurrencyCode) {
			super();
			this.itemName = itemName;
			this.itemPrice = itemPrice;
			this.itemPriceAmountMicros = itemPriceAmountMicros;
			this.itemPriceCurrencyCode = itemPriceCurrencyCode;
		}
		
	}

	/**
	 * Contract for the store-specific activity: dispatchRequest calls purchase, consume or
	 * restoreAll on it, while queryStoreItemProductInfo creates a bare instance only to call
	 * queryStoreItemInfo.
	 */
	protected interface StoreActivityHandler {
		public void purchase(ProcessingStoreItem spi, JSONObject extra);
		public void restoreAll();
		public void close();
		public void queryStoreItemInfo(Context c, Collection<String> storeItemIDs, OnQueryStoreItemInfoListener callback);
		public Activity getOwnActivity();
		public void showProgressBar(String msg);
		public void hideProgressBar();
		public boolean isShownProgressBar();
        public void consume(Collection<ConsumableItem> itemsToConsume);
	}
	
	/**
	 * SharedPreferences file holding the restore-history flag and the restored UID list read at
	 * initialize.
	 */
	protected static final String PREFS_NAME = "ssiap";
	protected static final String KEY_RESTORE_HISTORY = "restoreHistory";
	
	protected static final String KEY_RESTORE_FROM_SS_SERVER_HISTORY = "restoreFromSSServerHistory";
	protected static final String KEY_PURCHASED_LIST = "purchasedList";
	protected static final String KEY_RESTORE_ITEMS_FROM_SS_SERVER = "restoreItemsFromSSServer";
	static final String LOG_TAG = "PurchaseManager";
	
	/**
	 * Tokens replaced by replacePlaceholders in every message shown through the progress bar or
	 * dialogs.
	 */
	protected static final String PLACEHOLDER_ITEM_NAME = "{itemname}";
	protected static final String PLACEHOLDER_ITEM_PRICE = "{itemprice}";
	
	private static PurchaseManager instance;

	/**
	 * Catalogue keyed by store_item_id; storeItemsByUid holds the same items keyed by upper-cased
	 * item_uid so restored UIDs can be matched case-insensitively.
	 */
	private HashMap<String, StoreItem> storeItems = new HashMap<String, StoreItem>();
	private HashMap<String, StoreItem> storeItemsByUid = new HashMap<String, StoreItem>();
	/**
	 * Item of the current purchase, set by purchaseItem and read by dispatchRequest,
	 * replacePlaceholders and the purchase broadcasts.
	 */
	private ProcessingStoreItem processingStoreItem = null;
	/**
	 * Consume request state: a copy of the caller's items and a fresh list, both handed to
	 * OnConsumeItemListener when the request finishes.
	 */
	Collection<ConsumableItem> itemsToConsume = null;
	Collection<ConsumableItem> consumedItems = null;
	private JSONObject purchaseExtraData = null;
	private JSONObject processingExtraOutputData = null;
	/**
	 * Weakly held launching activity used by startNextRequest to start the store activity; it must
	 * be set and still alive whenever a request needs that launch.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<Activity> (null);
	
	/**
	 * Attached store activity, or null when none is attached; set through setStoreActivity and
	 * cleared by resetRequestState.
	 */
	StoreActivityHandler storeActivity = null;
	/**
	 * purchasedStoreItems is the unexpired union of realPurchasedItems and forciblyPurchasedItems,
	 * rebuilt in refreshPurchasedItems, and purchasedItemUids is derived from it.
	 */
	private HashMap<String, PurchasedItemInfo> purchasedStoreItems = new HashMap<String, PurchasedItemInfo>();
	private HashMap<String, PurchasedItemInfo> forciblyPurchasedItems = new HashMap<String, PurchasedItemInfo>();
	private HashMap<String, PurchasedItemInfo> realPurchasedItems = new HashMap<String, PurchasedItemInfo>();
	private HashSet<String> purchasedItemUids = new HashSet<String>();
	
	/**
	 * Main-looper handler used for every re-post, dispatch and close.
	 */
	private Handler handler = null;
	private RequestType requestType = RequestType.None;
	private Object requestData = null;
	/**
	 * Set once dispatchRequest has posted the current request, so repeated dispatch calls post it
	 * only once; cleared when a new request starts or the state resets.
	 */
	private boolean dispatchPending = false;
	
	private Application application = null;
	private Store publishingStore = null;
	private PurchaseStore database = null;
	private OnStoreProcessListener storeProcessCallback = null;
	private OnConsumeItemListener consumeCallback = null;

	/**
	 * FIFO queue of requests; startNextRequest takes index 0, and a purchase may queue a restore
	 * ahead of itself.
	 */
	private ArrayList<Pair<RequestType, Object>> pendingRequests =
		new ArrayList<Pair<RequestType, Object>>();
	
	private HashSet<RestoredStoredUid> restoredStoredUids = new HashSet<PurchaseManager.RestoredStoredUid>();
	
	/**
	 * Concurrent cache of store-reported item info, filled by the query callback and read by
	 * broadcasts and registration.
	 */
	private Map<String, StoreItemInfo> storeItemInfos = new ConcurrentHashMap<String, PurchaseManager.StoreItemInfo>();
	
	private OnInvalidatePurchasedItemListListener invalidateListener = null;
	
	private String appReceiptType = null;
	private Object appReceiptData = null;
	
	/**
	 * Called only from initialize; the refreshPurchasedItems here sees database and forcibly added
	 * items only, because the restored UID set and the catalogue are still empty at this point.
	 */
	private PurchaseManager(Application application, Store publishingStore) {
		this.application = application;
		this.publishingStore = publishingStore;

		handler = new Handler(Looper.getMainLooper());

		database = loadStoreImpl().createDB(this.application);
		
		this.refreshPurchasedItems();
	}
	
	private static void initMessages(Application application) {
		if (Messages.MSG_check_bought_history == null)
			Messages.MSG_check_bought_history = application.getString(R.string.ssiap_check_bought_history);
		if (Messages.MSG_processing_purchase == null)
			Messages.MSG_processing_purchase = application.getString(R.string.ssiap_processing_purchase);
		if (Messages.MSG_complete_purchase == null)
			Messages.MSG_complete_purchase = application.getString(R.string.ssiap_complete_purchase);
		if (Messages.MSG_canceled_purchase == null)
			Messages.MSG_canceled_purchase = application.getString(R.string.ssiap_canceled_purchase);
		if (Messages.MSG_already_purchased == null)
			Messages.MSG_already_purchased = application.getString(R.string.ssiap_already_purchased);
		if (Messages.MSG_succ_restore == null)
			Messages.MSG_succ_restore = application.getString(R.string.ssiap_succ_restore);
		if (Messages.MSG_fail_restore == null)
			Messages.MSG_fail_restore = application.getString(R.string.ssiap_fail_restore);
		if (Messages.MSG_fail_network == null)
			Messages.MSG_fail_network = application.getString(R.string.ssiap_fail_network);
		if (Messages.MSG_fail_maintenance == null)
			Messages.MSG_fail_maintenance = application.getString(R.string.ssiap_fail_maintenance);
		if (Messages.MSG_fail_etc == null)
			Messages.MSG_fail_etc = application.getString(R.string.ssiap_fail_etc);
		if (Messages.MSG_confirm_purchase == null)
			Messages.MSG_confirm_purchase = application.getString(R.string.ssiap_confirm_purchase);
		if (Messages.MSG_processing_consume == null)
			Messages.MSG_processing_consume= application.getString(R.string.ssiap_processing_consume);
	}
	
	/**
	 * Sends a local broadcast for a purchase event; an empty itemId sends nothing, and any
	 * exception is logged so the broadcast is dropped without reaching the caller.
	 */
	private void broadcastEventLocal(String act, String itemId) {
		SsLogger.i(LOG_TAG, "broadcastEventLocal act:" + act + " " + itemId);
		if(TextUtils.isEmpty(itemId)) {
			return;
		}
		try {
			Intent intent = new Intent(act);
			intent.putExtra("store_item_id", itemId);
			
			StoreItemInfo storeInfo = getStoreItemInfoFromStore(itemId);			
			if (storeInfo != null) {				
				intent.putExtra("item_name", storeInfo.itemName);
				intent.putExtra("display_price", storeInfo.itemPrice);
				
				if (!TextUtils.isEmpty(storeInfo.itemPriceAmountMicros) && !TextUtils.isEmpty(storeInfo.itemPriceCurrencyCode)) {
					// Micros are divided by one million, so 1990000 becomes price_value 1.99; a
					// non-numeric string throws here and is caught below.
					double priceMicros = Long.valueOf(storeInfo.itemPriceAmountMicros);
					double priceValue = priceMicros / 1000000;
					intent.putExtra("price_value", priceValue);
					intent.putExtra("currency_code", storeInfo.itemPriceCurrencyCode);
				}
			} 
			LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "", e);
		}
	}
	
	private void setStoreActivity(StoreActivityHandler handler) {
		storeActivity = handler;
	}

	/**
	 * Closes the database and drops the activity reference; the singleton itself stays, so a later
	 * initialize does not create a new one.
	 */
	public static void deinitialize() {
		if (instance != null)
			instance.releaseResources();
	}
	
	private void releaseResources() {
		currentActivity.clear();
		if (database != null)
			database.close();
	}
	
	@Deprecated
	private void restoreStoredUids() {
		
		restoredStoredUids.clear();
		
		SharedPreferences prefs =
				PurchaseManager.instance.application.getSharedPreferences(PurchaseManager.PREFS_NAME, Context.MODE_PRIVATE);
			String strJSON = prefs.getString(PurchaseManager.KEY_RESTORE_ITEMS_FROM_SS_SERVER, "[]");

			
			try {
				JSONArray jsonArr = new JSONArray(strJSON);
				
				for (int idx = 0; idx < jsonArr.length(); ++idx) {
					RestoredStoredUid item = new RestoredStoredUid();
					
					JSONObject jsonItem = jsonArr.getJSONObject(idx);
					item.appid = jsonItem.getString("appid");
					item.storedUID = jsonItem.getString("stored_uid");
					
					restoredStoredUids.add(item);
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "", e);
			}

	}
	
	private boolean isProgressBarShown() {
		if (storeActivity != null) {
			return storeActivity.isShownProgressBar();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the etcdata object inside a JSON developer payload, or null when the payload is
	 * null, not JSON, or lacks an etcdata object; parse errors are logged, not thrown.
	 */
	public static JSONObject getEtcDataFromDeveloperPayload(String developerPayload) {
		JSONObject etcData = null;
		if (developerPayload != null) {
			try {
				JSONObject json = new JSONObject(developerPayload);
				etcData = json.getJSONObject("etcdata");
			} catch (Exception e) {
				SsLogger.e(LOG_TAG, "getEtcData - parsing error", e);
			}
		}
		return etcData;
	}
	
	/**
	 * Writes etcData under the etcdata key and returns the re-serialised payload; a null or
	 * unparsable payload is returned unchanged.
	 */
	public static String setEtcDataToDeveloperPayload(String developerPayload, JSONObject etcData) {
		if (developerPayload != null) {
			try {
				JSONObject json = new JSONObject(developerPayload);
				json.put("etcdata", etcData);
				developerPayload = json.toString();
			} catch (Exception e) {
				SsLogger.e(LOG_TAG, "setEtcDataToDeveloperPayload - parsing error", e);
			}
		}
		return developerPayload;
	}
	
	/**
	 * Rebuilds purchasedItemUids from the owned store item ids: each registered owned item adds
	 * its item_uid and all its package UIDs, while owned ids with no registered item add nothing.
	 */
	private void refreshPurchasedUids() {
		purchasedItemUids.clear();
		final Set<String> purchasedStoreItemIds = getPurchasedStoreItemIds();
		for (String storeItemId : purchasedStoreItemIds) {
			StoreItem si = storeItems.get(storeItemId);
			if (null != si) {
				if (null != si.item_uid)
					purchasedItemUids.add(si.item_uid);
				purchasedItemUids.addAll(si.package_item_uids);
			}
		}
	}
	/**
	 * requestType goes back to None only in resetRequestState, so until that runs, purchase,
	 * restore and consume calls keep re-posting.
	 */
	private boolean hasPendingRequest() {
		return getRequestType() != RequestType.None;
	}

	/**
	 * Creates the singleton only on the first call and then loads restored UIDs from preferences.
	 * Every call re-runs the implementation's start-up hook and throws IllegalStateException when
	 * the implementation's publishing store differs from the one passed in.
	 */
	public static void initialize(Application application, Store publishingStore) {
		if (instance == null) {
			PurchaseManager.instance = new PurchaseManager(application, publishingStore);
			initMessages(application);
			
			{
				PurchaseManager im = PurchaseManager.inst();
				im.restoredStoredUids.clear();
				
				SharedPreferences prefs =
						im.application.getSharedPreferences(PurchaseManager.PREFS_NAME, Context.MODE_PRIVATE);
					// The stored value is a JSON array of objects with appid and stored_uid; a
					// missing key yields an empty array, and a malformed entry ends the loop,
					// keeping the entries read before it.
					String strJSON = prefs.getString(PurchaseManager.KEY_RESTORE_ITEMS_FROM_SS_SERVER, "[]");

					
					try {
						JSONArray jsonArr = new JSONArray(strJSON);
						
						for (int idx = 0; idx < jsonArr.length(); ++idx) {
							RestoredStoredUid item = new RestoredStoredUid();
							
							JSONObject jsonItem = jsonArr.getJSONObject(idx);
							item.appid = jsonItem.getString("appid");
							item.storedUID = jsonItem.getString("stored_uid");
							
							im.restoredStoredUids.add(item);
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, "", e);
					}
			}
		}
		StoreImpl impl = loadStoreImpl();
		impl.onInitializeFromApplciationStart(application);
		Store pubStore = impl.getPublishingStore();
		if (pubStore != publishingStore) {
			throw new IllegalStateException(String.format("Invalid library! ssiap::initialize %s != %s", publishingStore.name(), pubStore.name()));
		}
	}
	

	public static PurchaseManager inst() {
		return instance;
	}
	
	/* Properties */
	private RequestType getRequestType() {
		return requestType;
	}

	/* Methods */

	private void startNextRequest() {
		// Pops the head of pendingRequests, which must not be empty, and makes it the current
		// request. An attached store activity gets it dispatched at once; otherwise the store
		// activity class is started from currentActivity without a transition animation.
		final Pair<RequestType, Object> pendingRequest =
			pendingRequests.get(0);
		pendingRequests.remove(0);

		StoreImpl impl = loadStoreImpl(); 
		Intent intent = new Intent(currentActivity.get(), impl.getStoreActivityClass(application));
		requestType = pendingRequest.first;
		requestData = pendingRequest.second;
		// Cleared so dispatchRequest posts this new request even if the previous one had already
		// been dispatched.
		dispatchPending = false;
		
		if (storeActivity != null) {
			dispatchRequest();
		} else {
			currentActivity.get().startActivity(intent);
			currentActivity.get().overridePendingTransition(0, 0);
		}
	}

	private void enqueueRestoreAll() {
		pendingRequests.add(new Pair<PurchaseManager.RequestType, Object>(RequestType.RestoreAllFromMarket, null));
	}
	
	/**
	 * Owned UIDs end up empty too, because no registered item is left to map owned store ids to
	 * UIDs.
	 */
	public void clearRegisteredStoreItems() {
		storeItems.clear();
		storeItemsByUid.clear();
		refreshPurchasedUids();
	}
	
	/**
	 * Posted to the main looper, so it can be called from any thread; nothing happens if no store
	 * activity is attached when the runnable runs.
	 */
	public void closeStoreActivity() {	
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (storeActivity != null) {
					storeActivity.close();
				}
				
			}
		});
	}
	
	/**
	 * Retries every 200 ms while a request is active or when called off the main thread. Once
	 * idle, it copies the items, starts an empty consumed list and runs a Consume request; the
	 * callback later receives the consumed list and the copied list as its two collections.
	 */
	public void consumeItems(final Collection<ConsumableItem> itemsToConsume, final OnConsumeItemListener callback) {
		if(hasPendingRequest() || !isOnMainThread()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					consumeItems(itemsToConsume, callback);
				}
			}, 200);
		} else {
			SsLogger.i(LOG_TAG, "consumeItems cnt:" + itemsToConsume.size());
			this.consumeCallback = callback;
			this.itemsToConsume = new ArrayList<ConsumableItem>(itemsToConsume);
			this.consumedItems = new ArrayList<ConsumableItem>();
			pendingRequests.add(new Pair<PurchaseManager.RequestType, Object>(RequestType.Consume, null));
			startNextRequest();
		}
	}
	

	/**
	 * Returns to idle and throws if requests are still queued. The progress bar is hidden before
	 * the store activity reference is dropped, since hideProgressBar2 needs that reference.
	 */
	protected void resetRequestState() {
		if (pendingRequests.size() > 0)
			throw new IllegalStateException("bug");
		this.requestType = RequestType.None;
		hideProgressBar2();
		this.dispatchPending = false;
		this.storeActivity = null;
	}

	@Override
	protected void finalize() throws Throwable {
		releaseResources();
		super.finalize();
	}
	
	public Object getAppReceiptData() {
		return appReceiptData;
	}
	
	public String getAppReceiptType() {
		return appReceiptType;
	}

	public PurchaseStore getDatabase() {
		return database;
	}

	public JSONObject getProcessingExtraOutputData() {
		return processingExtraOutputData;
	}
	
	public ProcessingStoreItem getProcessingStoreItem() {
		return processingStoreItem;
	}

	public Store getPublishingStore() {
		return publishingStore;
	}
	
	@Deprecated
	public Collection<PurchaseHistoryItem> getPurchasedHistoryItemList() {
		return database.getPurchasedHistoryList();
	}
	
	/**
	 * 구매한 아이템의 item uid 리스트를 리턴해준다.
	 */
	public Set<String> getPurchasedItemUIDs() {
		// These getters return copies, so callers cannot change the internal sets.
		return new HashSet<String>(purchasedItemUids);
	}
	
	public Set<String> getPurchasedStoreItemIds() {
		return new HashSet<String>(purchasedStoreItems.keySet());
	}
	
	public Set<PurchasedItemInfo> getPurchasedStoreItemInfos() {
		return new HashSet<PurchasedItemInfo>(purchasedStoreItems.values());
	}
	
	public Set<String> getRealPurchasedStoreItemIds() {
		return new HashSet<String>(realPurchasedItems.keySet());
	}
	
	public StoreItem getStoreItem(String storeItemId) {
		return storeItems.get(storeItemId);
	}
	
	public StoreItemInfo getStoreItemInfoFromStore(String storeItemId) {
		return storeItemInfos.get(storeItemId);
	}
	
	public ArrayList<ConsumableItem> getUnconsumedPurchaseItem() {
		return database.getUnconsumedPurchaseItem();
	}
	
	public boolean hasRestoreAllHistory() {
		return hasRestoreFromMarketHistory();
	}

	/**
	 * Read from preferences on each call; set by markRestoreFromMarketHistoryFlag after a
	 * successful restore.
	 */
	public boolean hasRestoreFromMarketHistory() {
		return PurchaseManager.instance.application.getSharedPreferences(PurchaseManager.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PurchaseManager.KEY_RESTORE_HISTORY, false);
	}
	
	private static boolean isOnMainThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}
	
	public boolean isPurchasedItemByItemUID(String itemUid) {
		return purchasedItemUids.contains(itemUid);
	}


	/**
	 * Owned when the store id is in the unexpired set, when the item's own UID is owned, or when
	 * every one of its package UIDs is owned. For a package of three UIDs with two owned, 2 != 3
	 * so it is not owned; an empty package never qualifies.
	 */
	public boolean isPurchasedItemByStoreItemID(String storeItemId) {
		boolean purchased = purchasedStoreItems.containsKey(storeItemId);
		if (!purchased) {
			StoreItem item = storeItems.get(storeItemId);
			purchased = isPurchasedItemByItemUID(item.item_uid);
			if (!purchased) {
				int nPackageItems = 0;
				for (String ic : item.package_item_uids)
					if (isPurchasedItemByItemUID(ic))
						++nPackageItems;
				if (nPackageItems > 0 && nPackageItems == item.package_item_uids
						.size())
					purchased = true;
			}
		}
		return purchased;
	}

	
	public void markRestoreFromMarketHistoryFlag(boolean v) {
		SharedPreferences prefs =
			instance.application.getSharedPreferences(PurchaseManager.PREFS_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before the next queued request
		// starts.
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PurchaseManager.KEY_RESTORE_HISTORY, v);
		editor.commit();
	}
	
	public void purchaseItem(String storeItemId) {
		purchaseItem(storeItemId, null, null);
	}
	
	public void purchaseItem(String storeItemId, 
			OnStoreProcessListener callback, JSONObject extraData) {
		purchaseItem(storeItemId, callback, extraData, null);
	}
	
	/**
	 * Throws for an unregistered id before any retry. Once idle on the main thread it records the
	 * callback, item and extra data, queues a restore ahead of the purchase when no restore has
	 * succeeded yet and TryRestoreWhenFirstPurchase is on, and starts the first queued request.
	 */
	public void purchaseItem(final String storeItemId,
			final OnStoreProcessListener callback, final JSONObject extraData,
			final JSONObject extraOutputData) {
		StoreItem item = storeItems.get(storeItemId);
		if (null == item)
			throw new IllegalStateException("not registered store item");
		if (hasPendingRequest() || !isOnMainThread()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					purchaseItem(storeItemId, callback, extraData, extraOutputData);
				}
			}, 200);
		} else {
			SsLogger.i(LOG_TAG, "purchaseItem() pid: " + storeItemId);
			storeProcessCallback = callback;
			processingStoreItem = new ProcessingStoreItem(item);
			purchaseExtraData = extraData;
			processingExtraOutputData = extraOutputData;
			
			// Shown only when a store activity is already attached; placeholders are filled from
			// the item just recorded.
			showProgressBar2(Messages.MSG_processing_purchase);
			
			// With a restore queued first, startNextRequest runs the restore and
			// onStoreActivityProcessing2 starts the purchase only if the restore succeeds.
			if (!hasRestoreAllHistory() && Config.TryRestoreWhenFirstPurchase) {
				enqueueRestoreAll();
			}
			
			broadcastEventLocal(ACTION_PURCHASE_INITIATED_CHECKOUT, storeItemId);
			
			pendingRequests.add(new Pair<PurchaseManager.RequestType, Object>(RequestType.Purchase, null));
			startNextRequest();
		}
	}

	/**
	 * On the main thread, a bare instance of the store activity class runs the query, and results
	 * are cached in storeItemInfos and copied into matching registered items before the caller's
	 * callback runs. A failure to create or run it reports false with a null map. Off the main
	 * thread it re-posts after 200 ms through the overload that uses the application context, so
	 * the given context is not reused.
	 */
	public void queryStoreItemProductInfo(Context context, final Collection<String> storeItemIDs,
			final OnQueryStoreItemInfoListener callback) {
		if (isOnMainThread()) {
			OnQueryStoreItemInfoListener cachingCallback = new OnQueryStoreItemInfoListener() {
				
				@Override
				public void OnCompleteQueryStoreItemInfo(boolean success,
						Map<String, StoreItemInfo> storeInfos) {
					if (success) {
						storeItemInfos.putAll(storeInfos);
						for (String item_id : storeInfos.keySet()) {
							StoreItem si = storeItems.get(item_id);
							StoreItemInfo info = storeInfos.get(item_id);
							if (si != null && info != null) {
								si.item_name_from_store = info.itemName;
								si.item_price_from_store = info.itemPrice;
							}
						}
					}
					if (callback != null) {
						callback.OnCompleteQueryStoreItemInfo(success, storeInfos);
					}
				}
			};
			
			try {
				StoreImpl impl = loadStoreImpl();
				StoreActivityHandler act = (StoreActivityHandler) impl.getStoreActivityClass(application).newInstance();
				act.queryStoreItemInfo(context, storeItemIDs, cachingCallback);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Not supported yet"); 
				if (callback != null) {
					callback.OnCompleteQueryStoreItemInfo(false, null);
				}
			}
		} else {	
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					queryStoreItemProductInfo(storeItemIDs, callback);
				}
			}, 200);
		}
	}

	public void queryStoreItemProductInfo(Collection<String> storeItemIDs,
			OnQueryStoreItemInfoListener callback) {
		queryStoreItemProductInfo(application.getApplicationContext(), storeItemIDs, callback);
	}

	public void queryStoreItemProductInfo(OnQueryStoreItemInfoListener callback) {
		queryStoreItemProductInfo(storeItems.keySet(), callback);
	}

	/**
	 * Skips null items and empty ids; item_uid must be non-null since it is upper-cased for the
	 * UID map. Unlike the single-item form it copies no cached store name or price, and owned UIDs
	 * are recomputed once at the end.
	 */
	public void registerStoreItem(Collection<StoreItem> items) {
		for (StoreItem item : items) {
			if (item == null || item.store_item_id == null || item.store_item_id.equals("")) {
				continue;
			}
			storeItems.put(item.store_item_id, item);
			storeItemsByUid.put(item.item_uid.toUpperCase(Locale.US), item);
			SsLogger.d(LOG_TAG, "Register store_item_id: " + item.store_item_id + " item_uid: " + item.item_uid);
			for (int idx = 0; idx < item.package_item_uids.size(); ++idx) {
				SsLogger.d(LOG_TAG, "   - item_uid: " + item.package_item_uids.get(idx));
			}
		}
		refreshPurchasedUids();
	}
	
	/**
	 * Copies any cached store name and price into the item, then registers it and recomputes owned
	 * UIDs; an item with a null or empty id is ignored without a recompute.
	 */
	public void registerStoreItem(StoreItem item) {
		if (item != null && item.store_item_id != null && !item.store_item_id.equals("")) {
			StoreItemInfo storeInfo = storeItemInfos.get(item.store_item_id);
			if (storeInfo != null) {
				item.item_name_from_store = storeInfo.itemName;
				item.item_price_from_store = storeInfo.itemPrice;
			}

			storeItems.put(item.store_item_id, item);
			storeItemsByUid.put(item.item_uid.toUpperCase(Locale.US), item);
			SsLogger.d(LOG_TAG, "Register store_item_id: " + item.store_item_id + " uid: " + item.item_uid +" name: " + item.item_name + " price: " + item.item_price + " type: " + item.item_type);
			for (int idx = 0; idx < item.package_item_uids.size(); ++idx) {
				SsLogger.d(LOG_TAG, "   - item_uid: " + item.package_item_uids.get(idx));
			}
			refreshPurchasedUids();
		}
	}

	public void restoreAllItems() {
		restoreAllItems(null);
	}
	
	/**
	 * Same 200 ms retry rule as purchaseItem; once idle it queues a single restore and starts it,
	 * and the callback replaces any previous one.
	 */
	public void restoreAllItems(final OnStoreProcessListener callback) {
		if (hasPendingRequest() || !isOnMainThread()) {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					restoreAllItems(callback);					
				}
			}, 200);
		} else {
			storeProcessCallback = callback;
			enqueueRestoreAll();
			startNextRequest();
		}
	}

	/**
	 * Replaces the weak reference, so the previous activity is no longer used for launching.
	 */
	public void setCurrentActivity(Activity activity) {
		currentActivity =
			new WeakReference<Activity> (activity);
	}
	
	public void setOnInvalidatePurchasedItemListListener(
			OnInvalidatePurchasedItemListListener l) {
		invalidateListener = l;
	}

	

	@Deprecated
	public void updateEtcDataInPurchasedHistoryItem(PurchaseHistoryItem pi) {
		this.database.updateEtcDataInPurchasedHistoryItem(pi);
	}

	protected final void hideProgressBar2() {
		if (storeActivity != null)
			storeActivity.hideProgressBar();
	}

	/**
	 * Placeholders are resolved before the check, from whatever item is currently processing.
	 */
	protected final void showProgressBar2(String msg) {
		msg = replacePlaceholders(msg);
		if (storeActivity != null)
			storeActivity.showProgressBar(msg);
	}

	final void setAppReceipt(String type, Object data) {
		Log.i(LOG_TAG, "setAppReceiptForPinkfongID " + type);
		Log.i(LOG_TAG, "data : " + data);
		appReceiptType = type;
		appReceiptData = data;
	}
	
	/**
	 * Completion entry point for the store side. A successful restore sets the restore flag and,
	 * if a request is queued behind it, starts that and returns without notifying anyone.
	 * Otherwise the queue is dropped, the matching listener runs and its return value decides
	 * whether a result dialog follows; purchase success or cancel is also broadcast locally.
	 */
	protected final void onStoreActivityProcessing2(ResultCode code, String extra) {
		SsLogger.d(LOG_TAG, "onStoreActivityProcessing(): " + code);
		boolean bFinished = true;
		switch (requestType) {
		case Consume: {
			bFinished = true;
			break;
		}
		case Purchase:
			break;
		case RestoreAllFromMarket:
			if (ResultCode.SUCCESS == code ||
					ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM == code) {
				markRestoreFromMarketHistoryFlag(true);
				if (pendingRequests.size() > 0) {
					startNextRequest();
					return;
				}

			}
			bFinished = true;
			break;
		// None means no request is active, so a report arriving then is ignored without a dialog
		// or callback.
		case None:
			return;
		default:
			throw new IllegalStateException("not implemented for request type" + requestType);

		}
		
		hideProgressBar2();
		
		// Dropping the queue means a purchase queued behind a failed restore is never started.
		pendingRequests.clear();
		
		if (requestType == RequestType.Consume) {
			if (consumeCallback != null) {
				// The listener is cleared after one call, so each request notifies it once.
				bFinished =
					consumeCallback.OnCompleteConsumeItem(
							(ResultCode.SUCCESS == code), consumedItems, itemsToConsume);
				consumeCallback = null;
			}
		} else {
			if (storeProcessCallback != null) {
				bFinished =
					storeProcessCallback.OnCompleteStoreProcess(code);
				storeProcessCallback = null;
			}
			
			if (requestType == RequestType.Purchase) {
				if (code == ResultCode.SUCCESS) {
					broadcastEventLocal(ACTION_PURCHASE_SUCCESS, processingStoreItem.store_item_id);
				} else if (code == ResultCode.ERROR_PURCHASE_CANCEL) {
					broadcastEventLocal(ACTION_PURCHASE_CANCELED, processingStoreItem.store_item_id);
				}
			}
		}

		// Example: a Purchase ending in ERROR_TIMEOUT shows MSG_fail_network, and that dialog
		// closes the store activity when confirmed or cancelled.
		if (bFinished) {
			if (code == ResultCode.SUCCESS) {
				// On Consume success the extra passed in is kept, so a null or empty extra closes
				// the activity without a dialog.
				if (requestType == RequestType.Purchase)
					extra = Messages.MSG_complete_purchase;
				else if (requestType == RequestType.RestoreAllFromMarket)
					extra = Messages.MSG_succ_restore;
				else if (requestType != RequestType.Consume)
					throw new IllegalStateException("No implemented! bug");
			} else {
					switch (code) {
					case ERROR_PURCHASE_CANCEL:
						extra = Messages.MSG_canceled_purchase;
						break;
					case SUCCESS_BUT_NO_PURCHASED_ITEM:
						extra = Messages.MSG_fail_restore;
						break;
					case ERROR_TIMEOUT:
						extra = Messages.MSG_fail_network;
						break;
					case ERROR_MAINTENANCE:
						extra = Messages.MSG_fail_maintenance;
						break;
					case ERROR_PURCHASED_ALREADY:
						// Ownership is re-read from all sources before the user is told the item
						// is already owned.
						refreshPurchasedItems();
						extra = Messages.MSG_already_purchased;
						break;
						
					default:
						extra = Messages.MSG_fail_etc;
						break;
					}
			}
			
			if (extra != null && extra.length() > 0) {
				showConfirmAlertDlg(extra, closeStoreActivityRunnable);
			} else {
				closeStoreActivity();
			}
		}
	}
	
	/**
	 * Shared close action passed to result dialogs so confirming or cancelling closes the store
	 * activity.
	 */
	final Runnable closeStoreActivityRunnable = new Runnable() {
		
		@Override
		public void run() {
			closeStoreActivity();
		}
	};
	
	/**
	 * Forced items are owned with quantity 1 until MAX_DATE, but they stay out of
	 * realPurchasedItems and so out of the purchased_item_ids and paid_user properties.
	 */
	public final void addPurchasedItemForciblyByStoreItemId(Collection<String> store_item_ids) {
		for (String storeItemId : store_item_ids) {
			PurchasedItemInfo pi = new PurchasedItemInfo(storeItemId, 1, PurchaseStore.MAX_DATE);
			forciblyPurchasedItems.put(pi.store_item_id, pi);
		}
		
		refreshPurchasedItems();
	}
	
	public final void addPurchasedItemForciblyByStoreItemId(String store_item_id) {
		PurchasedItemInfo pi = new PurchasedItemInfo(store_item_id, 1, PurchaseStore.MAX_DATE);
		forciblyPurchasedItems.put(pi.store_item_id, pi);
		
		refreshPurchasedItems();
	}

	/**
	 * Fills {itemname} and {itemprice} from the current processing item, or with empty strings
	 * when none; for example "Buy {itemname}?" with item_name Gold gives "Buy Gold?". text must be
	 * non-null.
	 */
	protected final String replacePlaceholders(String text) {
			String itemName = "", itemPrice = "";
			if (processingStoreItem != null) {
				itemName = processingStoreItem.item_name;
				itemPrice = processingStoreItem.item_price;
			}
			return text.replace(PLACEHOLDER_ITEM_NAME, itemName)
					   .replace(PLACEHOLDER_ITEM_PRICE, itemPrice);
	}
	
	/**
	 * Rebuilds ownership in a fixed order: restored UIDs first, then database rows overwrite the
	 * same store ids, then forcibly added items overwrite both, and only entries whose expiry is
	 * after now are kept.
	 */
	protected final void refreshPurchasedItems() {
		purchasedStoreItems.clear();
		realPurchasedItems.clear();
		
		Collection<PurchasedItemInfo> dbItems = database.getPurchasedItemList();

		
		for (RestoredStoredUid item : restoredStoredUids) {
			// Matching ignores case because storeItemsByUid keys are upper-cased with Locale.US;
			// UIDs with no registered item are logged and skipped.
			String uid = item.storedUID.toUpperCase(Locale.US);
			StoreItem storeItem = storeItemsByUid.get(uid);
			if (storeItem == null) {
				Log.e(LOG_TAG, "storedUID : " + uid + " is not registered.");
				continue;
			}
			
			// The first successful match is stored on the entry, so later refreshes reuse that
			// mapping even if the catalogue changes.
			if (item.mappingUID == null) {
				item.mappingUID = storeItem.item_uid;
				item.mappingStoreItemID = storeItem.store_item_id;
			}
			
			// Restored UIDs grant non-expiring ownership only to single permanent items; countable
			// items are not restored this way.
			if (storeItem.item_type == ItemType.SINGLE_PERMANENCY_ITEM) {
				PurchasedItemInfo pi = new PurchasedItemInfo(item.mappingStoreItemID, 1, PurchaseStore.MAX_DATE);
				
				realPurchasedItems.put(pi.store_item_id, pi);
			}
		}
		
		for (PurchasedItemInfo pi : dbItems) {
			realPurchasedItems.put(pi.store_item_id, pi);
		}
		
		HashMap<String, PurchasedItemInfo> purchasedItems = new HashMap<String, PurchasedItemInfo>();
		purchasedItems.putAll(realPurchasedItems);
		// Put last, so a forced entry replaces a real one with the same id in the merged view.
		purchasedItems.putAll(forciblyPurchasedItems);
		Date current = new Date();
		// An item expiring exactly now counts as expired, since after() is strict.
		for (PurchasedItemInfo pi : purchasedItems.values() ) {
			if (pi.expired_date.after(current)) {
				purchasedStoreItems.put(pi.store_item_id, pi);
			}
		}
		
		refreshPurchasedUids();
 
		// The listener and the property sync run on every refresh, including the one in the
		// constructor.
		if (invalidateListener != null) {
			invalidateListener.onInvalidatePurchasedItemList();
		}
		
		syncPurchasedAppProperty();		
	}
	
	/**
	 * Publishes the real purchased ids as a JSON array string; ids a and b give a two-element
	 * array and paid_user becomes paid, while no ids give [] and free. Errors are logged only.
	 */
	private void syncPurchasedAppProperty() {
		try {
			final Set<String> realPurchasedStoreItemIds = getRealPurchasedStoreItemIds();
			final JSONArray jsonArr = new JSONArray(realPurchasedStoreItemIds);			
			AppProperties.setAppProperty(application, "purchased_item_ids", jsonArr.toString());
			if(Config.AutoSetAppProperty_Paid) {
				AppProperties.setAppProperty(application, "paid_user", jsonArr.length() > 0 ? "paid" : "free");
			}
		}
		catch(Exception e) {
			SsLogger.e(LOG_TAG, "", e);
		}
	}

	/**
	 * Loads one fixed implementation class name by reflection and caches the instance; without
	 * that class, or if its no-arg constructor fails, every call throws IllegalStateException.
	 */
	private static StoreImpl loadStoreImpl() {
		if (storeImpl != null)
			return storeImpl;
		
    	String implClsName = null;
    	try {
    		Class<?> implCls = Class.forName("kr.co.sysavan.ssiap.StoreImpl_Main");
    		if (implCls != null) {
    			implClsName = implCls.getName();
    		}
    	} catch (ClassNotFoundException e) {
    	}
    	if (implClsName == null) {
    		throw new IllegalStateException("Import sub ssiap_??? library");
    	}
    	try {
			storeImpl = (StoreImpl) Class.forName(implClsName).getConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
    	return storeImpl;
	}
	
	/**
	 * Posts the current request to the main looper at most once per request. Consume and
	 * RestoreAllFromMarket go straight to the store activity, which must be attached by the time
	 * the runnable runs.
	 */
	protected final void dispatchRequest() {
		if (requestType == RequestType.None || dispatchPending)
			return;
		dispatchPending = true;
		
		handler.post(new Runnable() {

			@Override
			public void run() {
				
				switch (requestType) {
				case None:
					
					break;
				case Purchase: {
					// The progress bar is hidden before the already-owned check, the dialog or the
					// purchase call.
					hideProgressBar2();
					
					// An owned non-countable item is reported as ERROR_PURCHASED_ALREADY through a
					// further post, so completion handling runs after this runnable has returned.
					if (processingStoreItem.item_type != ItemType.COUNTABLE_ITEM &&
							PurchaseManager.this.isPurchasedItemByStoreItemID(PurchaseManager.this.processingStoreItem.store_item_id)) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								onStoreActivityProcessing2(ResultCode.ERROR_PURCHASED_ALREADY, null);
							}
						});
					} else if (Config.ConfirmBeforePurchase) {
						final String strMessage = replacePlaceholders(Messages.MSG_confirm_purchase);
						final AlertDialog.Builder dlg =
							new AlertDialog.Builder(storeActivity.getOwnActivity())
							.setTitle(R.string.ssiap_popup_title_confirm)
							.setMessage(strMessage)
							.setOnCancelListener(new OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancel and No both log pay_btn_cancel with the item UID and
									// close the store activity without reporting a result through
									// onStoreActivityProcessing2.
									try {
										JSONObject logData =  new JSONObject();
										logData.put("event","pay_btn_cancel");
										logData.put("uid", PurchaseManager.this.processingStoreItem.item_uid);
										logData.put("time", WebLog.getStringTime());
										WebLog.inst().addLog(logData.toString());
									} catch (JSONException e) {
										SsLogger.e(LOG_TAG, "", e);
									}
									closeStoreActivity();
								}
							})
							.setNegativeButton(R.string.ssiap_btn_no, new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										JSONObject logData =  new JSONObject();
										logData.put("event","pay_btn_cancel");
										logData.put("uid", PurchaseManager.this.processingStoreItem.item_uid);
										logData.put("time", WebLog.getStringTime());
										WebLog.inst().addLog(logData.toString());
									} catch (JSONException e) {
										SsLogger.e(LOG_TAG, "", e);
									}
									closeStoreActivity();
								}
							})
							.setPositiveButton(R.string.ssiap_btn_yes,
									new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Yes logs pay_btn_ok; a logging failure is caught, so the
									// purchase still starts.
									try {
										JSONObject logData =  new JSONObject();
										logData.put("event","pay_btn_ok");
										logData.put("uid", PurchaseManager.this.processingStoreItem.item_uid);
										logData.put("time", WebLog.getStringTime());
										WebLog.inst().addLog(logData.toString());
									} catch (JSONException e) {
										SsLogger.e(LOG_TAG, "", e);
									}
									
									storeActivity.purchase(
											PurchaseManager.this.processingStoreItem,
											PurchaseManager.this.purchaseExtraData);
								}
							});
						dlg.show();
					} else {
						storeActivity.purchase(
								PurchaseManager.this.processingStoreItem, PurchaseManager.this.purchaseExtraData);
					}
				break;
				}
				case Consume:
					storeActivity.consume(itemsToConsume);
					break;
				case RestoreAllFromMarket:
					storeActivity.restoreAll();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Shows a one-button dialog on the store activity with placeholders filled; confirm and cancel
	 * both run onClosed. With no store activity attached nothing is shown and onClosed never runs.
	 */
	public void showConfirmAlertDlg(String message, final Runnable onClosed) {
		message = replacePlaceholders(message);
		if (storeActivity != null) {
			final Activity activity = storeActivity.getOwnActivity();
			
			final AlertDialog.Builder builder;
			builder =
				new AlertDialog.Builder(activity)
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (onClosed != null)
								onClosed.run();
						}
					})
					.setTitle(activity.getString(R.string.ssiap_popup_title_confirm))
					.setMessage(message)
					.setPositiveButton(activity.getString(R.string.ssiap_btn_confirm), new OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (onClosed != null)
								onClosed.run();
						}
					});
			
			builder.show();
		}
	}

}
