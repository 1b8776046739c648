/*
 * Drives the Icarus MIDlet in MicroEmulator with simulated key presses through the Phone helper.
 * Each test waits for the expected screen with Phone.showing and reads private screen state by
 * reflection. The tests cover the splash, menu wrapping, the high-score table and name entry, the
 * scrolling text pages, font wrapping and the score record store.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the main menu, the high-score table, name entry and the text pages (jobs 1, 2 and 10
 * to 13), each on a new Icarus in MicroEmulator.
 */
public class MenuScreensTest {

	@Test
	public void splashGivesWayToTheMenuOnAKey() throws Exception {
		Icarus icarus = Phone.start();
		assertTrue(icarus.splashCanvas instanceof ImageCanvas);

		// Leaving the splash clears splashCanvas, and by the time the menu shows, the 7-pixel-high
		// font and the scroll image are loaded.
		Phone.press(Phone.FIRE);
		Phone.showing(icarus, MainMenuCanvas.class);
		assertNull(icarus.splashCanvas);
		assertEquals(7, icarus.font.getHeight());
		assertNotNull(icarus.scrollImage);
	}

	@Test
	public void menuSkipsDisabledResumeWrapsAndExits() throws Exception {
		Icarus icarus = Phone.startToMenu();
		MainMenuCanvas menu = icarus.mainMenuCanvas;
		// Starting on entry 0, DOWN lands on 2, so index 1 is never selected; after 4 it wraps to
		// 0.
		int[] downs = {2, 3, 4, 0};
		for (int i = 0; i < downs.length; i++) {
			Phone.press(Phone.DOWN);
			assertEquals(downs[i], menu.selectedIndex);
		}
		// UP from 0 wraps to 4, then steps down and jumps from 2 over 1 back to 0.
		int[] ups = {4, 3, 2, 0};
		for (int i = 0; i < ups.length; i++) {
			Phone.press(Phone.UP);
			assertEquals(ups[i], menu.selectedIndex);
		}

		// One DOWN selects index 2, the high-score entry, which SOFT_LEFT opens as well as FIRE.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_LEFT);
		Phone.showing(icarus, HighScoreCanvas.class);
		Phone.press(Phone.SOFT_LEFT);
		Phone.showing(icarus, MainMenuCanvas.class);

		// SOFT_RIGHT exits, so the wait ends once the current MIDlet is no longer an Icarus.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof Icarus);
			}
		});
	}

	@Test
	public void scoreTableShowsDefaultsFromTheMenuAndGoesBack() throws Exception {
		Icarus icarus = Phone.startToMenu();
		// No score record exists yet, so the table must fall back to the built-in defaults checked
		// below.
		assertFalse(ScoreStore.exists("scores"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		HighScoreCanvas table = (HighScoreCanvas) Phone.showing(icarus, HighScoreCanvas.class);

		assertArrayEquals(new String[] {"Ada", "Tim", "Lou", "Sam", "Ivy"}, (String[]) Phone.field(table, "names"));
		assertArrayEquals(new int[] {10000, 8000, 6000, 4000, 2000}, (int[]) Phone.field(table, "scores"));
		assertEquals(Boolean.TRUE, Phone.field(table, "fromMenu"));
		Phone.press('5');
		Phone.showing(icarus, MainMenuCanvas.class);
	}

	@Test
	public void nameEnteredAfterAGameIsSavedInItsPlace() throws Exception {
		GameplayCanvas game = Phone.newGame();
		Icarus icarus = Phone.icarus();
		// Setting the score and gameOver skips play; 6000 beats Sam's 4000, so '5' leads to name
		// entry rather than the table.
		game.score = 6000;
		game.gameOver = true;
		Phone.press('5');
		HighScoreCanvas entry = (HighScoreCanvas) Phone.showing(icarus, HighScoreCanvas.class);
		assertEquals(Boolean.FALSE, Phone.field(entry, "showingScores"));

		// The cursor clamps at both ends: LEFT at position 0 does nothing, and six RIGHTs from
		// position 1 stop at 5. So UP at 0 gives Z, two DOWNs at 1 give a then b, and UP at 5
		// gives Z.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		for (int i = 0; i < 6; i++)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		assertEquals("Zb   Z", Phone.field(entry, "nameBuffer"));
		Phone.press(Phone.SOFT_RIGHT);

		// A tie goes below the older entry, and the last one drops off
		String[] names = {"Ada", "Tim", "Lou", "Zb   Z", "Sam"};
		int[] scores = {10000, 8000, 6000, 6000, 4000};
		assertEquals(Boolean.TRUE, Phone.field(entry, "showingScores"));
		assertEquals(Boolean.FALSE, Phone.field(entry, "fromMenu"));
		assertArrayEquals(names, (String[]) Phone.field(entry, "names"));

		// What the next run loads from the record store
		HighScoreCanvas loaded = new HighScoreCanvas(icarus);
		// A new canvas loads from the record store, so equal arrays show the entry was saved, not
		// only held in memory.
		assertArrayEquals(names, (String[]) Phone.field(loaded, "names"));
		assertArrayEquals(scores, (int[]) Phone.field(loaded, "scores"));

		// Opened after a game (fromMenu is false), the table still goes back to the menu on
		// SOFT_RIGHT.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.showing(icarus, MainMenuCanvas.class);
	}

	private static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++)
			Phone.press(key);
	}

	@Test
	public void nameCharactersCycleThroughLettersDigitsAndSpace() throws Exception {
		GameplayCanvas game = Phone.newGame();
		game.score = 5000;
		game.gameOver = true;
		Phone.press('5');
		HighScoreCanvas entry = (HighScoreCanvas) Phone.showing(Phone.icarus(), HighScoreCanvas.class);

		// Space to Z and back; space to a and back
		press(Phone.UP, 1);
		press(Phone.DOWN, 1);
		press(Phone.UP, 1);
		press(Phone.RIGHT, 1);
		press(Phone.DOWN, 1);
		press(Phone.UP, 1);
		press(Phone.DOWN, 1);
		press(Phone.RIGHT, 1);
		// Z down to A, then 9; a up to z, then 0; 0 back to z; 9 on to A
		press(Phone.UP, 27);
		press(Phone.RIGHT, 1);
		// Going DOWN the order is space, a to z, then 0; going UP it is space, Z to A, then 9. So
		// 27 presses from a space pass one whole case and land on a digit.
		press(Phone.DOWN, 27);
		press(Phone.RIGHT, 1);
		press(Phone.DOWN, 27);
		press(Phone.UP, 1);
		press(Phone.RIGHT, 1);
		press(Phone.UP, 27);
		press(Phone.DOWN, 1);
		assertEquals("Za90zA", Phone.field(entry, "nameBuffer"));
	}

	@Test
	public void instructionsScrollALineAtATimeToTheEnd() throws Exception {
		Icarus icarus = Phone.startToMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		InstructionsCanvas page = (InstructionsCanvas) Phone.showing(icarus, InstructionsCanvas.class);
		assertEquals(Boolean.TRUE, Phone.field(page, "hasMoreLines"));

		// UP at offset 0 stays at 0.
		Phone.press(Phone.UP);
		assertEquals(0, Phone.intField(page, "scrollOffset"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.intField(page, "scrollOffset"));
		Phone.press(Phone.UP);
		assertEquals(1, Phone.intField(page, "scrollOffset"));

		// Counts the page text wrapped at width 100 and presses DOWN that many times, which is
		// more than enough to reach the end.
		int lines = BitmapFont.split("\n", icarus.font.wrap((String) Phone.field(page, "instructionsText"), 100)).size();
		for (int i = 0; i < lines; i++)
			Phone.press(Phone.DOWN);
		Phone.settle();
		// Scrolling stops at the line count minus 8, so eight lines show at once; for example, 20
		// lines stop at offset 12.
		assertEquals(lines - 8, Phone.intField(page, "scrollOffset"));
		assertEquals(Boolean.TRUE, Phone.field(page, "atEnd"));

		Phone.press(Phone.SOFT_LEFT);
		Phone.showing(icarus, MainMenuCanvas.class);
	}

	@Test
	public void aboutPageScrollsToItsNinthLineAndAnyKeyGoesBack() throws Exception {
		Icarus icarus = Phone.startToMenu();
		// UP from the first entry wraps to the last, which opens the About page.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		InstructionsCanvas page = (InstructionsCanvas) Phone.showing(icarus, InstructionsCanvas.class);
		assertEquals(InstructionsCanvas.PAGE_ABOUT, Phone.intField(page, "page"));
		assertEquals(Boolean.TRUE, Phone.field(page, "hasMoreLines"));
		// With nine lines and eight visible, the second DOWN cannot go past offset 1.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.intField(page, "scrollOffset"));

		Phone.press('7');
		Phone.showing(icarus, MainMenuCanvas.class);
	}

	@Test
	public void fontWrapsBetweenWordsAndKeepsItsOwnLines() throws Exception {
		BitmapFont font = Phone.startToMenu().font;
		assertEquals(35, font.stringWidth("aaa bbb"));
		// "aaa bbb" measures 35, within 40, so the break falls before ccc.
		assertEquals("aaa bbb\nccc", font.wrap("aaa bbb ccc", 40));
		assertEquals("a\n\nb c", font.wrap("a\n\nb c", 40));
		// A word wider than the limit gets a line of its own rather than being cut.
		assertEquals("x\nlongerwords\ny", font.wrap("x longerwords y", 30));

		// Two separators in a row yield an empty piece between them.
		Vector pieces = BitmapFont.split("\n", "a\n\nb");
		assertEquals(3, pieces.size());
		assertEquals("", pieces.elementAt(1));
		assertEquals("b", pieces.elementAt(2));
	}

	@Test
	public void scoreStoreReplacesItsOneRecordAndRefusesAMissingName() throws Exception {
		Phone.start();
		ScoreStore.write(new byte[] {1, 2}, "scores");
		// The second write replaces the one record, so read returns only {3}.
		ScoreStore.write(new byte[] {3}, "scores");
		assertArrayEquals(new byte[] {3}, ScoreStore.read("scores"));
		assertFalse(ScoreStore.exists("other"));
		try {
			ScoreStore.read("other");
			fail();
		} catch (RecordStoreException e) {
		}
	}
}
