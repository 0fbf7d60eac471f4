/*
 * Stand-in for the Market's in-app billing service, which can't be had here. Billing is
 * supported, and it answers unpaid: a purchase request comes back cancelled by the user and
 * brings no purchase; restoring returns the purchases it holds, none at first. Only a test's own
 * call to completePurchase or refund changes them. Its answers reach the app on the main thread,
 * as the Market's notices would.
 */
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarketBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int PURCHASED = 0;
	public static final int REFUNDED = 2;

	public interface Listener {
		void onResponseCode(long requestId, int responseCode);

		void onPurchaseStateChanged(int purchaseState, String orderId, String productId, long purchaseTime,
				String developerPayload, String signedData, String signature);
	}

	private static Listener sListener;
	private static long sNextId = 1;
	private static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();	// product -> order

	public static synchronized void bind(Listener listener) {
		sListener = listener;
	}

	public static synchronized void unbind(Listener listener) {
		if (sListener == listener) {
			sListener = null;
		}
	}

	public static int checkBillingSupported() {
		return RESULT_OK;
	}

	public static synchronized long requestPurchase(String productId, String developerPayload) {
		long id = sNextId++;
		respond(id, RESULT_USER_CANCELED);
		return id;
	}

	public static synchronized long restoreTransactions() {
		long id = sNextId++;
		respond(id, RESULT_OK);
		for (Map.Entry<String, String> purchase : sPurchases.entrySet()) {
			notifyState(PURCHASED, purchase.getValue(), purchase.getKey());
		}
		return id;
	}

	/** A test's own call: the user bought productId. */
	public static synchronized void completePurchase(String productId) {
		String orderId = "order" + (sNextId++);
		sPurchases.put(productId, orderId);
		notifyState(PURCHASED, orderId, productId);
	}

	/** A test's own call: the purchase of productId was refunded. */
	public static synchronized void refund(String productId) {
		String orderId = sPurchases.remove(productId);
		if (orderId != null) {
			notifyState(REFUNDED, orderId, productId);
		}
	}

	private static void respond(final long requestId, final int responseCode) {
		final Listener listener = sListener;
		post(new Runnable() {
			public void run() {
				listener.onResponseCode(requestId, responseCode);
			}
		});
	}

	private static void notifyState(final int state, final String orderId, final String productId) {
		final Listener listener = sListener;
		final long time = System.currentTimeMillis();
		final String signedData = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId
				+ "\",\"purchaseState\":" + state + ",\"purchaseTime\":" + time + "}";
		post(new Runnable() {
			public void run() {
				listener.onPurchaseStateChanged(state, orderId, productId, time, null, signedData, "");
			}
		});
	}

	private static void post(Runnable notice) {
		if (sListener != null) {
			new Handler(Looper.getMainLooper()).post(notice);
		}
	}
}
