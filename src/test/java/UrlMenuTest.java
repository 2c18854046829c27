/*
 * Checks the menu end to end. Each test starts the MIDlet through Phone, sometimes overriding URL
 * keys in the JAD, then presses keys. It then compares single pixels, or counts of one colour in a
 * rectangle, with the known art colours. A pixel index is y * 352 + x in the frame from
 * Phone.screen. shows and waitFor poll for up to five seconds, and direct reads rely on the pause
 * inside each press. stop backs the MIDlet out after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** What the menu does, run in MicroEmulator through GloftASP3 as a person uses it. */
public class UrlMenuTest {
	// Colours of the placeholder art in dataIGP, and of what UrlMenu draws itself.
	static final int BLUE = 0x0000FA, TEAL = 0x007B89, RED = 0xFF0000, WHITE = 0xFFFFFF;
	static final int ICON_0 = 0xDC3C3C, ICON_1 = 0x3CC83C, ICON_4 = 0xE6C828, DEFAULT_ICON = 0x808080;
	static final int TRIAL_ICON = 0xFF8CC8, TRIAL_FOOTER = 0x64E6E6, SELECT_KEY = 0x00C8C8, BACK_KEY = 0xC800C8;
	static final int LEFT_ARROW = 0x00A000, LEFT_LIT = 0xFFFF00, RIGHT_ARROW = 0x0060A0, RIGHT_LIT = 0xFF8000;
	/**
	 * Swatch colours of the list rows on item 2, top to bottom; the rows are 30 px apart, with the
	 * first sampled at y 163.
	 */
	static final int[] LIST_0 = { 0xFAC8C8, 0xC8FAC8, 0xC8C8FA, 0xA05028 };
	static final int LIST_1_FIRST = 0x78003C;

	@After
	public void stop() throws InterruptedException {
		Phone.stop();
	}

	static boolean shows(int x, int y, int rgb) throws InterruptedException {
		return Phone.waitFor(() -> Phone.pixel(x, y) == rgb);
	}

	/** The blue gradient has no red and no green. */
	static boolean background(int rgb) {
		// 0x0000FA passes because its red and green bytes are zero; RED and TEAL both fail.
		return (rgb & 0xFFFF00) == 0;
	}

