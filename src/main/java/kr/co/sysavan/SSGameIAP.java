package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.ConsumableItem;
import kr.co.sysavan.ssiap.PurchaseManager.OnConsumeItemListener;
import kr.co.sysavan.ssiap.PurchaseManager.OnQueryStoreItemInfoListener;
import kr.co.sysavan.ssiap.PurchaseManager.OnStoreProcessListener;
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode;
import kr.co.sysavan.ssiap.PurchaseManager.Store;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItem;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSGameIAP {

	// DO NOT EDIT: JAVA <-> JNI 간에 함께 고려되어야 하는 부분
	// Values passed to native code are these constants minus 1.
	static final class ItemType {
		public static final int NONE = 1;
		public static final int CONSUMABLE = 2;
		public static final int NON_CONSUMABLE = 3;
		
		private static final int[] ItemTypeValues = { 
			ItemType.NONE,
			ItemType.CONSUMABLE, 
			ItemType.NON_CONSUMABLE };

		public static int[] values() {
			return ItemTypeValues.clone();
		}
	}
	
	static final class PurchaseType {
		public static final int NONE = 1;
		public static final int PURCHASED = 2;
		public static final int RESTORED = 3;
		public static final int FAILED = 4;
		public static final int FAILED_BY_HACK = 5;
		
		private static final int[] PurchaseTypeValues = { 
			PurchaseType.NONE, 
			PurchaseType.PURCHASED, 
			PurchaseType.RESTORED, 
			PurchaseType.FAILED,
			PurchaseType.FAILED_BY_HACK };

		public static int[] values() {
			return PurchaseTypeValues.clone();
		}
	}
	
	// Result callbacks implemented in native (C++) code
	public static native void SSGameIAP_ProductInfoResult(String productId, String productName, String productPriceStr,
			String productPriceAmount, String productPriceCurrencyCode, String productPriceCountryCode);
	public static native void SSGameIAP_PurchaseProductResult(String productId, int purchaseType);
	public static native void SSGameIAP_RestoreProductResult(String productIdsArray, int purchaseType);
	
	static CommonGLQueueMessage mQueueMessage;
	static PurchaseManager.Store mPublishingStore;
	static Application mApp;
	static Activity mAct;
	static JSONObject mExtraData = new JSONObject();
	static Handler mHandler = new Handler(Looper.getMainLooper());

	public static String getPurchaseValidationJson() {
		
		if (mExtraData == null)
			return "";
		
		if (mExtraData.length() == 0)
			return "";
		
		return mExtraData.toString();
	}
	
	@Deprecated
	public static void initIAP(String vendorApiKey) {
		initIAP(vendorApiKey, PurchaseManager.Store.GoogleStoreV3);
	}
	
	public static void consumePrevItems(String googleProductNameSuffix, String appleProductNameSuffix, String amazonProductNameSuffix, int userId) {
		// do nothing
	}
	
	private static void doAfterConsumeAll(final Runnable task) {
		mHandler .post(new Runnable() {
			@Override
			public void run() {
				if (mPublishingStore == PurchaseManager.Store.GoogleStoreV3 ||
					mPublishingStore == PurchaseManager.Store.AmazonStore) {
					
					ArrayList<ConsumableItem> items = PurchaseManager.inst().getUnconsumedPurchaseItem();
					if (!items.isEmpty()) {
						PurchaseManager.inst().consumeItems(items, new OnConsumeItemListener() {			
							
							@Override
							public boolean OnCompleteConsumeItem(boolean success,
									Collection<ConsumableItem> consumedItems, Collection<ConsumableItem> notConsumedItems) {
								task.run();
								return true;
							}
						});	
					} else {
						task.run();					
					}
				} else {
					task.run();
				}
			}
		});
	}
	
	@Deprecated
	public static void initIAP(String vendorApiKey, PurchaseManager.Store store) {
		
		PurchaseManager.Config.ConfirmBeforePurchase = false;
		PurchaseManager.Config.TryRestoreWhenFirstPurchase = false;
		
		if (!TextUtils.isEmpty(vendorApiKey))
			PurchaseManager.Config.GoogleVendorPublicKey = vendorApiKey;
		
		mPublishingStore = store;
		if (mPublishingStore != null) {
			PurchaseManager.initialize(mApp, mPublishingStore);
			PurchaseManager.inst().setCurrentActivity(mAct);
			PurchaseManager.inst().clearRegisteredStoreItems();
		}
		
	}

	public static void initializeSSGameIAP(Config config) {
		if (config == null) {
			initIAP(null, null);
		} else {
			initIAP(null, config.iapLibrary);
		}
	}
	
	public static boolean purchaseItem(final String productId, final String productName, final String productPriceStr, final int itemType) {
		doAfterConsumeAll(new Runnable() {
			
			@Override
			public void run() {
				purchaseItemInternal(productId, productName, productPriceStr, itemType);				
			}
		});
		return true;
	}
	
	public static boolean purchaseItemInternal(final String productId, final String productName, final String productPriceStr, final int itemType) {
		if (mPublishingStore == null) {
			
			Runnable task = new Runnable() {
				public void run() {
					SSGameIAP_PurchaseProductResult(productId, PurchaseType.FAILED - 1);
				}
			};
			
			mQueueMessage.run(task);
			return false;	
		}
		@SuppressWarnings("serial")
		final Hashtable<Integer, PurchaseManager.ItemType> itemTypeMapping = new Hashtable<Integer, PurchaseManager.ItemType>() {{
			put(ItemType.CONSUMABLE - 1, PurchaseManager.ItemType.COUNTABLE_ITEM);
			put(ItemType.NON_CONSUMABLE - 1, PurchaseManager.ItemType.SINGLE_PERMANENCY_ITEM);
		}};
		
		final PurchaseManager.ItemType storeItemType = itemTypeMapping.get(itemType);
		if (storeItemType == null) {
			return false; 
		}
		
		final StoreItem storeItem = new StoreItem(productId,
				productId,
				productName, 
				productPriceStr,
				storeItemType);
		PurchaseManager.inst().registerStoreItem(storeItem);
		

		final OnStoreProcessListener listener = new OnStoreProcessListener() {
			public boolean OnCompleteStoreProcess(final ResultCode resultCode) {
				PurchaseManager.inst().closeStoreActivity();

				Runnable task = new Runnable() {
					public void run() {

						if (resultCode == ResultCode.SUCCESS ||
								(itemType == ItemType.NON_CONSUMABLE - 1 && resultCode == ResultCode.ERROR_PURCHASED_ALREADY)) {
							
							doAfterConsumeAll(new Runnable() {
								
								@Override
								public void run() {
									
									SSGameIAP_PurchaseProductResult(productId, PurchaseType.PURCHASED - 1);
								}
							});
							return;
						}
						
						if (resultCode == ResultCode.ERROR_PURCHASE_CANCEL) {
							SSGameIAP_PurchaseProductResult(productId, PurchaseType.NONE - 1);
							return;
						}
						
						SSGameIAP_PurchaseProductResult(productId, PurchaseType.FAILED - 1);
					}
				};
				
				mQueueMessage.run(task);
				

				return false;
			}
		};

		
		PurchaseManager.inst().purchaseItem(productId, listener, null, mExtraData);
		return true;
	}

	public static void requestProducts(final String productIdsJson) {
		if (mPublishingStore == null) {
			return;
		}
	
		try {
			JSONArray productIdsArray = new JSONArray(productIdsJson);
			ArrayList<String> productIds = new ArrayList<String>();
			
			for (int i = 0; i < productIdsArray.length(); i++) {
				final String productId = productIdsArray.getString(i);
				productIds.add(productId);
			}
			
			PurchaseManager.inst().queryStoreItemProductInfo(productIds, new OnQueryStoreItemInfoListener() {
				
				@Override
				public void OnCompleteQueryStoreItemInfo(final boolean success,
						final Map<String, StoreItemInfo> itemIdNameMap) {
					
					final Runnable task = new Runnable() {
						@Override
						public void run() {
							
							if (!success || itemIdNameMap == null) {
								// nothing to do
								return; 
							}
							
							
							for (String productId : itemIdNameMap.keySet()) {
								final StoreItemInfo productInfo = itemIdNameMap.get(productId);
								
								String productPriceAmount = "";
								if (!TextUtils.isEmpty(productInfo.itemPriceAmountMicros)) {
									try {
										productPriceAmount = String.format(Locale.US
												,"%.2f"
												,Double.parseDouble(productInfo.itemPriceAmountMicros) / 1e6);
									} catch (NumberFormatException e) {
										Log.e("SSGameIAP", "", e);
									}
								}

								String currencyCode = TextUtils.isEmpty(productInfo.itemPriceCurrencyCode) ? "" : productInfo.itemPriceCurrencyCode;
								String countryCode = Locale.getDefault().getCountry();
								
								SSGameIAP_ProductInfoResult(productId, productInfo.itemName, productInfo.itemPrice, productPriceAmount, currencyCode, countryCode);
							}
						}
					};
					
					mQueueMessage.run(task);
				}
			});
		} catch (Exception e) {
			Log.e("SSGameIAP", "", e);
			return;	
		}

	}
	
	
	public static void restoreNonConsumableItems() {
		if (mPublishingStore == null) {
			
			Runnable task = new Runnable() {
				public void run() {
					SSGameIAP_RestoreProductResult("[]", PurchaseType.FAILED - 1);
				}
			};			
						
			mQueueMessage.run(task);
			return;	
		}
	
		OnStoreProcessListener listener = new OnStoreProcessListener() {
			public boolean OnCompleteStoreProcess(final ResultCode resultCode) {
				PurchaseManager.inst().closeStoreActivity();
				final JSONArray productIds = new JSONArray();
				
				if (resultCode == ResultCode.SUCCESS || resultCode == ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
					Collection<String> purchasedItems = PurchaseManager.inst().getPurchasedStoreItemIds();
					for (String productId : purchasedItems) {
						productIds.put(productId);
					}
				} 
				
				Runnable task = new Runnable() {
					public void run() {
						if (resultCode == ResultCode.SUCCESS ||
								resultCode == ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
							SSGameIAP_RestoreProductResult(productIds.toString(), PurchaseType.RESTORED - 1);
						} else {
							SSGameIAP_RestoreProductResult("[]", PurchaseType.FAILED - 1);							
						}
					}
				};
				
				
				mQueueMessage.run(task);
				
			
				return false;
			}
		};
		
		PurchaseManager.inst().restoreAllItems(listener);
	}
	
	public static void setQueueMessage(CommonGLQueueMessage queueMsg) {
		mQueueMessage = queueMsg;
	}

	public static void setApplication(Application app) {
		mApp = app;
	}

	public static void setActivity(Activity act) {
		mAct = act;
	}

	public static class Config {
		
		private Store iapLibrary = null;
		
		private Config(Store iapLibrary) {
			this.iapLibrary = iapLibrary;
		}

		public static Config createForAlipay() {
			return new Config(PurchaseManager.Store.Alipay);
		}

		public static Config createForGoogle(String googleVendorPublicKey) {
			Config temp = new Config(PurchaseManager.Store.GoogleStoreV3);
			PurchaseManager.Config.GoogleVendorPublicKey = googleVendorPublicKey;
			return temp;
		}

		public static Config createForXiaomi(String xiaomi_AppId, String xiaomi_AppKey) {
			Config temp = new Config(PurchaseManager.Store.Xiaomi);
			PurchaseManager.Config.Xiaomi_AppId = xiaomi_AppId;
			PurchaseManager.Config.Xiaomi_AppKey = xiaomi_AppKey;
			return temp;
		}

		public static Config createForAmazon() {
			return new Config(PurchaseManager.Store.AmazonStore);
		}
	}
}
