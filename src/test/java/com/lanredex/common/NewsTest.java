/*
 * Drives the news screen from the activity's side. Each test reaches the race screen and opens
 * news through the menu bar. It then has the dialog handler open an article or a video as the core
 * would. It follows the screen change and the loading dialog closing, and ends by waiting until
 * the news screen is current and its renderer draws again.
 */
package com.lanredex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.lanredex.motogp2011.basic.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import stubs.Device;

public class NewsTest extends AppTest {

	/**
	 * News is drawn by the renderer, so the renderer must be drawing here, and the progress layer
	 * must already be hidden.
	 */
	private void openNews() {
		menu(R.id.menu_news, timing.eScreenID.eNewsScreen);
		assertTrue(Device.renderer(t).isDrawing());
		assertEquals(View.INVISIBLE, t.findViewById(R.id.ProgressBack).getVisibility());
	}

	@Test
	public void newsArticleShowsItsCachedCopyWithProgressAndGoesBackToNews() throws Exception {
		startToRace();
		openNews();
		File cached = new File(t.getCachePath() + "/news/qatar-report.htm");
		// mkdirs must create the folder, so the cache holds no news folder before this test. The
		// copy carries the file name that ends the article URL below.
		assertTrue(cached.getParentFile().mkdirs());
		Files.write(cached.toPath(), "<html><body>Report</body></html>".getBytes());

		// the core opens an article that the user taps in the news view
		dialogHandler.showNewDialog("http://news.example/2011/qatar-report.htm", "Loading...",
				dialogHandler.eDialogType.eDIALOG_NEWS_ARTICLE_LOADING);
		idle(600);
		assertEquals(timing.eScreenID.eNewsArticleScreen, t.getCurrentScreen());
		// The article loads from its cached file, not from the web address.
		assertEquals("file://" + cached.getPath(), shadowOf(webView(R.id.infoView)).getLastLoadedUrl());
		assertEquals("News", text(R.id.TitleText));
		assertEquals("Back", text(R.id.InfoButton));
		waitFor(() -> !t.newsDialog.isShowing());

		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eNewsScreen && Device.renderer(t).isDrawing());
	}

	@Test
	public void videoArticlePlaysAndOnErrorReturnsToItsScreen() throws Exception {
		startToRace();
		openNews();
		dialogHandler.showNewDialog("http://news.example/2011/lap.mp4", "Loading...",
				dialogHandler.eDialogType.eDIALOG_VIDEO_ARTICLE_LOADING);
		idle(600);
		assertEquals(timing.eScreenID.eNewsVideoScreen, t.getCurrentScreen());
		ShadowVideoView video = shadowOf((VideoView) t.findViewById(R.id.VideoView));
		assertEquals("http://news.example/2011/lap.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertTrue(t.newsDialog.isShowing());
		// The loading dialog stays up until the player reports that it is prepared, so the
		// listener is called by hand here.
		video.getOnPreparedListener().onPrepared(null);
		waitFor(() -> !t.newsDialog.isShowing());

		// What 1 is the media player's unknown-error code. Returning true means the app handled
		// the error itself.
		assertTrue(video.getOnErrorListener().onError(null, 1, 0));
		AlertDialog dialog = dialog();
		assertEquals("Sorry, this video cannot be played.", message(dialog));
		assertEquals("Cannot play video", String.valueOf(shadowOf(dialog).getTitle()));
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eNewsScreen && Device.renderer(t).isDrawing());
	}
}