	/**
	 * Counts over the half-open rectangle [x0, x1) by [y0, y1).
	 */
	static int count(int[] screen, int rgb, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += screen[y * 352 + x] == rgb ? 1 : 0;
			}
		}
		return n;
	}

	static void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Phone.press(key);
		}
	}

	@Test
	public void startShowsTitleAboveFillingBarThenFirstItem() throws Exception {
		Phone.start();
		int[] screen = Phone.screen();
		assertEquals(0, screen[5 * 352 + 5]);
		assertTrue("title", count(screen, WHITE, 100, 185, 252, 203) > 20);
		int last = 0;
		boolean partial = false;
		// Samples frames until item 0's icon appears, at most 500 times. Each frame counts the red
		// bar pixels in row 211.
		for (int i = 0; i < 500 && screen[50 * 352 + 176] != ICON_0; i++, screen = Phone.screen()) {
			int filled = count(screen, RED, 0, 211, 352, 212);
			assertTrue("the bar only grows", filled >= last);
			// Needs at least one frame where the fill is strictly between 0 and 261 pixels, so a
			// bar that only ever shows empty or full fails.
			partial |= filled > 0 && filled < 261;
			last = filled;
			Thread.sleep(10);
		}
		assertTrue(partial);
		assertEquals(ICON_0, screen[50 * 352 + 176]);
	}

	@Test
	public void itemPagesShowGradientIconTextSoftKeysAndFlashingHint() throws Exception {
		Phone.start();
		assertTrue(shows(176, 50, ICON_0));
		int[] screen = Phone.screen();
		assertEquals(BLUE, screen[208 * 352 + 50]);
		assertTrue("white and red text", count(screen, WHITE, 100, 255, 252, 300) > 100 && count(screen, RED, 100, 255, 252, 300) > 50);
		assertEquals(SELECT_KEY, screen[408 * 352 + 20]);
		assertEquals(BACK_KEY, screen[408 * 352 + 330]);
		// The hint flashes, so the same pixel must first turn red and later go back to the
		// gradient.
		assertTrue("hint box on", shows(108, 205, RED));
		assertTrue("hint box off", Phone.waitFor(() -> background(Phone.pixel(108, 205))));
		// Four moves right from item 0 reach item 4, whose gradient is teal.
		press(Canvas.RIGHT, 4);
		assertTrue(shows(176, 50, ICON_4));
		assertEquals(TEAL, Phone.pixel(50, 208));
		Phone.press(Canvas.RIGHT);
		// One more move reaches item 5, which has the default icon drawn higher and the operator
		// text.
		assertTrue(shows(176, 20, DEFAULT_ICON));
		assertTrue("operator text", count(Phone.screen(), WHITE, 100, 196, 252, 220) > 300);
		// Item 0's 29 bytes made seven lines: they keep to six, the sixth running on with "now!".
		byte[] sevenLines = "Game\nOne\nNew\nPlay\nit\nnow\nnow!".getBytes("US-ASCII");
		// Overwrites the start of textData in the running MIDlet, so item 0 shows the new text
		// when it is next laid out.
		System.arraycopy(sevenLines, 0, (byte[]) Phone.menuField("textData"), 0, sevenLines.length);
		// Right from item 5 wraps to item 0.
		Phone.press(Canvas.RIGHT);
		assertTrue(shows(176, 50, ICON_0));
		assertEquals(7 * 6, count(Phone.screen(), WHITE, 100, 292, 252, 293));
	}

	@Test
	public void leftAndRightMoveWrapAndLightTheArrow() throws Exception {
		Phone.start();
		assertTrue(shows(176, 50, ICON_0));
		Phone.press(Canvas.RIGHT);
		assertEquals(ICON_1, Phone.pixel(176, 50));
		// The arrow lights right after a move and returns to its normal colour a few frames later.
		assertTrue(shows(340, 208, RIGHT_LIT));
		assertTrue("lit for a few frames", shows(340, 208, RIGHT_ARROW));
		Phone.press(Canvas.LEFT);
		assertEquals(ICON_0, Phone.pixel(176, 50));
		assertTrue(shows(10, 208, LEFT_LIT));
		Phone.press(Canvas.LEFT);
		// Left from item 0 wraps to item 5.
		assertTrue("from the first to the last", shows(176, 20, DEFAULT_ICON));
		assertTrue("no list rows", background(Phone.pixel(39, 163)));
		assertTrue(shows(10, 208, LEFT_ARROW));
		Phone.press(Canvas.RIGHT);
		assertTrue("from the last to the first", shows(176, 50, ICON_0));
	}

	@Test
	public void listsShowRowsAndUpDownMoveTheFrame() throws Exception {
		Phone.start();
		assertTrue(shows(176, 50, ICON_0));
		press(Canvas.RIGHT, 2);
		int[] screen = Phone.screen();
		for (int row = 0; row < 4; row++) {
			assertEquals(LIST_0[row], screen[(163 + 30 * row) * 352 + 39]);
			assertTrue("row text", count(screen, WHITE, 53, 150 + 30 * row, 150, 175 + 30 * row) > 100);
		}
		// The red frame at x 24 marks the selected row, and DOWN moves it one 30 px row down.
		assertEquals(RED, screen[160 * 352 + 24]);
		Phone.press(Canvas.DOWN);
		assertEquals(RED, Phone.pixel(24, 190));
		assertFalse(Phone.pixel(24, 160) == RED);
		Phone.press(Canvas.UP);
		assertEquals(RED, Phone.pixel(24, 160));
		// Item 3 comes next, and its first row has a colour of its own.
		Phone.press(Canvas.RIGHT);
		assertTrue(shows(39, 163, LIST_1_FIRST));
	}

	@Test
	public void selectHandsTheUrlToThePhone() throws Exception {
		Phone.start();
		assertTrue(shows(176, 50, ICON_0));
		// The left soft key selects item 0, which gives the first URL. Row 1 of the item 2 list
		// gives the second, in that order.
		Phone.press(-6);
		press(Canvas.RIGHT, 2);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.waitFor(() -> Phone.URLS.size() == 2));
		assertEquals(Arrays.asList("http://example.com/game-one", "http://example.com/list-one/b"), Phone.URLS);
	}

	@Test
	public void backEndsTheMidlet() throws Exception {
		Phone.start();
		assertTrue(shows(176, 50, ICON_0));
		Phone.press(-7);
		assertTrue(Phone.waitFor(Phone::ended));
	}

	@Test
	public void trialShowsItems015AndTheTrialPage() throws Exception {
		// The ORANGE property switches the menu to the trial layout.
		Phone.start("URL-ORANGE: 1");
		assertTrue(shows(176, 50, ICON_0));
		// Two moves right reach the trial page, and one more wraps back to item 0.
		press(Canvas.RIGHT, 2);
		assertTrue(shows(176, 40, TRIAL_ICON));
		int[] screen = Phone.screen();
		// The trial page is black at a point where item pages show the gradient.
		assertEquals(0, screen[208 * 352 + 50]);
		assertEquals(TRIAL_FOOTER, screen[390 * 352 + 300]);
		assertTrue("text at the top left", count(screen, WHITE, 30, 75, 150, 115) > 300);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.waitFor(() -> Phone.URLS.contains("http://example.com/sports")));
		Phone.press(Canvas.RIGHT);
		assertTrue(shows(176, 50, ICON_0));
	}

	@Test
	public void nothingToShowClosesAtOnce() throws Exception {
		// Every URL key is set to DEL, so the MIDlet must end without a key being pressed.
		String[] keys = { "SCDA", "LMNS", "SPORTS", "OPERATOR", "WH-DOGZ", "WH-NBCO", "WH-BRBO", "WH", "BS-BBRK", "BS-MMN", "BS-RF06", "BS" };
		String[] deleted = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			deleted[i] = "URL-" + keys[i] + ": DEL";
		}
		Phone.start(deleted);
		assertTrue(Phone.waitFor(Phone::ended));
	}

	@Test
	public void delNoAndEmptyValuesDropOrKeepItemsAndRows() throws Exception {
		Phone.start("URL-SCDA: NO", "URL-LMNS: DEL", "URL-SPORTS: NO", "URL-OPERATOR: ",
				"URL-WH-NBCO: DEL", "URL-WH-BRBO: NO", "URL-BS-BBRK: DEL", "URL-BS-MMN: NO", "URL-BS-RF06: ", "URL-BS: DEL");
		assertTrue("NO keeps item 0", shows(176, 50, ICON_0));
		assertTrue("without a URL", background(Phone.pixel(20, 408)));
		// FIRE on item 0, which has no URL, must add nothing; this is why URLS later holds exactly
		// one entry.
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.RIGHT);
		assertTrue("DEL drops item 1", shows(39, 193, LIST_0[0]));
		assertEquals("rows left out, the kept one matched to its key", LIST_0[3], Phone.pixel(39, 223));
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.waitFor(() -> !Phone.URLS.isEmpty()));
		assertEquals(Arrays.asList("http://example.com/list-one"), Phone.URLS);
		Phone.press(Canvas.RIGHT);
		// Right from the list skips the dropped list 1 and item 4 and reaches item 5, kept though
		// its value is empty.
		assertTrue("list 1 and item 4 dropped, empty item 5 kept", shows(176, 20, DEFAULT_ICON));
		assertTrue(background(Phone.pixel(39, 193)) && background(Phone.pixel(20, 408)));
		// Wrapping from item 5 returns to item 0.
		Phone.press(Canvas.RIGHT);
		assertTrue(shows(176, 50, ICON_0));
	}
}
