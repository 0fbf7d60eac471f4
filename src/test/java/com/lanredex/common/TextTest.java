/*
 * Tests the text services that the core asks of the app's renderer. These are MeasureText's
 * wrapping and line count, the breaking of a word longer than the line, and CreateCommentText's
 * rounding of the texture size. The last is the glyph metrics that cacheFonts writes. The
 * one-element width and height arrays pass a value in and carry the measured value back out.
 */
package com.lanredex.common;

import static org.junit.Assert.*;

import org.junit.Test;

import stubs.Device;

/** The text that the core's renderer asks for, through the app's own renderer. */
public class TextTest extends AppTest {

	@Test
	public void measureTextWrapsAtWordsAndCountsLines() throws Exception {
		TimingRenderer renderer = Device.renderer(startToRace());
		int[] width = { 10000 };
		int[] height = { 0 };
		renderer.MeasureText("Rossi", 16, width, height, 1);
		int wordWidth = width[0];
		int lineHeight = height[0];
		assertTrue(wordWidth > 0 && lineHeight > 0);

		// Worked case: a limit two units wider than one word holds one word but not two with a
		// space. So three words take three lines and three line heights.
		width[0] = wordWidth + 2;
		int lines = renderer.MeasureText("Rossi Rossi Rossi", 16, width, height, 1);
		assertEquals(3, lines);
		assertEquals(3 * lineHeight, height[0]);
		assertTrue(width[0] <= wordWidth + 2);

		width[0] = 10000;
		assertEquals(1, renderer.MeasureText("Rossi Rossi Rossi", 16, width, height, 1));
		assertEquals(lineHeight, height[0]);
	}

	@Test
	public void wordBreakingBreaksAWordLongerThanTheLine() throws Exception {
		TimingRenderer renderer = Device.renderer(startToRace());
		int[] width = { 10000 };
		int[] height = { 0 };
		renderer.MeasureText("Rossi", 16, width, height, 1);
		int limit = width[0] + 2;
		int[] lines = { 0 };
		Throwable[] failure = { null };
		// The wrap runs on a daemon thread joined for at most 10 s, so a loop that never ends
		// fails the test instead of hanging the run.
		Thread wrap = new Thread(() -> {
			try {
				width[0] = limit;
				lines[0] = renderer.MeasureText("Rossi Valentinorossivalentino", 16, width, height, 1);
				renderer.CreateCommentText(new String[] { "Rossi Valentinorossivalentino" }, 1, 16, width, height, 1);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		wrap.setDaemon(true);
		wrap.start();
		wrap.join(10000);
		assertFalse("wrapping never ends", wrap.isAlive());
		assertNull(failure[0]);
		// The long word exceeds the limit and must be split, which gives at least three lines.
		assertTrue(lines[0] >= 3);
	}

	@Test
	public void measureTextBreaksWithinAWordWithoutWordBreaking() throws Exception {
		TimingRenderer renderer = Device.renderer(startToRace());
		int[] width = { 10000 };
		int[] height = { 0 };
		// With the last argument 0, the text is cut inside the word, so half the full width needs
		// at least two lines.
		renderer.MeasureText("MMMMMMMM", 16, width, height, 0);
		int full = width[0];
		width[0] = full / 2;
		assertTrue(renderer.MeasureText("MMMMMMMM", 16, width, height, 0) >= 2);
		assertTrue(width[0] <= full);
	}

	@Test
	public void commentTextTextureHasPowerOfTwoSides() throws Exception {
		TimingRenderer renderer = Device.renderer(startToRace());
		int[] width = { 300 };
		int[] height = { 45 };
		renderer.CreateCommentText(new String[] { "Lorenzo leads", "Stoner second on the last lap of the race" }, 2, 16,
				width, height, 1);
		// Each side is rounded up to a power of two: 300 by 45 becomes 512 by 64. Below, 33 by 16
		// becomes 64 by 16, since 16 is already a power of two.
		assertArrayEquals(new int[] { 512, 64 }, new int[] { width[0], height[0] });
		width[0] = 33;
		height[0] = 16;
		renderer.CreateCommentText(new String[] { "x" }, 1, 16, width, height, 0);
		assertArrayEquals(new int[] { 64, 16 }, new int[] { width[0], height[0] });
	}

	@Test
	public void fontAtlasGivesEachGlyphItsMetrics() throws Exception {
		TimingRenderer renderer = Device.renderer(startToRace());
		float[] info = new float[94 * 6];
		renderer.cacheFonts(16.4f, info);
		// Each glyph has six floats, counted from the space at code 32, so 'A' starts at (65 - 32)
		// * 6 = 198. Slot 0 equals slot 4 minus slot 2, and slot 1 equals slot 5 minus slot 3.
		int a = ('A' - 32) * 6;
		assertTrue(info[a] > 0);
		assertEquals(info[a], info[a + 4] - info[a + 2], 1e-6);
		assertEquals(info[a + 1], info[a + 5] - info[a + 3], 1e-6);
		int b = ('B' - 32) * 6;
		assertEquals(info[a + 4] + 5f / 512, info[b + 2], 1e-6);
		for (int i = 0; i < 94; i++) {
			assertTrue("glyph " + i + " leaves the atlas", info[i * 6 + 4] <= 1f && info[i * 6 + 5] <= 1f);
		}
	}
}
