/*
 * Sends check, purchase and restore requests through the static MarketBillingService calls,
 * binding itself as listener before each one, and keys every stored request object by the id that
 * the call returns. Answers come back through onResponseCode, which matches the id to its request
 * and hands it to BillingResponseHandler by type. Purchase details come back through
 * onPurchaseStateChanged, which forwards them. A context must be set before any request returns
 * true.
 */
package com.lanredex.common.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

import java.util.HashMap;

/**
 * Sends the app's requests to the Market billing service and hands its answers to
 * BillingResponseHandler.
 */
public class BillingService implements MarketBillingService.Listener {
	private Context mContext;
	/**
	 * Pending requests by id, each a RequestPurchase or a RestoreTransactions. Every access locks
	 * on the map itself, and an entry leaves the map when its response code arrives.
	 */
	private final HashMap<Long, Object> mSentRequests = new HashMap<Long, Object>();

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		if (mContext == null) {
			return false;
		}
		MarketBillingService.bind(this);
		int iResponse = MarketBillingService.checkBillingSupported();
		// The answer is taken directly from the call's return value, so no id is stored for this
		// check.
		BillingResponseHandler.checkBillingSupportedResponse(BillingConsts.BillingResponseCode.valueOf(iResponse));
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (mContext == null || productId == null) {
			return false;
		}
		MarketBillingService.bind(this);
		RequestPurchase request = new RequestPurchase(productId);
		synchronized (mSentRequests) {
			mSentRequests.put(MarketBillingService.requestPurchase(productId, developerPayload), request);
		}
		return true;
	}

	public boolean restoreTransactions() {
		if (mContext == null) {
			return false;
		}
		MarketBillingService.bind(this);
		synchronized (mSentRequests) {
			mSentRequests.put(MarketBillingService.restoreTransactions(), new RestoreTransactions());
		}
		return true;
	}

	public void unbind() {
		MarketBillingService.unbind(this);
	}

	public void onResponseCode(long requestId, int responseCode) {
		Object request;
		synchronized (mSentRequests) {
			// An unknown or already answered id gives null, which matches neither branch below, so
			// that response code is dropped.
			request = mSentRequests.remove(requestId);
		}
		BillingConsts.BillingResponseCode eCode = BillingConsts.BillingResponseCode.valueOf(responseCode);
		if (request instanceof RequestPurchase) {
			BillingResponseHandler.responseCodeReceived((RequestPurchase) request, eCode);
		} else if (request instanceof RestoreTransactions) {
			BillingResponseHandler.responseCodeReceived((RestoreTransactions) request, eCode);
		}
	}

	public void onPurchaseStateChanged(int purchaseState, String orderId, String productId, long purchaseTime,
			String developerPayload, String signedData, String signature) {
		BillingResponseHandler.purchaseResponse(BillingConsts.PurchaseState.valueOf(purchaseState), orderId,
				productId, purchaseTime, developerPayload, signedData, signature);
	}
}
