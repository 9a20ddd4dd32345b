/*
 * Forwards native game requests for player registration, per-key player metadata, counters, events
 * and Kakao payment reports to the SysaVanApi singleton. Each outcome goes back to native code
 * inside a Runnable queued on mQueueMessage. setQueueMessage and setActivity must be called before
 * any request, because every listener dereferences mQueueMessage and setActivity gives SysaVanApi
 * its Application. Successfully fetched metadata is also cached, encrypted, in the static tables
 * mInfo and mKakaoInfo under the requested key; playerGetLocalMetaByKey reads mInfo back without
 * another request.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.sspatcher.CryptoUtils.Codec;
import kr.co.sysavan.sspatcher.SysaVanApi;
import kr.co.sysavan.sspatcher.SysaVanApi.OnConnectKakaoSendPaymentListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnCounterDetailGetListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnCounterDetailSetListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnEventAppliedListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnEventListListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnPlayerClearMetaListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnPlayerGetMetaListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnPlayerMetaByConnectIdListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnPlayerRegisteredListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnPlayerSetMetaExtensionListener;
import kr.co.sysavan.sspatcher.SysaVanApi.OnPlayerSetMetaListener;
import kr.co.sysavan.utils.AppUtils;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONObject;

/**
 * This bridges native game code to SysaVanApi. Every call is asynchronous, and each result is
 * handed to the matching native method through mQueueMessage, never directly from the listener's
 * thread.
 */
public class SSGameIServiceAPI {
	
	// DESIGN NOTE: Queued Message Processing through passing runnable
	public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage {}
	
	// Result callbacks implemented in native (C++) code
	public static native void onPlayerRegisterToRealm(boolean isSuccess, boolean is_new_player);
	/**
	 * Each native callback below is invoked only from a Runnable run by mQueueMessage; the boolean
	 * arguments carry the SysaVanApi listener's outcome unchanged.
	 */
	public static native void onPlayerRegisterToFacebook(boolean isSuccess, boolean is_new_user);
	public static native void onPlayerRegisterToKakao(boolean isSuccess, boolean is_new_user);
	public static native void onPlayerSetMetaByKey(boolean is_success);
	public static native void onPlayerSetMetaExtensionByKey(boolean is_success, String data, String key);
	public static native void onPlayerGetMetaByKey(boolean is_success, String data);
	public static native void onPlayerGetMetaByKakaoId(boolean is_success, String data, String key);
	public static native void onPlayerGetMetaByFacebookId(boolean is_success, String data, String key);
	public static native void onPlayerClearMetaByKey(boolean is_success, String key);
	/**
	 * Receives the count parsed by processCounter, which is 0 whenever parsing fails or the
	 * payload has no "value".
	 */
	public static native void onCounter(boolean is_success, String key, int value);
	public static native void onEventList(boolean is_success, String eventListJsonStr);
	public static native void onEventApply(boolean is_success, int event_id, int error_code);
	public static native void onSendPaymentToKakao(boolean is_success);

	/**
	 * Seed shared by setEncryptVal and getDecryptVal, so a cached value round-trips only while
	 * both use the same seed.
	 */
	private static String mDefaultSeed = "SEED_PLACEHOLDER";
	/**
	 * Null until setQueueMessage runs; every listener calls run on it, so a result arriving
	 * earlier throws NullPointerException on the listener's thread.
	 */
	private static CommonGLQueueMessage mQueueMessage;
	private static Activity mAct;
	/**
	 * Cache of the player's own metadata: meta key to ciphertext string. Hashtable makes each
	 * single put or get synchronized, not the encrypt-then-put sequence.
	 */
	private static Hashtable<String, Object> mInfo = new Hashtable<String, Object>();
	/**
	 * Filled only by the lookups by connected account id, and not emptied by clearLocalMeta.
	 */
	private static Hashtable<String, Object> mKakaoInfo = new Hashtable<String, Object>();

	
	public static void setQueueMessage(CommonGLQueueMessage queueMsg) {
		mQueueMessage = queueMsg;
	}
	
