/*
 * Posts each dialog type through the activity's dialogHandler by ordinal, and checks titles,
 * bodies, button labels and what each button does to preferences, screens and the activity.
 * Follow-up messages of the same type update progress or body text, or dismiss the dialog.
 * dialogHandler.shouldThrowDialog is checked on several screens to show which types may appear
 * where.
 */
package com.lanredex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.lanredex.common.dialogHandler.eDialogMsgType;
import com.lanredex.common.dialogHandler.eDialogType;
import com.lanredex.motogp2011.basic.R;

import org.junit.Test;

public class DialogTest extends AppTest {

	private AlertDialog post(eDialogType type) {
		t.mDialogHandler.postCDialog(type.ordinal(), "Title " + type, "Body " + type, 0);
		AlertDialog dialog = dialog();
		assertTrue(type + " shows", dialog.isShowing());
		return dialog;
	}

	private void message(eDialogType type, eDialogMsgType msgType, String text, float value) {
		t.mDialogHandler.postCDialogMsg(type.ordinal(), 0, msgType.ordinal(), text, value);
		idle(1100);
	}

	private static String label(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		// Null stands for both an absent and a hidden button, so a null in the table means no such
		// button is offered.
		return button == null || button.getVisibility() != View.VISIBLE ? null : button.getText().toString();
	}

	@Test
	public void everyDialogTheCorePostsShowsWithItsButtons() throws Exception {
		startToRace();
		// Each row holds the dialog type, its positive label, and its negative label or null.
		Object[][] expected = {
				{ eDialogType.eDIALOG_GENERIC, "OK", null },
				{ eDialogType.eDIALOG_SESSION_CANT_JOIN, "OK", "Go to Store" },
				{ eDialogType.eDIALOG_SESSION_LIVE, "OK", "Go to Store" },
				{ eDialogType.eDIALOG_SESSION_FINISHED, "OK", null },
				{ eDialogType.eDIALOG_SESSION_AVAILABLE, "Yes", "No" },
				{ eDialogType.eDIALOG_CLEAR_CACHE_CONFIRM, "Yes", "No" },
				{ eDialogType.eDIALOG_SIGNUP_SUCCESS, "OK", null },
				{ eDialogType.eDIALOG_SIGNUP_FAILED, "OK", null },
				{ eDialogType.eDIALOG_LOGIN_SUCCESS, "OK", null },
				{ eDialogType.eDIALOG_LOGIN_FAILED, "OK", null },
				{ eDialogType.eDIALOG_TIPS, "OK", "Turn off tips" },
				{ eDialogType.eDIALOG_FEATURE_NOT_AVAIL, "OK", "Go to Store" } };
		for (Object[] row : expected) {
			eDialogType type = (eDialogType) row[0];
			AlertDialog dialog = post(type);
			assertEquals("Title " + type, String.valueOf(shadowOf(dialog).getTitle()));
			assertEquals("Body " + type, message(dialog));
			assertEquals(type + " positive", row[1], label(dialog, DialogInterface.BUTTON_POSITIVE));
			assertEquals(type + " negative", row[2], label(dialog, DialogInterface.BUTTON_NEGATIVE));
			if (type == eDialogType.eDIALOG_SIGNUP_SUCCESS || type == eDialogType.eDIALOG_LOGIN_SUCCESS) {
				message(type, eDialogMsgType.eDIALOG_MSG_DISMISS, "", 0);	// their OK leaves the account screen
			} else {
				press(dialog, DialogInterface.BUTTON_POSITIVE);
			}
			assertFalse(type + " dismissed", dialog.isShowing());
			// A button may change screen, so the loop waits for the race screen before posting the
			// next type.
			waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen && t.setupComplete);
		}

		// The race-pack download is a ProgressDialog with a fixed message and one neutral Cancel
		// button. Cancelling clears the activity's progressDialog field.
		ProgressDialog download = (ProgressDialog) post(eDialogType.eDIALOG_DL_RACEPACK);
		assertEquals("Downloading...", message(download));
		assertEquals("Cancel", label(download, DialogInterface.BUTTON_NEUTRAL));
		press(download, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(download.isShowing());
		assertNull(t.progressDialog);
	}

