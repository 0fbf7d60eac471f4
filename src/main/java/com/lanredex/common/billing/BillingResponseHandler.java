/*
 * Keeps one static observer and forwards each billing answer to it by posting a Runnable through
 * the observer's handler, so callbacks run on that handler's thread rather than the caller's. With
 * no observer registered, answers are dropped. BillingService calls the package-private methods,
 * and the app registers and unregisters its observer.
 */
package com.lanredex.common.billing;

/**
 * Hands each answer of the Market billing service to the registered observer, on its handler.
 */
public class BillingResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the field only when the same observer is passed, so a late unregister of a
		// replaced observer leaves the newer one in place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static void checkBillingSupportedResponse(final BillingConsts.BillingResponseCode responseCode) {
		// Read once into a final local, so the Runnable calls the observer seen at dispatch even
		// if it is unregistered before the post runs.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request,
			final BillingConsts.BillingResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final BillingConsts.BillingResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	static void purchaseResponse(final BillingConsts.PurchaseState purchaseState, final String orderId,
			final String productId, final long purchaseTime, final String developerPayload,
			final String signedData, final String signature) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					// Quantity is always 1 here, and developerPayload moves to the last parameter
					// to match the observer's signature.
					observer.onPurchaseStateChange(purchaseState, orderId, productId, 1, purchaseTime,
							signedData, signature, developerPayload);
				}
			});
		}
	}
}
