/*
 * Covers the race screen and the activity around it: switching screens from the menu bar, hiding
 * the bar in landscape, and passing touches to the race surface. It also covers the back key from
 * the store, pause and resume, and the renderer's stop, start and restart cycle. Device.renderer
 * reads the activity's private renderer field by reflection on each call, so a renderer built on
 * resume is seen.
 */
package com.lanredex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanredex.motogp2011.basic.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

public class RaceScreenTest extends AppTest {

	@Test
	public void menuBarSwitchesScreensAndRaceIsDrawnAgain() throws Exception {
		startToRace();
		assertEquals("Race", text(R.id.menu_race));
		menu(R.id.menu_info, timing.eScreenID.eInfoScreen);
		menu(R.id.menu_news, timing.eScreenID.eNewsScreen);
		assertTrue(Device.renderer(t).isDrawing());
		menu(R.id.menu_settings, timing.eScreenID.eSetupScreen);
		menu(R.id.menu_race, timing.eScreenID.eRaceScreen);
		assertTrue(Device.renderer(t).isDrawing());
	}

	@Test
	public void menuBarShowsInPortraitOnly() throws Exception {
		startToRace();
		// The new qualifiers change only the resources' configuration, so the test hands that
		// configuration to the activity itself.
		RuntimeEnvironment.setQualifiers("land");
		t.onConfigurationChanged(t.getResources().getConfiguration());
		assertEquals(View.INVISIBLE, t.findViewById(R.id.buttonBar).getVisibility());
		RuntimeEnvironment.setQualifiers("port");
		t.onConfigurationChanged(t.getResources().getConfiguration());
		assertEquals(View.VISIBLE, t.findViewById(R.id.buttonBar).getVisibility());
	}

	@Test
	public void touchesReachTheCoreOnlyWhenMultiTouchIsReported() throws Exception {
		// The feature is set before the start because the flag is read when the app launches. The
		// relaunch below with the feature off shows this.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		startToRace();
		assertTrue(t.getCDeviceSupportsMultiTouch());
		View raceView = ((android.view.ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(raceView instanceof TimingSurfaceView);
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 10; coords[1].x = 200; coords[1].y = 300;
		long now = SystemClock.uptimeMillis();
		// (1 << 8) sets pointer index 1 in the action bits, so the second of the two pointers is
		// the one going down.
		MotionEvent twoFingers = MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, props, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
		assertTrue(raceView.dispatchTouchEvent(twoFingers));
		assertTrue(raceView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
		launch();
		assertFalse(t.getCDeviceSupportsMultiTouch());
	}

	@Test
	public void backKeyFromTheStoreAndPauseResume() throws Exception {
		startToRace();
		t.changeToScreen(timing.eScreenID.eProductStoreScreen);
		assertEquals(timing.eScreenID.eProductStoreScreen, t.getCurrentScreen());
		assertTrue(t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		waitFor(() -> t.getCurrentScreen() == timing.eScreenID.eRaceScreen && Device.renderer(t).isDrawing());

		t.onPause();
		assertFalse(Device.renderer(t).isDrawing());
		// Resuming builds a new renderer, so the one held from before must differ.
		TimingRenderer before = Device.renderer(t);
		t.onResume();
		assertNotSame(before, Device.renderer(t));
		waitFor(() -> Device.renderer(t).isDrawing());
		// Volume keys are not consumed, so the system still handles them.
		assertFalse(t.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void rendererRepeatsItsSetupAfterStoppingAndStartsTheAppOnce() throws Exception {
		startToRace();
		TimingRenderer renderer = Device.renderer(t);
		// Device.launch sets appentry to true before each start, so false here shows that the
		// app's entry ran and cleared it.
		assertFalse(TimingRenderer.appentry);
		renderer.stop();
		// After stop, a frame leaves setup undone and draws nothing. After start, a single frame
		// is enough to draw again.
		renderer.drawFrame(null, 0.016f);
		assertFalse(renderer.setupDone);
		assertFalse(renderer.isDrawing());
		renderer.start();
		renderer.drawFrame(null, 0.016f);
		assertTrue(renderer.isDrawing());
		renderer.restart();
		assertFalse(renderer.isDrawing());
	}
}
