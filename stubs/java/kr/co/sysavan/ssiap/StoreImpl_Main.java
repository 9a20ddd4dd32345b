// Stand-in for the Google Play billing store library: a plain store that answers unpaid unless a test sets a result.
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.Application;

import kr.co.sysavan.ssiap.store.PurchaseDbStore;
import kr.co.sysavan.ssiap.store.PurchaseStore;

public class StoreImpl_Main implements StoreImpl {
	@Override
	public PurchaseStore createDB(Application application) {
		return new PurchaseDbStore(application);
	}

	@Override
	public void onInitializeFromApplciationStart(Application application) {
	}

	@Override
	public PurchaseManager.Store getPublishingStore() {
		return PurchaseManager.Store.GoogleStoreV3;
	}

	@Override
	public Class<? extends Activity> getStoreActivityClass(Application application) {
		return StoreActivity_Main.class;
	}
}
