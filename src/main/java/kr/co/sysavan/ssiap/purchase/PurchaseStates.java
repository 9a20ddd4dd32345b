/*
 * Purchase states are stored by ordinal, so reordering or inserting constants would change what
 * stored rows mean.
 */
package kr.co.sysavan.ssiap.purchase;

public final class PurchaseStates {
	/** Stored in the purchase database as the ordinal. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown stored value reads as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}
}
