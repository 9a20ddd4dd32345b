/*
 * Describes what a store library supplies: its purchase database, a hook run at application start,
 * the store it publishes to, and the activity that carries out requests.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.Application;

import kr.co.sysavan.ssiap.store.PurchaseStore;

/**
 * A store library's entry point. PurchaseManager loads the implementation named StoreImpl_Main.
 */
public interface StoreImpl {
	PurchaseStore createDB(Application application);

	void onInitializeFromApplciationStart(Application application);

	PurchaseManager.Store getPublishingStore();

	/** The activity that runs requests; it also implements PurchaseManager.StoreActivityHandler. */
	Class<? extends Activity> getStoreActivityClass(Application application);
}
