/*
 * Tests the setup screen through the object that its page calls as setup. It checks the page and
 * translation script that load, and the season's tracks and sessions. It checks how settings are
 * stored and read back. It checks that clearing the local store brings back the bundled content
 * and reloads the season.
 */
package com.lanredex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanredex.motogp2011.basic.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SetupTest extends AppTest {

	private timing.SetupJavaScriptInterface openSetup() throws Exception {
		startToRace();
		menu(R.id.menu_settings, timing.eScreenID.eSetupScreen);
		return (timing.SetupJavaScriptInterface) pageInterface(R.id.infoView, "setup");
	}

	@Test
	public void setupPageListsTheSeasonAndAppliesSettings() throws Exception {
		timing.SetupJavaScriptInterface setup = openSetup();
		assertEquals("file://" + t.getCachePath() + "/setup/setup.htm", shadowOf(webView(R.id.infoView)).getLastLoadedUrl());
		assertEquals("Setup", text(R.id.TitleText));
		assertFalse(t.setupDialog.isShowing());
		String trans = new String(Files.readAllBytes(Paths.get(t.getCachePath(), "scripts/trans.js")));
		// trans.js must define setTransObj, hold the hide-stopped-bikes string and end by calling
		// changeStringsToLang.
		assertTrue(trans.contains("function setTransObj()") && trans.contains("\"Hide Stopped Bikes\"    : \"Hide Stopped Bikes\""));
		assertTrue(trans.endsWith("changeStringsToLang();\n"));

		String[] tracks = setup.getTracksList().split(",");
		assertEquals(18, tracks.length);
		assertEquals("Qatar", tracks[0]);
		assertEquals("Valencia", tracks[17]);
		assertEquals("Free Practice 1,Free Practice 2,Free Practice 3,Qualifying,Race", setup.getSessionList("Qatar"));
		assertEquals("Free Practice 1,Free Practice 2,Qualifying,Warm Up,Race", setup.getSessionList("United States"));
		// A track that is not in the season gives an empty list, not an error.
		assertEquals("", setup.getSessionList("Monaco"));

		assertEquals(0, setup.getCurTrackIndex());
		// Before any track is chosen, the start date is the epoch. The time part is masked so only
		// the date is compared.
		assertEquals("01/01/1970 00:00:00", setup.getStartDate().replaceAll("\\d\\d:\\d\\d:\\d\\d", "00:00:00"));
		// The arguments are track index, session index, then the eight preferences in the order
		// the array below reads them back.
		setup.setSettings(9, 3, 1, 0, 1, 0, 1, 0, 1, 1);
		// Worked case: the track moves from 0 to 9, so the session 3 passed in is replaced by 0.
		// Choosing the track also sets a start date.
		assertEquals("a new track goes to its first session", 0, setup.getCurSessionIndex());
		assertEquals(9, setup.getCurTrackIndex());
		assertEquals("United States", setup.getCurTrackName());
		String started = setup.getStartDate();
		assertFalse(started.startsWith("01/01/1970"));
		assertArrayEquals(new int[] { 1, 0, 1, 0, 1, 0, 1, 1 }, new int[] { setup.getPrefHideSetting(),
				setup.getPrefFadeSetting(), setup.getPrefShowSetting(), setup.getPrefOverlaySetting(),
				setup.getPrefAudioOn(), setup.getPrefHighQualTexSetting(), setup.getPrefSpeedUnitsSetting(),
				setup.getPrefCornerLabelsSetting() });

		setup.setSettings(9, 3, 0, 1, 0, 1, 0, 1, 0, 0);
		assertEquals("the same track keeps the session", 3, setup.getCurSessionIndex());
		// The fourth argument, the fade preference, is now 1.
		assertEquals(1, setup.getPrefFadeSetting());

		assertEquals("1.0", setup.getVersion());
		assertEquals(timing.eAppPassType.STARTERPASS_INAPP.ordinal(), setup.getAppPassType());
		assertEquals(0, setup.getLoginStatus());
		assertEquals("User: Not logged in", setup.getLoginStatusText());
	}

	@Test
	public void clearingTheLocalStoreCopiesTheBundledContentAgain() throws Exception {
		timing.SetupJavaScriptInterface setup = openSetup();
		setup.setSettings(4, 2, 0, 0, 1, 1, 0, 0, 0, 1);
		File info = new File(t.getCachePath() + "/cache/Info/content/Info.htm");
		File stray = new File(t.getCachePath() + "/cache/Info/content/stray.htm");
		// A file that the bundled content lacks shows whether the store is really wiped.
		Files.write(stray.toPath(), "stray".getBytes());

		setup.confirmClearStore();
		AlertDialog confirm = dialog();
		assertEquals("Are you sure you want to clear the local data store?", message(confirm));
		press(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(stray.exists());

		setup.confirmClearStore();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// resetCacheDialog returns to null once the reset ends, and by then the stray file must be
		// gone.
		waitFor(() -> t.resetCacheDialog == null && !stray.exists());
		assertTrue(new String(Files.readAllBytes(info.toPath())).contains("Live timing of every session"));
		// The server's newer Info page contains Updated:, so its absence shows that this copy came
		// from the bundle.
		assertFalse("the bundled copy, not the updated one",
				new String(Files.readAllBytes(info.toPath())).contains("Updated:"));
		// Track 4 was chosen above, so index 0 shows the season was read again.
		assertEquals("the store was reloaded", 0, setup.getCurTrackIndex());
		assertEquals(18, setup.getTracksList().split(",").length);
	}
}