	/**
	 * act must be non-null, because its Application is handed to SysaVanApi here.
	 */
	public static void setActivity(Activity act) {
		mAct = act;
		// getApplication is called at once, so a null act throws here and SysaVanApi keeps its
		// previous Application.
		SysaVanApi.inst().setApplication(mAct.getApplication());
	}
	
	public static void playerRegisterToRealm(String realm) {
		// realm is passed through unchanged; isSuccess and is_new_player come back through the
		// queue.
		SysaVanApi.inst().playerRegister(realm, new OnPlayerRegisteredListener() {
			
			@Override
			public void onSSApiPlayerRegistered(final boolean isSuccess, final boolean is_new_player) {
				
				Runnable task = new Runnable() {
					public void run() {
						onPlayerRegisterToRealm(isSuccess, is_new_player);
					}
				};
				
				mQueueMessage.run(task);
			}
		});
	}
	
	public static void playerRegisterToFacebook(String realm, String userId, String accessToken, String clientId) {
		SysaVanApi.inst().playerRegisterToFacebook(realm, userId, accessToken, clientId, new OnPlayerRegisteredListener() {
			
			@Override
			public void onSSApiPlayerRegistered(final boolean is_success, final boolean is_new_user) {

				Runnable task = new Runnable() {
					public void run() {
						onPlayerRegisterToFacebook(is_success, is_new_user);
					}
				};

				mQueueMessage.run(task);
			}
		});
		
	}
	
	public static void playerRegisterToKakao(String realm, String userId, String accessToken, String clientId, String sdkVersion) {
		SysaVanApi.inst().playerRegisterToKakao(realm, userId, accessToken, clientId, sdkVersion, new OnPlayerRegisteredListener() {
			
			@Override
			public void onSSApiPlayerRegistered(final boolean is_success, final boolean is_new_user) {

				Runnable task = new Runnable() {
					public void run() {
						onPlayerRegisterToKakao(is_success, is_new_user);
					}
				};

				mQueueMessage.run(task);
			}
		});
		
	}
	
	
	/**
	 * "Logged in" means only that SysaVanApi holds a non-empty private key. No server check is
	 * made.
	 */
	public static boolean isLoggedIn() {
		// Any string AppUtils.isEmptyString rejects counts as logged out.
		if(!AppUtils.isEmptyString(SysaVanApi.inst().getPrivateKey()))
			return true;
		return false;
	}
	
	public static String getPlayerName() {
		// A null name becomes "" so native code always gets a string.
		String playerName = SysaVanApi.inst().getPlayerName();
		if(playerName == null)
			playerName = "";
		return playerName;
	}
	
	/**
	 * Encrypts data with mDefaultSeed and stores the ciphertext under key. If Codec throws, "" is
	 * stored instead, which still overwrites any earlier cached value for that key.
	 */
	public static void setEncryptVal(String key, String data, Hashtable<String, Object> infoTable)
	{
	    String encryptValue = "";
	    try {
	    	encryptValue = Codec.encrypt(mDefaultSeed, data);
		} catch (Exception e) {
			e.printStackTrace();
			encryptValue = "";
		}
	    
	    infoTable.put(key, encryptValue);
	}
	
	public static String getDecryptVal(String key, Hashtable<String, Object> infoTable)
	{
		// A missing key returns "" without calling Codec.
		Object value  = infoTable.get(key);
	    if (value == null)
	    	return "";
	    
	    String encryptValue  = value.toString();
	    
	    String decryptValue = "";
	    try {
	    	decryptValue = Codec.decrypt(mDefaultSeed, encryptValue);
		} catch (Exception e) {
			// A decryption failure also leaves "", so callers cannot tell an absent entry from an
			// unreadable one.
			e.printStackTrace();
		}
		
		return decryptValue;
	}
	
