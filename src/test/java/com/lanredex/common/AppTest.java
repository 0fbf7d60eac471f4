/*
 * Base for the app's Robolectric tests. It holds the started timing activity in t and offers
 * helpers that click, wait and read views, each idling afterwards so posted work runs before the
 * next assertion. Waits are capped at 30 seconds and fail the test when the condition never holds.
 */
package com.lanredex.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanredex.motogp2011.basic.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

/** Starts the app from its launcher, with the device's part played by stubs.Device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected timing t;

	protected timing launch() throws Exception {
		t = Device.launch(true);
		return t;
	}

	/** First start: EULA agreed, content copied, the startup update done, race screen up. */
	protected timing startToRace() throws Exception {
		launch();
		click(R.id.AgreeButton);
		// Both the screen and setupComplete are awaited, so later steps start after the startup
		// work.
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen && t.setupComplete);
		return t;
	}

	protected void waitFor(java.util.function.BooleanSupplier condition) {
		assertTrue(Device.until(t, condition, 30000));
	}

	protected void idle(long millis) {
		Device.idle(t, millis);
	}

	protected void click(int id) {
		assertTrue(t.findViewById(id).performClick());
		idle(100);
	}

	protected void menu(int id, timing.eScreenID screen) {
		click(id);
		waitFor(() -> t.getCurrentScreen() == screen);
		idle(1000);
	}

	protected String text(int id) {
		return ((TextView) t.findViewById(id)).getText().toString();
	}

	protected WebView webView(int id) {
		return (WebView) t.findViewById(id);
	}

	protected Object pageInterface(int webViewId, String name) {
		return shadowOf(webView(webViewId)).getJavascriptInterface(name);
	}

	/** The dialog that shows last, once the core's queue has run. */
	protected AlertDialog dialog() {
		// 1100 ms lets queued dialog work run before the latest dialog is read. An earlier dialog
		// is returned if no newer one shows.
		idle(1100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected void press(AlertDialog dialog, int which) {
		// Asserts that the button exists and that its click was handled.
		assertTrue(dialog.getButton(which).performClick());
		idle(1100);
	}
}
