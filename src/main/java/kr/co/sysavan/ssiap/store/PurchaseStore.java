/*
 * Base type for the purchase stores: subclasses supply close, the history and item lists, and the
 * payload update. getUnconsumedPurchaseItem throws unless overridden, and PurchaseDbStore
 * overrides it while LegacyPurchaseDbStore does not.
 */
package kr.co.sysavan.ssiap.store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;

/// DB관련 처리를 위한 추상 클래스.
public abstract class PurchaseStore {
    abstract public void close();
    abstract public Collection<PurchaseManager.PurchaseHistoryItem> getPurchasedHistoryList();
    abstract public Collection<PurchaseManager.PurchasedItemInfo> getPurchasedItemList();
    abstract public void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchaseHistoryItem item);

    /** 미소비 상품 목록. 지원하는 스토어는 별도 구현 필요함  */
    public ArrayList<PurchaseManager.ConsumableItem> getUnconsumedPurchaseItem() {
        throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
    }

    final public static SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    // 최대 만료일로 사용
    final public static Date MAX_DATE = new Date(3000, 12, 31);
}
