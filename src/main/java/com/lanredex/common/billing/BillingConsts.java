/*
 * Turns the billing service's integer codes into enums by position, so the order of the constants
 * is the mapping.
 */
package com.lanredex.common.billing;

/**
 * Codes of the Market billing service, in the order of their numeric values.
 */
public class BillingConsts {
	public enum BillingResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Overloads the built-in valueOf(String) with a lookup by ordinal: 0 gives RESULT_OK and 2
		 * gives RESULT_SERVICE_UNAVAILABLE, while -1 or 7 fall back to RESULT_ERROR instead of
		 * throwing.
		 */
		public static BillingResponseCode valueOf(int index) {
			BillingResponseCode[] values = BillingResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// An unknown state counts as CANCELED, not PURCHASED.
				return CANCELED;
			}
			return values[index];
		}
	}
}
