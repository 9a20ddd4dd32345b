/*
 * Checks SSGameIAP against PurchaseManager and the StoreActivity_Main result the tests set:
 * product info, purchases, restores and the move from LegacyPurchaseDbStore. The game sends item
 * types, and receives result types, as the SSGameIAP constants minus one. Each answer arrives as a
 * native call that the helpers wait for. Every test resets the manager singleton and the store
 * settings, then starts the game itself, so a test can seed a database before start. Results are
 * checked against the stored purchase history, the paid-user flag and the purchased item ids in
 * the app properties.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.PurchaseManager.ResultCode;
import kr.co.sysavan.ssiap.PurchaseManager.StoreItemInfo;
import kr.co.sysavan.ssiap.StoreActivity_Main;
import kr.co.sysavan.ssiap.purchase.PurchaseStates.PurchaseState;
import kr.co.sysavan.ssiap.store.LegacyPurchaseDbStore;
import kr.co.sysavan.ssiap.store.PurchaseDbStore;
import kr.co.sysavan.sspatcher.AppProperties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPTest {
    private static final String PRODUCT_INFO = "SSGameIAP_ProductInfoResult";
    private static final String PURCHASE_RESULT = "SSGameIAP_PurchaseProductResult";
    private static final String RESTORE_RESULT = "SSGameIAP_RestoreProductResult";
    /**
     * This is the value the game passes for a consumable. Passing the unshifted constant gets no
     * answer, as a test below shows.
     */
    private static final int CONSUMABLE = SSGameIAP.ItemType.CONSUMABLE - 1;
    private static final int NON_CONSUMABLE = SSGameIAP.ItemType.NON_CONSUMABLE - 1;

    private GameActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // Each test is a fresh app process: the game's start builds the purchase manager on this test's database.
        Field instance = PurchaseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SSGameIAP.mExtraData = new JSONObject();
        // With no next result every purchase is cancelled; with no owned items a restore finds
        // nothing; with no catalogue no product is reported.
        StoreActivity_Main.setNextPurchaseResult(null);
        StoreActivity_Main.setOwnedItems();
        StoreActivity_Main.setCatalogue(null);
    }

    private void start() {
        activity = Host.startGame().get();
    }

    private NativeGame.Call purchase(String id, int itemType) {
        // Clearing first makes the awaited call this purchase's answer, not an earlier one.
        NativeGame.clear();
        Host.onGL(activity, () -> SSGameIAP.purchaseItem(id, id + " name", "$0.99", itemType));
        return Host.awaitNative(activity, PURCHASE_RESULT);
    }

    private NativeGame.Call restore() {
        NativeGame.clear();
        Host.onGL(activity, SSGameIAP::restoreNonConsumableItems);
        return Host.awaitNative(activity, RESTORE_RESULT);
    }

    private static void assertResult(NativeGame.Call call, Object... args) {
        // The whole argument list must match, so an added or reordered value fails the check.
        assertEquals(Arrays.asList(args), Arrays.asList(call.args));
    }

    private static List<NativeGame.Call> calls(String method) {
        return NativeGame.calls().stream().filter(call -> call.method.equals(method)).collect(Collectors.toList());
    }

    /**
     * Reads the history the manager keeps, from which consumed items are absent.
     */
    private static List<String> storedItemIds() {
        return PurchaseManager.inst().getDatabase().getPurchasedHistoryList().stream()
                .map(item -> item.store_item_id).collect(Collectors.toList());
    }

    @Test
    public void productInfoReportsEachProductTheStoreKnows() {
        start();
        Host.onGL(activity, () -> SSGameIAP.requestProducts("[\"a\",\"b\"]"));
        // The first request runs with no catalogue, and the idling gives it time to answer. It
        // must send nothing, as the single call counted below shows.
        for (int i = 0; i < 6; i++) {
            Host.idle();
        }
        StoreActivity_Main.setCatalogue(Collections.singletonMap("a", new StoreItemInfo("Hat", "$1.99", "1990000", "USD")));
        Host.onGL(activity, () -> SSGameIAP.requestProducts("[\"a\",\"b\"]"));

        // The fourth value comes from "1990000" divided by one million, which gives 1.99.
        assertResult(Host.awaitNative(PRODUCT_INFO), "a", "Hat", "$1.99", "1.99", "USD", Locale.getDefault().getCountry());
        // Only the known product a is reported; b, and the earlier request, produce no call.
        assertEquals(1, calls(PRODUCT_INFO).size());
    }

    @Test
    public void purchaseIsCancelledUnlessTheStoreIsSetToPay() {
        start();
        // No store result is set, so the purchase is reported as NONE, with nothing stored and no
        // validation JSON.
        assertResult(purchase("nc", NON_CONSUMABLE), "nc", SSGameIAP.PurchaseType.NONE - 1);
        assertEquals(Collections.emptyList(), storedItemIds());
        assertFalse(AppProperties.isPaidUser(RuntimeEnvironment.getApplication()));
        assertEquals("", SSGameIAP.getPurchaseValidationJson());

        StoreActivity_Main.setNextPurchaseResult(ResultCode.SUCCESS);
        assertResult(purchase("nc", NON_CONSUMABLE), "nc", SSGameIAP.PurchaseType.PURCHASED - 1);
        assertEquals(Collections.singletonList("nc"), storedItemIds());
        assertTrue(AppProperties.isPaidUser(RuntimeEnvironment.getApplication()));
        // The purchased ids are saved as a JSON array in the app properties.
        assertEquals("[\"nc\"]", AppProperties.getAppProperty(RuntimeEnvironment.getApplication(), "purchased_item_ids", ""));
        // The validation JSON holds the receipt as an escaped string, so its quotes appear
        // backslash-escaped.
        assertTrue(SSGameIAP.getPurchaseValidationJson().contains("\\\"productId\\\":\\\"nc\\\""));
    }

    @Test
    public void consumableIsConsumedBeforeTheGameHearsAndOtherTypesAreRefused() {
        start();
        StoreActivity_Main.setNextPurchaseResult(ResultCode.SUCCESS);
        assertResult(purchase("gem", CONSUMABLE), "gem", SSGameIAP.PurchaseType.PURCHASED - 1);
        // The consumable is consumed before the answer reaches the game, so the history is empty.
        assertEquals(Collections.emptyList(), storedItemIds());

        NativeGame.clear();
        Host.onGL(activity, () -> SSGameIAP.purchaseItem("odd", "Odd", "$0.99", SSGameIAP.ItemType.NON_CONSUMABLE));
        Host.idle();
        // For an unshifted type no store activity is started and the game gets no result.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.emptyList(), calls(PURCHASE_RESULT));
    }

    @Test
    public void leftoverConsumableIsConsumedBeforeTheNextPurchase() {
        start();
        purchase("gem", CONSUMABLE);
        ((PurchaseDbStore) PurchaseManager.inst().getDatabase()).updatePurchase("order.left", "gem", PurchaseState.PURCHASED,
                1L, "", "{}", "");

        // The leftover is consumed first. No store result is set, so the new purchase ends as NONE
        // and the history stays empty.
        assertResult(purchase("gem", CONSUMABLE), "gem", SSGameIAP.PurchaseType.NONE - 1);
        assertEquals(Collections.emptyList(), storedItemIds());
    }

    @Test
    public void ownedNonConsumableIsReportedPurchasedWithoutBuyingAgain() {
        start();
        StoreActivity_Main.setNextPurchaseResult(ResultCode.SUCCESS);
        purchase("nc", NON_CONSUMABLE);
        StoreActivity_Main.setNextPurchaseResult(ResultCode.ERROR_ETC);

        // The store is set to fail, so PURCHASED here can only come from the owned record, and no
        // second record is added.
        assertResult(purchase("nc", NON_CONSUMABLE), "nc", SSGameIAP.PurchaseType.PURCHASED - 1);
        assertEquals(Collections.singletonList("nc"), storedItemIds());
        // An item the player does not own goes to the store, and the store's error comes back as
        // FAILED.
        assertResult(purchase("nc2", NON_CONSUMABLE), "nc2", SSGameIAP.PurchaseType.FAILED - 1);
    }

    @Test
    public void restoreReportsOwnedItems() {
        start();
        StoreActivity_Main.setOwnedItems("nc");

        assertResult(restore(), "[\"nc\"]", SSGameIAP.PurchaseType.RESTORED - 1);
        assertTrue(AppProperties.isPaidUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void restoreWithNothingOwnedOrAStoreErrorReportsEmptyList() {
        start();
        assertResult(restore(), "[]", SSGameIAP.PurchaseType.RESTORED - 1);
        assertFalse(AppProperties.isPaidUser(RuntimeEnvironment.getApplication()));

        StoreActivity_Main.setOwnedItems("nc");
        StoreActivity_Main.setNextPurchaseResult(ResultCode.ERROR_ETC);
        // A store error still reports an empty list, but as FAILED, and does not mark the player
        // as paid.
        assertResult(restore(), "[]", SSGameIAP.PurchaseType.FAILED - 1);
        assertFalse(AppProperties.isPaidUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void legacyDatabaseIsUpgradedKeepingPurchases() {
        // The purchase database as an older version of the app left it.
        new LegacyPurchaseDbStore(RuntimeEnvironment.getApplication())
                .updatePurchase("order.old", "nc", PurchaseState.PURCHASED, 1L, "");
        // Starting the game upgrades the old database, so its purchase appears in the new history.
        start();

        assertEquals(Collections.singletonList("nc"), storedItemIds());
        assertTrue(AppProperties.isPaidUser(RuntimeEnvironment.getApplication()));
        // No store result is set, so PURCHASED comes from the upgraded record.
        assertResult(purchase("nc", NON_CONSUMABLE), "nc", SSGameIAP.PurchaseType.PURCHASED - 1);
    }
}
