// Stand-in for the Google Play billing store screen: cancels every purchase, owns nothing and knows no product unless a test's own call says otherwise.
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.ssiap.PurchaseManager.ConsumableItem;
import kr.co.sysavan.ssiap.PurchaseManager.OnQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.ProcessingStoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfo;
import kr.co.sysavan.ssiap.purchase.PurchaseStates.PurchaseState;
import kr.co.sysavan.ssiap.store.PurchaseDbStore;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity_Main extends Activity implements PurchaseManager.StoreActivityHandler {

	private static ResultCode nextPurchaseResult = null;
	private static List<String> ownedItems = new ArrayList<String>();
	private static Map<String, StoreItemInfo> catalogue = null;
	private static int orderCount = 0;

	private boolean progressShown = false;

	/** Answers only the next purchase with this code (an error code also fails the next restore); with none set a purchase is cancelled. */
	public static void setNextPurchaseResult(ResultCode code) {
		nextPurchaseResult = code;
	}

	/** Store item ids the account owns; restoreAll records them. */
	public static void setOwnedItems(String... storeItemIds) {
		ownedItems = new ArrayList<String>(Arrays.asList(storeItemIds));
	}

	/** Product info by store item id; null means the store answers no product info. */
	public static void setCatalogue(Map<String, StoreItemInfo> storeItemInfos) {
		catalogue = storeItemInfos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PurchaseManager.inst().storeActivity = this;
		PurchaseManager.inst().dispatchRequest();
	}

	@Override
	public void purchase(ProcessingStoreItem spi, JSONObject extra) {
		PurchaseManager pm = PurchaseManager.inst();
		// With no result set, every purchase is cancelled in this stub, and no Google Play
		// purchase screen is shown.
		ResultCode code = nextPurchaseResult == null ? ResultCode.ERROR_PURCHASE_CANCEL : nextPurchaseResult;
		nextPurchaseResult = null;
		if (code == ResultCode.SUCCESS) {
			spi.transaction_id = "order." + (++orderCount);
			spi.developer_payload = extra == null ? "" : extra.toString();
			String receipt = record(spi.transaction_id, spi.store_item_id, spi.developer_payload);
			JSONObject output = pm.getProcessingExtraOutputData();
			if (output != null) {
				try {
					output.put("receipt", receipt);
					// In this stub the signature is empty; Google Play signs its purchase data
					// with the app's key.
					output.put("signature", "");
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			pm.refreshPurchasedItems();
		}
		pm.onStoreActivityProcessing2(code, null);
	}

	@Override
	public void restoreAll() {
		PurchaseManager pm = PurchaseManager.inst();
		if (nextPurchaseResult != null && nextPurchaseResult != ResultCode.SUCCESS) {
			ResultCode error = nextPurchaseResult;
			nextPurchaseResult = null;
			pm.onStoreActivityProcessing2(error, null);
			return;
		}
		// In this stub a restore records the ownedItems list under made-up order ids instead of
		// asking Google Play for the account's purchases.
		for (String storeItemId : ownedItems) {
			record("restored." + storeItemId, storeItemId, "");
		}
		pm.refreshPurchasedItems();
		pm.onStoreActivityProcessing2(ownedItems.isEmpty() ? ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM : ResultCode.SUCCESS, null);
	}

	/** Writes a purchased row and returns its purchase data. */
	private static String record(String orderId, String storeItemId, String payload) {
		long time = System.currentTimeMillis();
		// Google Play's purchase data also carries packageName, purchaseState and purchaseToken;
		// this JSON has only these four fields.
		JSONObject json = new JSONObject();
		try {
			json.put("orderId", orderId);
			json.put("productId", storeItemId);
			json.put("purchaseTime", time);
			json.put("developerPayload", payload);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		((PurchaseDbStore) PurchaseManager.inst().getDatabase()).updatePurchase(orderId, storeItemId, PurchaseState.PURCHASED, time, payload, json.toString(), "");
		return json.toString();
	}

	@Override
	public void consume(Collection<ConsumableItem> itemsToConsume) {
		PurchaseManager pm = PurchaseManager.inst();
		PurchaseDbStore db = (PurchaseDbStore) pm.getDatabase();
		for (ConsumableItem item : new ArrayList<ConsumableItem>(itemsToConsume)) {
			db.deletePurchase(item.transaction_id, item.store_item_id);
			pm.itemsToConsume.remove(item);
			pm.consumedItems.add(item);
		}
		pm.refreshPurchasedItems();
		pm.onStoreActivityProcessing2(ResultCode.SUCCESS, null);
	}

	@Override
	public void queryStoreItemInfo(Context c, Collection<String> storeItemIDs, OnQueryStoreItemInfoListener callback) {
		if (catalogue == null) {
			callback.OnCompleteQueryStoreItemInfo(false, null);
			return;
		}
		Map<String, StoreItemInfo> infos = new HashMap<String, StoreItemInfo>();
		for (String id : storeItemIDs) {
			if (catalogue.containsKey(id))
				infos.put(id, catalogue.get(id));
		}
		callback.OnCompleteQueryStoreItemInfo(true, infos);
	}

	@Override
	public void close() {
		finish();
		PurchaseManager.inst().resetRequestState();
	}

	@Override
	public Activity getOwnActivity() {
		return this;
	}

	@Override
	public void showProgressBar(String msg) {
		progressShown = true;
	}

	@Override
	public void hideProgressBar() {
		progressShown = false;
	}

	@Override
	public boolean isShownProgressBar() {
		return progressShown;
	}
}
