/*
 * Tests the event store that the setup page opens. It checks the products that the core lists and
 * a buy that comes back unpaid. It checks a purchase and refund arriving from the billing service,
 * the one-time restore of held purchases, and the dialogs for billing errors. Each purchase
 * completed through MarketBillingService is refunded in a finally block, so it does not carry into
 * other tests even when an assertion fails.
 */
package com.lanredex.common;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.android.vending.billing.MarketBillingService;
import com.lanredex.common.billing.BillingConsts;
import com.lanredex.motogp2011.basic.R;

import org.junit.Test;

public class StoreTest extends AppTest {
	private static final String SEASON_PASS = "motogp2011.0000.seasonpass";
	private static final String QATAR = "motogp2011.0001.qatar";

	private Spinner openStore() throws Exception {
		startToRace();
		menu(R.id.menu_settings, timing.eScreenID.eSetupScreen);
		((timing.SetupJavaScriptInterface) pageInterface(R.id.infoView, "setup")).openEventStore();
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eProductStoreScreen);
		return (Spinner) t.findViewById(R.id.item_choices);
	}

	@Test
	public void storeListsTheCoresProductsAndBuyComesBackUnpaid() throws Exception {
		Spinner items = openStore();
		assertEquals("Event Store", text(R.id.TitleText));
		SpinnerAdapter adapter = items.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("Season Pass", adapter.getItem(0));
		assertEquals("Qatar Event Pass", adapter.getItem(1));
		items.setSelection(1);
		// The description is filled in after the selection, so the test lets time pass first.
		idle(200);
		assertEquals("Live timing of every session of the Qatar Grand Prix.", text(R.id.prodDesc));
		assertEquals("Greyed out products have already been purchased.", text(R.id.ownedProdsNote));

		assertTrue(t.findViewById(R.id.buy_button).isEnabled());
		click(R.id.buy_button);
		idle(1000);
		// The buy returns without payment, so no product is recorded and the item stays
		// selectable.
		assertFalse(t.isProductPurchased(QATAR));
		assertEquals(0, t.mTimingPurchaseObserver.getCPurchasedProdIDs().length);
		assertTrue(((android.widget.BaseAdapter) adapter).isEnabled(1));

		click(R.id.doneButton);
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
	}

	@Test
	public void purchaseAndRefundReachTheCoreAndGreyTheList() throws Exception {
		Spinner items = openStore();
		android.widget.BaseAdapter adapter = (android.widget.BaseAdapter) items.getAdapter();
		try {
			MarketBillingService.completePurchase(SEASON_PASS);
			idle(200);
			// The purchase was completed in lower case but is asked in mixed case, so the lookup
			// ignores case.
			assertTrue(t.isProductPurchased("MotoGP2011.0000.SeasonPass"));
			assertTrue(t.mDialogHandler.canAccessLiveSession());
			assertFalse(adapter.isEnabled(0));
			// The greying shows in the drop-down row as well as in the adapter's enabled flag,
			// while the other product stays enabled.
			assertFalse(adapter.getDropDownView(0, null, items).isEnabled());
			assertTrue(adapter.isEnabled(1));
		} finally {
			MarketBillingService.refund(SEASON_PASS);
		}
		idle(200);
		assertFalse(t.isProductPurchased("MotoGP2011.0000.SeasonPass"));
		assertFalse(t.mDialogHandler.canAccessLiveSession());
		assertTrue(adapter.isEnabled(0));
	}

	@Test
	public void restoreRunsOnceAndBringsBackHeldPurchases() throws Exception {
		MarketBillingService.completePurchase(QATAR);
		try {
			startToRace();
			assertTrue("restored", t.isProductPurchased(QATAR));
			// The restore runs at start and records purchases_inited in the activity's private
			// preferences.
			assertTrue(t.getPreferences(Context.MODE_PRIVATE).getBoolean("purchases_inited", false));

			launch();
			waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
			// On this start the flag is already set, so no restore runs and the held purchase is
			// not seen again.
			assertFalse("restored again", t.isProductPurchased(QATAR));
		} finally {
			MarketBillingService.refund(QATAR);
		}
	}

	@Test
	public void failedRestoreIsTriedAgainNextTime() throws Exception {
		startToRace();
		android.content.SharedPreferences prefs = t.getPreferences(Context.MODE_PRIVATE);
		// The flag is cleared so the failing restore starts from the state of a first run.
		prefs.edit().putBoolean("purchases_inited", false).commit();
		t.mTimingPurchaseObserver.onRestoreTransactionsResponse(null, BillingConsts.BillingResponseCode.RESULT_SERVICE_UNAVAILABLE);
		assertEquals("Failed to restore transactions, error: RESULT_SERVICE_UNAVAILABLE",
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A failed restore leaves the flag false, so the next successful billing check tries again
		// and sets it.
		assertFalse(prefs.getBoolean("purchases_inited", false));
		t.mTimingPurchaseObserver.onBillingSupported(BillingConsts.BillingResponseCode.RESULT_OK);
		idle(200);
		assertTrue(prefs.getBoolean("purchases_inited", false));
	}

	@Test
	public void billingErrorsGiveTheirDialogs() throws Exception {
		startToRace();
		t.mTimingPurchaseObserver.onBillingSupported(BillingConsts.BillingResponseCode.RESULT_BILLING_UNAVAILABLE);
		AlertDialog dialog = dialog();
		assertEquals("Please check your country and user account are eligible for in-app purchases.", message(dialog));
		dialog.dismiss();
		// removeDialog drops the activity's kept dialog for this id, so a later error builds a
		// fresh one instead of reusing it.
		t.removeDialog(dialogHandler.eDialogType.eDIALOG_BILLING_NOT_SUPPORTED.ordinal());

		t.mTimingPurchaseObserver.onBillingSupported(BillingConsts.BillingResponseCode.RESULT_ITEM_UNAVAILABLE);
		assertEquals("Please check you are running the latest version of the App or contact support@example.com for support.",
				message(dialog()));
		AlertDialog before = dialog();
		t.mTimingPurchaseObserver.onBillingSupported(BillingConsts.BillingResponseCode.RESULT_USER_CANCELED);
		// A cancelled purchase shows no dialog, so the latest dialog is still the previous one.
		assertSame(before, dialog());
	}
}