	public static void clearLocalMeta() {
		// Only mInfo is emptied; mKakaoInfo keeps its entries.
		mInfo.clear();
	}
	
	public static String playerGetLocalMetaByKey(String key) {
		// Reads only what playerGetMetaByKey or playerSetMetaExtensionByKey cached earlier; before
		// any such success it returns "".
		return getDecryptVal(key, mInfo);
	}
	
	public static void playerSetMetaByKey(String key, String value) {
		SysaVanApi.inst().playerSetMeta(key, value, new OnPlayerSetMetaListener() {
			
			@Override
			public void onSSApiPlayerSetMeta(final boolean is_success) {

				Runnable task = new Runnable() {
					public void run() {
						onPlayerSetMetaByKey(is_success);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}

	public static void playerSetMetaExtensionByKey(String key, String value, String tag, String targetKey, String operator) {
		SysaVanApi.inst().playerSetMetaExtension(key, value, tag, targetKey, operator, new OnPlayerSetMetaExtensionListener() {
			@Override
		public void onSSApiPlayerSetMetaExtension(final boolean is_success, final Object value, final String resultKey) {
		
				// A null value becomes "{}" so native code always gets a JSON object string, even
				// on failure.
				final String data = (value != null) ? value.toString() : "{}";

		        Runnable task = new Runnable() {
					public void run() {
						if (is_success) {
							// Cached under targetKey, not key. The cache is written before the
							// native callback in the same Runnable, so a local read made from that
							// callback already sees the new value.
							setEncryptVal(targetKey, data, mInfo);
						}
							
						onPlayerSetMetaExtensionByKey(is_success, data, resultKey);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	
	public static void playerGetMetaByKey(String key) {
		SysaVanApi.inst().playerGetMeta(key, new OnPlayerGetMetaListener() {
			public void onSSApiPlayerGetMeta(final boolean isSuccess, final Object value) {

				final String data = (value != null) ? value.toString() : "{}";
				
				Runnable task = new Runnable() {
					public void run() {
						// Only successful reads are cached; a failure leaves the previously cached
						// value in place.
						if(isSuccess)
							setEncryptVal(key, data, mInfo);
									 	    
						onPlayerGetMetaByKey(isSuccess, data);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	
	public static void playerGetMetaByKakaoId(String userId, String clientId, String key, String tag) {
		SysaVanApi.inst().playerGetMetaByKakaoId(userId, clientId, key, tag, new OnPlayerMetaByConnectIdListener() {
			public void onSSApiPlayerGetMetaByConnectId(final boolean isSuccess, final Object value, final String resultKey) {

				final String data = (value != null) ? value.toString() : "{}";
				
				Runnable task = new Runnable() {
					public void run() {
						// Cached under key alone, not userId, so a later lookup with the same key
						// for another user replaces this entry.
						if (isSuccess)
							setEncryptVal(key, data, mKakaoInfo);
						
					 	onPlayerGetMetaByKakaoId(isSuccess, data, resultKey);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	
	public static void playerGetMetaByFacebookId(String userId, String clientId, String key, String tag) {
		SysaVanApi.inst().playerGetMetaByFacebookId(userId, clientId, key, tag, new OnPlayerMetaByConnectIdListener() {
			public void onSSApiPlayerGetMetaByConnectId(final boolean isSuccess, final Object value, final String resultKey) {

				final String data = (value != null) ? value.toString() : "{}";
				
				Runnable task = new Runnable() {
					public void run() {
						// Writes into mKakaoInfo as well, sharing its key space with
						// playerGetMetaByKakaoId.
						if (isSuccess)
							setEncryptVal(key, data, mKakaoInfo);

					 	onPlayerGetMetaByFacebookId(isSuccess, data, resultKey);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	

	
	public static void playerClearMetaByKey(String key, String tag) {
		// The server's resultKey, not the requested key, is handed back to native code; no local
		// cache entry is removed.
		SysaVanApi.inst().playerClearMeta(key, tag, new OnPlayerClearMetaListener() {
			public void onSSApiPlayerClearMeta(final boolean is_success, final String resultKey) {

				Runnable task = new Runnable() {
					public void run() {
					 	onPlayerClearMetaByKey(is_success, resultKey);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	
	public static void playerLogout() {
		// No native callback follows, and mInfo is left as is; clearLocalMeta drops cached values
		// separately.
		SysaVanApi.inst().playerLogout();
	}
	
	public static void counter(String counter_id, boolean increase) {
		// false only reads the counter's current detail; true calls counterDetailSet with 1 and
		// null extras. Both paths report through processCounter.
		if(!increase)
		{	
			SysaVanApi.inst().counterDetailGet(counter_id, new OnCounterDetailGetListener() {
				public void onSSApiCounterDetailGet(final boolean is_success, final String counterId, final Object value) {
					processCounter(is_success, counterId, value);
				}
			});
		}
		else
		{
			SysaVanApi.inst().counterDetailSet(counter_id, 1, null, null, new OnCounterDetailSetListener() {
				public void onSSApiCounterDetailSet(final boolean is_success, final String counterId, final Object value) {
					processCounter(is_success, counterId, value);
				}
			});
		}
		
	}
	
	/**
	 * Success needs both is_success and a payload that parses as a JSON object. For example,
	 * {"value":5} reports true and 5, a failed request (null payload, read as {}) reports false
	 * and 0, and a non-JSON string reports false and 0.
	 */
	private static void processCounter(final boolean is_success, final String counterId, final Object value) {
		// Only the string conversion happens on the listener's thread; JSON parsing is deferred to
		// the queued task.
		final String data = (value != null) ? value.toString() : "{}";
		
		Runnable task = new Runnable() {
			public void run() {
				int count = 0;
				boolean is_success2 = false;

				try {
					// For example, {"value":"7"} gives 7, because optInt coerces numeric strings.
					// A non-object string throws here, leaving count 0 and is_success2 false.
					JSONObject result = new JSONObject(data);
					count = result.optInt("value", 0);
					is_success2 = is_success;
				} catch (Exception e) {
				}
				
				onCounter(is_success2, counterId, count);
			}
		};

		mQueueMessage.run(task);
	}
	
	public static void eventList(final boolean is_shown) {
		// is_shown is forwarded unchanged. A null result is sent to native code as "{}".
		SysaVanApi.inst().eventList(is_shown, new OnEventListListener() {
			public void onSSApiEventList(final boolean is_success, final Object result) {

				final String data = (result != null) ? result.toString() : "{}";
				
				Runnable task = new Runnable() {
					public void run() {
						onEventList(is_success, data);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	
	public static void eventApply(final int event_id) {
		// event_id is captured by the listener and echoed back, so native code can match the
		// result to its request; the listener's count is passed as the third argument.
		SysaVanApi.inst().eventApplyByEventId(event_id, new OnEventAppliedListener() {
			public void onSSApiEventApplied(final boolean is_success, final int count) {

				Runnable task = new Runnable() {
					public void run() {
						onEventApply(is_success, event_id, count);
					}
				};

				mQueueMessage.run(task);
			}
		});
	}
	
	public static void sendPaymentToKakao(String userId, String clientId, String platform, String os, String price, String currency, String countryIso) {
		// All seven strings are forwarded unchanged, and only the success flag is returned to
		// native code.
		SysaVanApi.inst().connectKakaoSendPayment(userId, clientId, platform, os,
												price, currency, countryIso,
				new OnConnectKakaoSendPaymentListener() {
					public void onSSApiConnectkakaoSendPayment(final boolean is_success) {

						Runnable task = new Runnable() {
							public void run() {
								onSendPaymentToKakao(is_success);
							}
						};

						mQueueMessage.run(task);
					}
				});
	}
}
