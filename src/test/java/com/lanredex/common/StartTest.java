/*
 * Follows the app's start. It covers the licence agreement on the first run and its two buttons.
 * It checks where the content goes and that it is copied only once. It tests the fallback to
 * internal storage and the no-memory exit. It follows the splash and info update through to the
 * race screen, and the refused licence that closes the app. Preferences and files left by one
 * start carry over to a later start in the same test, as the second launches here rely on.
 */
package com.lanredex.common;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.lanredex.motogp2011.basic.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.Device;

public class StartTest extends AppTest {

	@Test
	public void firstRunShowsEulaAndAgreeingIsRecorded() throws Exception {
		launch();
		assertEquals(timing.eScreenID.eEulaScreen, t.getCurrentScreen());
		assertEquals("I Agree", text(R.id.AgreeButton));
		assertEquals("Don't Agree", text(R.id.DisagreeButton));
		click(R.id.AgreeButton);
		assertEquals(timing.eScreenID.eSplashScreen, t.getCurrentScreen());

		// A second start goes straight to the splash, so the agreement was stored.
		launch();
		assertEquals(timing.eScreenID.eSplashScreen, t.getCurrentScreen());
		assertNull(t.findViewById(R.id.AgreeButton));
	}

	@Test
	public void dontAgreeExits() throws Exception {
		launch();
		SecurityManager previous = System.getSecurityManager();
		// The manager allows every permission but turns System.exit into an exception whose
		// message carries the status. This lets the test survive the exit and check that the
		// status was 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			t.findViewById(R.id.DisagreeButton).performClick();
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The earlier manager is restored even when an assertion fails.
			System.setSecurityManager(previous);
		}
	}

	@Test
	public void firstRunCopiesContentAndLaterStartsReuseIt() throws Exception {
		startToRace();
		String appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.motogptiming2011_basic";
		assertEquals(appPath, t.appPath);
		// The chosen path is also stored under AppPath in the BASICPaths preferences.
		assertEquals(appPath, t.getSharedPreferences("BASICPaths", 0).getString("AppPath", ""));
		File setupPage = new File(appPath + "/MotoGP/setup/setup.htm");
		assertTrue(setupPage.isFile());
		assertTrue(new File(appPath + "/Core1.0.ver").isFile());
		// The first run shows a progress dialog with this message while it copies.
		assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog
				&& "Performing initial startup operations...".equals(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) d).getMessage()))));

		// The page is removed and the app started again. The page stays missing, which shows that
		// the later start did not copy again.
		assertTrue(setupPage.delete());
		launch();
		waitFor(() -> timing.copyFilesDone && t.setupComplete);
		assertEquals(appPath, t.appPath);
		assertFalse("a later start copied the content again", setupPage.exists());
	}

	@Test
	public void internalStorageIsUsedWhenExternalHasNoRoom() throws Exception {
		// Device.launch(false) sets up no external storage, and only the data directory gets free
		// space here, so the app falls back to its internal files folder.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		t = Device.launch(false);
		assertEquals(t.getFilesDir().getAbsolutePath() + "/.motogptiming2011_basic", t.appPath);
		assertEquals(timing.eScreenID.eEulaScreen, t.getCurrentScreen());
	}

	@Test
	public void noStorageShowsNoMemoryDialogWhoseOkCloses() throws Exception {
		// With no storage registered at all, the app cannot install and offers only the no-memory
		// dialog.
		t = Device.launch(false);
		AlertDialog dialog = dialog();
		assertEquals("This device does not have enough available memory to install.", message(dialog));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
	}

	@Test
	public void startupGoesFromSplashThroughInfoUpdateToRaceScreen() throws Exception {
		launch();
		click(R.id.AgreeButton);
		// The update text view appears only after agreeing, and its first text is the connection
		// message.
		waitFor(() -> t.findViewById(R.id.UpdateTextView01) != null);
		assertEquals("Connecting...", text(R.id.UpdateTextView01));
		android.graphics.Bitmap brand = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) t
				.findViewById(R.id.splashscreen)).getDrawable()).getBitmap();
		assertEquals("the region's blue brand splash", android.graphics.Color.rgb(0, 90, 200), brand.getPixel(48, 48));
		assertEquals(View.VISIBLE, t.findViewById(R.id.SplashLayout).getVisibility());

		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
		// The counter ends at 100%, and the splash and update layers are hidden once the race
		// screen draws.
		assertEquals("Updating info...100%", text(R.id.UpdateTextView01));
		assertEquals(View.INVISIBLE, t.findViewById(R.id.SplashLayout).getVisibility());
		assertEquals(View.INVISIBLE, t.findViewById(R.id.UpdateBack).getVisibility());
		assertTrue(Device.renderer(t).isDrawing());
		// the content server's newer Info page was pulled
		String pulled = new String(Files.readAllBytes(Paths.get(t.appPath, "MotoGP/cache/Info/content/Info.htm")));
		assertTrue(pulled.contains("Updated: the Japanese round"));
	}

	@Test
	public void refusedLicenceIsRecordedAndItsDialogClosesTheApp() throws Exception {
		ShadowLog.clear();
		startToRace();
		// The refused licence is logged under this tag with LicenseError in the message. The
		// Invalid License dialog's OK then finishes the activity.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.contains("LicenseError")));
		AlertDialog dialog = dialog();
		assertEquals("Invalid License", String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle()));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
	}
}
