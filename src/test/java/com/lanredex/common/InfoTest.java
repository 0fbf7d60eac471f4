/*
 * Opens the Info screen and checks its web view against the content folder named by the
 * f1common.content property, from which the info update copies into the app's cache. Tests swap in
 * a temporary folder with a changed Info.htm to see an update land as one reload of the page, and
 * restore the property after each test. Also covers update failures, back navigation, gallery
 * rotation and the core's reachability checks.
 */
package com.lanredex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanredex.motogp2011.basic.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.Device;

public class InfoTest extends AppTest {
	/**
	 * Read when the test instance is built, and restored after each test because changedContent
	 * overwrites it.
	 */
	private final String content = System.getProperty("f1common.content");

	@After
	public void restoreContentFolder() {
		System.setProperty("f1common.content", content);
	}

	/** A content folder of the test's own, holding a changed copy of the Info page. */
	private Path changedContent(String change) throws Exception {
		Path folder = Files.createTempDirectory("content");
		Files.write(folder.resolve("Info.htm"), ("<html><body>" + change + "</body></html>").getBytes());
		System.setProperty("f1common.content", folder.toString());
		return folder;
	}

	private WebView openInfo() throws Exception {
		menu(R.id.menu_info, timing.eScreenID.eInfoScreen);
		return webView(R.id.infoView);
	}

	@Test
	public void infoPageLoadsAndItsFirstVisitPullsAnUpdate() throws Exception {
		startToRace();
		changedContent("first visit");
		WebView page = openInfo();
		// The page is loaded from the cache copy under the app path, not from the content folder.
		String folder = t.appPath + "/MotoGP/cache/Info/content/";
		assertEquals("file://" + folder + "Info.htm", shadowOf(page).getLastLoadedUrl());
		String lang = new String(Files.readAllBytes(Paths.get(folder, "scripts/lang.js")));
		// lang.js is written with the app version and language first and the call to
		// loadLangStrings last.
		assertTrue(lang, lang.startsWith("var appver=\"1.0\";\nvar lang=\"en\";") && lang.endsWith("loadLangStrings();"));
		assertEquals("Info", text(R.id.TitleText));
		assertEquals("Race", text(R.id.InfoButton));

		// The first visit pulls an update, and the changed Info.htm reaching the cache causes
		// exactly one reload.
		waitFor(() -> shadowOf(page).getReloadInvocations() == 1);
		assertTrue(new String(Files.readAllBytes(Paths.get(folder, "Info.htm"))).contains("first visit"));
		assertEquals("Updating info...100%", text(R.id.ProgressTextView01));
		// After 2.5 seconds the progress banner is hidden again.
		idle(2500);
		assertEquals(View.INVISIBLE, t.findViewById(R.id.ProgressBack).getVisibility());

		Object infobase = pageInterface(R.id.infoView, "infobase");
		((timing.InfobaseJavaScriptInterface) infobase).setTitle("Riders");
		((timing.InfobaseJavaScriptInterface) infobase).setTitle2("F1 only", "", 1);
		idle(100);
		assertEquals("Riders", text(R.id.TitleText));

		click(R.id.InfoButton);
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen);
	}

	@Test
	public void autoUpdateRunsEveryFiveMinutesAndReloadsOnChange() throws Exception {
		startToRace();
		Path folder = changedContent("first");
		WebView page = openInfo();
		waitFor(() -> shadowOf(page).getReloadInvocations() == 1);

		Files.write(folder.resolve("Info.htm"), "<html><body>five minutes on</body></html>".getBytes());
		// Five seconds is too soon: the next update runs only after the main looper advances five
		// minutes.
		idle(5000);
		assertEquals("changed before the five minutes", 1, shadowOf(page).getReloadInvocations());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitFor(() -> shadowOf(page).getReloadInvocations() == 2);
	}

	@Test
	public void failedUpdatesSayWhetherAnythingWasPulled() throws Exception {
		startToRace();
		shadowOf((ConnectivityManager) t.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openInfo();
		waitFor(() -> "Update check failed".equals(text(R.id.ProgressTextView01)));
		// The failure text is red, argb 255, 255, 0, 51.
		assertEquals(Color.argb(255, 255, 0, 51), ((TextView) t.findViewById(R.id.ProgressTextView01)).getCurrentTextColor());

		// infobaseUpdateCompleted with 0, 3, 1 gives the plain failure text, while 1, 0, 0 gives
		// no reload.
		t.infobaseUpdateCompleted(0, 3, 1);
		assertEquals("Update failed", text(R.id.ProgressTextView01));
		t.infobaseUpdateCompleted(1, 0, 0);
		assertEquals(0, shadowOf(webView(R.id.infoView)).getReloadInvocations());
	}

	@Test
	public void backKeySkipsHistoryEntriesOfTheSamePage() throws Exception {
		startToRace();
		WebView page = openInfo();
		String folder = "file://" + t.appPath + "/MotoGP/cache/Info/content/";
		page.loadUrl(folder + "Riders.htm");
		idle(200);
		assertEquals("Back", text(R.id.InfoButton));
		// An anchor on the same page adds a history entry that back skips.
		page.loadUrl(folder + "Riders.htm#rossi");
		idle(200);

		// Back skips both Riders.htm entries and lands on Info.htm, where history is cleared
		// because it is the first page.
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(folder + "Info.htm", page.getUrl());
		assertTrue("back to the first page clears the history", shadowOf(page).wasClearHistoryCalled());

		page.loadUrl(folder + "Riders.htm");
		idle(200);
		page.loadUrl(folder + "Info.htm#top");
		idle(200);
		shadowOf(page).pushEntryToHistory(folder + "Riders.htm");
		shadowOf(page).pushEntryToHistory(folder + "Info.htm#next");
		// The InfoButton, labelled Back away from the first page, follows the same rule: from
		// Info.htm#next it skips the Info.htm entries and lands on Riders.htm.
		click(R.id.InfoButton);
		assertEquals(folder + "Riders.htm", page.getUrl());
	}

	@Test
	public void galleryIsLaidOutAgainOnRotation() throws Exception {
		startToRace();
		WebView page = openInfo();
		int reloads = shadowOf(page).getReloadInvocations();
		timing.InfobaseJavaScriptInterface infobase = (timing.InfobaseJavaScriptInterface) pageInterface(R.id.infoView, "infobase");
		infobase.setGalleryOn("gallery.htm");
		// In landscape with the gallery on, the page reloads once and the button bar is hidden.
		// With the gallery off, a rotation reloads nothing.
		RuntimeEnvironment.setQualifiers("land");
		t.onConfigurationChanged(t.getResources().getConfiguration());
		assertEquals(reloads + 1, shadowOf(page).getReloadInvocations());
		assertEquals(View.INVISIBLE, t.findViewById(R.id.buttonBar).getVisibility());

		infobase.setGalleryOff();
		RuntimeEnvironment.setQualifiers("port");
		t.onConfigurationChanged(t.getResources().getConfiguration());
		assertEquals(reloads + 1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void coreNetworkChecksAreAnsweredFromConnectivity() throws Exception {
		startToRace();
		// Connectivity answers reachability as 1. With no active network and the status reset to
		// 0, the next check sets -1.
		waitFor(() -> t.getCReachabilityStatus() == 1);
		shadowOf((ConnectivityManager) t.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		t.setCReachabilityStatus(0);
		waitFor(() -> t.getCReachabilityStatus() == -1);
	}
}