	@Test
	public void dialogButtonsActOnTheCoreAndTheScreens() throws Exception {
		startToRace();
		assertEquals(1, t.getCPrefShowTipsSetting());
		// The tips dialog's negative button turns the tips preference from 1 to 0.
		press(post(eDialogType.eDIALOG_TIPS), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, t.getCPrefShowTipsSetting());

		// Go to Store opens the product store, and Done returns to the race screen.
		press(post(eDialogType.eDIALOG_FEATURE_NOT_AVAIL), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(timing.eScreenID.eProductStoreScreen, t.getCurrentScreen());
		click(R.id.doneButton);
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen && t.setupComplete);

		press(post(eDialogType.eDIALOG_SESSION_CANT_JOIN), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(timing.eScreenID.eProductStoreScreen, t.getCurrentScreen());
		// The can't-join dialog's field is cleared once its button is pressed.
		assertNull(t.sessionCantJoinDialog);

		AlertDialog generic = post(eDialogType.eDIALOG_GENERIC);
		press(generic, DialogInterface.BUTTON_POSITIVE);
		assertFalse(t.isFinishing());
		// A generic dialog with this exact body closes the app on OK, unlike the generic dialog
		// before it.
		t.mDialogHandler.postCDialog(eDialogType.eDIALOG_GENERIC.ordinal(), "", "Please check the Market for a new version.", 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
	}

	@Test
	public void progressBodyAndDismissMessagesReachTheirDialogs() throws Exception {
		startToRace();
		post(eDialogType.eDIALOG_DL_RACEPACK);
		message(eDialogType.eDIALOG_DL_RACEPACK, eDialogMsgType.eDIALOG_MSG_SET_PROG, "", 0.425f);
		// 0.425 becomes 42: the fraction is scaled to 0 to 100 and the remainder dropped, rather
		// than rounded to 43.
		assertEquals(42, t.progressDialog.getProgress());
		ProgressDialog download = t.progressDialog;
		message(eDialogType.eDIALOG_DL_RACEPACK, eDialogMsgType.eDIALOG_MSG_DISMISS, "", 0);
		assertNull(t.progressDialog);
		assertFalse(download.isShowing());

		AlertDialog cantJoin = post(eDialogType.eDIALOG_SESSION_CANT_JOIN);
		// SET_BODY replaces the message of the dialog already showing.
		message(eDialogType.eDIALOG_SESSION_CANT_JOIN, eDialogMsgType.eDIALOG_MSG_SET_BODY, "Starts in 4 minutes", 0);
		assertEquals("Starts in 4 minutes", message(cantJoin));
		message(eDialogType.eDIALOG_SESSION_CANT_JOIN, eDialogMsgType.eDIALOG_MSG_DISMISS, "", 0);
		assertFalse(cantJoin.isShowing());
		assertNull(t.sessionCantJoinDialog);

		// Infobase updating has no dialog. Its progress goes to the progress view as a percentage,
		// so 0.5 shows as 50%.
		message(eDialogType.eDIALOG_INFOBASE_UPDATING, eDialogMsgType.eDIALOG_MSG_SET_PROG, "", 0.5f);
		assertEquals(View.VISIBLE, t.progressView.getVisibility());
		assertEquals("Updating info...50%", text(R.id.ProgressTextView01));
		message(eDialogType.eDIALOG_INFOBASE_UPDATING, eDialogMsgType.eDIALOG_MSG_DISMISS, "", 0);
		assertEquals(View.INVISIBLE, t.progressView.getVisibility());
	}

	@Test
	public void nativeDialogsFollowTheScreenRules() throws Exception {
		launch();
		click(R.id.AgreeButton);
		// While the splash screen shows, copy-files and billing dialogs may appear, but
		// setup-loading and generic ones may not.
		waitFor(() -> t.findViewById(R.id.SplashLayout) != null && t.findViewById(R.id.SplashLayout).isShown());
		assertTrue(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_COPYFILES.ordinal()));
		assertTrue(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_BILLING_NOT_SUPPORTED.ordinal()));
		assertFalse(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_SETUP_LOADING.ordinal()));
		assertFalse(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_GENERIC.ordinal()));

		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen && t.setupComplete);
		// On the race screen, session dialogs may show. On settings they may not, but generic ones
		// may. On the account screen, login results may show but generic ones may not.
		assertTrue(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_SESSION_LIVE.ordinal()));

		menu(R.id.menu_settings, timing.eScreenID.eSetupScreen);
		assertFalse(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_SESSION_LIVE.ordinal()));
		assertFalse(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_SESSION_AVAILABLE.ordinal()));
		assertTrue(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_GENERIC.ordinal()));

		((timing.SetupJavaScriptInterface) pageInterface(R.id.infoView, "setup")).loginLogout();
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eAccountScreen);
		assertTrue(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_LOGIN_FAILED.ordinal()));
		assertFalse(dialogHandler.shouldThrowDialog(eDialogType.eDIALOG_GENERIC.ordinal()));
	}
}
