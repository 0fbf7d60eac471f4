/*
 * Base class for the app's billing callbacks. BillingResponseHandler wraps each answer in a
 * Runnable and calls post, so every callback runs on the Handler passed to the constructor.
 */
package com.lanredex.common.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the Market's answers, through BillingResponseHandler, on the handler given here.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(BillingConsts.BillingResponseCode responseCode);

	public abstract void onPurchaseStateChange(BillingConsts.PurchaseState purchaseState, String orderId,
			String productId, int quantity, long purchaseTime, String signedData, String signature,
			String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			BillingConsts.BillingResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			BillingConsts.BillingResponseCode responseCode);

	/**
	 * Package-private, so only the billing package can schedule callbacks here.
	 */
	void post(Runnable r) {
		mHandler.post(r);
	}
}
