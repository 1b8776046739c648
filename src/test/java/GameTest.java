/*
 * Drives a running game from outside, through the Phone helper, by pressing or holding keys,
 * waiting for a number of frames or for a condition, and then reading or setting the game's fields
 * by name. aimAndShoot plays as a player would: it reads the bat arrays each frame and steers the
 * sight with holdOnly, which keeps at most one key held through the heldKey field. Several tests
 * shorten play by writing to levels, levelIndex or levelDone before a key press, so that the next
 * press takes the game where the test needs it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The game as the player plays it (jobs 3 to 9), and the rules that play rests on. Each test
 * starts a new Icarus in MicroEmulator and a new game from its menu.
 */
public class GameTest {

	/**
	 * The key this test is holding, 0 when none; holdOnly reads it to release the old key before
	 * holding a new one.
	 */
	private int heldKey = 0;

	private static int[] ints(GameplayCanvas game, String name) throws Exception {
		return (int[]) Phone.field(game, name);
	}

	/**
	 * Does nothing when the key is already held, so calling it every frame doesn't press again; a
	 * key of 0 just releases whatever is held.
	 */
	private void holdOnly(int key) throws Exception {
		if (heldKey == key)
			return;
		if (heldKey != 0)
			Phone.release(heldKey);
		heldKey = key;
		if (key != 0)
			Phone.hold(key);
	}

	/**
	 * Moves the sight up or down onto the nearest bat in front of Arthur, and shoots when the bat
	 * is under it, as a player would.
	 */
	private void aimAndShoot(GameplayCanvas game) throws Exception {
		int[] radius = ints(game, "batRadius");
		int[] angle = ints(game, "batAngle");
		int[] dead = ints(game, "batDeadTimer");
		int target = -1;
		// Picks the nearest living bat within 10 degrees of straight ahead: the test on angle
		// wraps through 0, so angles of 355 and 5 both pass, and radius must be strictly between
		// 60 and 1000.
		for (int i = 0; i < game.levels[game.levelIndex][1]; i++) {
			if (dead[i] == -1 && (angle[i] <= 10 || angle[i] >= 350) && radius[i] > 60 && radius[i] < 1000
					&& (target == -1 || radius[i] < radius[target]))
				target = i;
		}
		// With no bat in front, all keys are let go so the sight stays put until one comes round.
		if (target == -1) {
			holdOnly(0);
			return;
		}
		int camX = Phone.intField(game, "camX");
		int camY = Phone.intField(game, "camY");
		// The hit test compares the sight's centre with the bat's position less camY
		int offsetY = ints(game, "batY")[target] - (Phone.intField(game, "sightOriginY") + 7) - 2 * camY;
		// A band of 2 either side stops the sight from hunting up and down about the bat.
		if (offsetY > 2) {
			holdOnly(Phone.DOWN);
		} else if (offsetY < -2) {
			holdOnly(Phone.UP);
		} else {
			holdOnly(0);
			int[] widths = ints(game, "approachW");
			// Turns radius into an index into approachW, clamped at 0: with 8 widths and a full
			// radius of 800, a bat at radius 250 gives 250 / 100 - 1 = 1.
			int size = Math.max(0, radius[target] / (Phone.intField(game, "batFullRadius") / widths.length) - 1);
			int halfWidth = widths[size] / 2;
			int offsetX = ints(game, "batX")[target] - (Phone.intField(game, "sightOriginX") + 7 + camX);
			// Fires only inside the bat's half width less 2, and only once shotAge[0] has reached
			// 6.
			if (Math.abs(offsetX) < halfWidth - 2 && ints(game, "shotAge")[0] >= 6)
				Phone.press('5');
		}
	}

	@Test
	public void newGameShowsItsInstructionsUntilAKey() throws Exception {
		Icarus icarus = Phone.startToMenu();
		Phone.press(Phone.FIRE);
		GameplayCanvas game = (GameplayCanvas) Phone.showing(icarus, GameplayCanvas.class);
		assertTrue(game.showInstructions);
		assertEquals(0, game.levelIndex);
		Thread.sleep(200);
		assertEquals(0, Phone.intField(game, "frameCount"));

		Phone.press('9');
		assertFalse(game.showInstructions);
		Phone.frames(game, 3);
	}

	@Test(timeout = 180000)
	public void steeringAndShotsBringABatDownAndItComesBack() throws Exception {
		GameplayCanvas game = Phone.newGame();
		Phone.hold('4');
		Phone.frames(game, 3);
		Phone.release('4');
		assertTrue(Phone.intField(game, "camX") < 0);
		assertTrue(Phone.intField(game, "heading") > 300);
		Phone.hold(Phone.RIGHT);
		Phone.frames(game, 3);
		Phone.release(Phone.RIGHT);
		Phone.hold('2');
		Phone.frames(game, 3);
		Phone.release('2');
		assertTrue(Phone.intField(game, "camY") < 0);

		int[] hits = ints(game, "batHits");
		int[] dead = ints(game, "batDeadTimer");
		int scored = 0;
		int fallen = -1;
		while (fallen == -1) {
			aimAndShoot(game);
			Phone.frames(game, 1);
			synchronized (game) {
				if (game.score != 100 * scored) {
					// Each hit scores 100 and takes a hit point, felling the bat on its last
					scored++;
					assertEquals(100 * scored, game.score);
					int left = 0;
					for (int i = 0; i < 3; i++) {
						if (dead[i] >= 0)
							fallen = i;
						else
							left += hits[i];
					}
					// Living bats' hit points total three bats' full hits less the hits scored: at
					// 3 hits each and 2 hits scored, 7 are left.
					assertEquals(3 * game.levels[0][4] - scored, left);
				}
			}
		}
		holdOnly(0);
		final int bat = fallen;
		final GameplayCanvas canvas = game;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				// Under the game's lock, so the respawn is seen whole
				synchronized (canvas) {
					return ints(canvas, "batDeadTimer")[bat] == -1;
				}
			}
		});
		// A bat that comes back has its full hits again.
		assertEquals(game.levels[0][4], hits[bat]);
	}

	@Test
	public void powerOrbFellsEveryBatWhileOrbsLast() throws Exception {
		GameplayCanvas game = Phone.newGame();
		Phone.press('1');
		assertEquals(2, Phone.intField(game, "ammo"));
		assertEquals(300, game.score);
		assertTrue(Phone.intField(game, "flashTimer") > 0);
		int[] dead = ints(game, "batDeadTimer");
		for (int i = 0; i < 3; i++)
			assertTrue(dead[i] >= 0);

		Phone.press('1');
		Phone.press('1');
		Phone.press('1');
		assertEquals(0, Phone.intField(game, "ammo"));
		assertEquals(900, game.score);
	}

	@Test
	public void rightSoftKeyPausesAndResumes() throws Exception {
		GameplayCanvas game = Phone.newGame();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(Boolean.TRUE, Phone.field(game, "paused"));
		int frame = Phone.intField(game, "frameCount");
		Thread.sleep(200);
		assertEquals(frame, Phone.intField(game, "frameCount"));

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, Phone.field(game, "paused"));
		Phone.frames(game, 3);
	}

	@Test
	public void menuKeyLeavesTheGameAndResumeCarriesItOn() throws Exception {
		GameplayCanvas game = Phone.newGame();
		Icarus icarus = Phone.icarus();
		game.score = 1200;
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			Phone.press(Phone.SOFT_LEFT);
			Phone.showing(icarus, MainMenuCanvas.class);
		} finally {
			System.setOut(out);
		}
		assertFalse(icarus.mainMenuCanvas.resumeDisabled);
		// The game's thread has ended before its images are freed
		String text = log.toString();
		int ended = text.indexOf("IcarusCanvas.run(): Terminated");
		assertTrue(text, ended >= 0 && ended < text.indexOf("IcarusCanvas.purgeResources()"));

		Phone.press(Phone.DOWN);
		assertEquals(1, icarus.mainMenuCanvas.selectedIndex);
		Phone.press(Phone.FIRE);
		assertSame(game, Phone.showing(icarus, GameplayCanvas.class));
		assertEquals(1200, game.score);
		Phone.frames(game, 3);
	}

	@Test
	public void caveKeptOnScreenEndsTheLevelWithItsStory() throws Exception {
		final GameplayCanvas game = Phone.newGame();
		game.levels[1][0] = 40;
		// The first level ends as the game ends it, the second by flying to its cave
		game.levelIndex = 1;
		game.levelDone = true;
		Phone.press('5');
		assertEquals(1, game.levelIndex);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.levelDone;
			}
		});
		assertEquals(2, game.levelIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.intField(game, "scrollOffset"));

		Phone.press('5');
		assertFalse(game.levelDone);
		assertEquals(2, game.levelIndex);
		assertTrue(Phone.intField(game, "distanceLeft") > game.levels[1][0]);
	}

	@Test
	public void wonGameIsPlayedOnFromTheFirstLevelWithItsScore() throws Exception {
		GameplayCanvas game = Phone.newGame();
		Icarus icarus = Phone.icarus();
		// No high score: play goes on at once
		game.levelIndex = game.levels.length;
		game.levelDone = true;
		// The power orb waits for play: on the last story and the win text key 1 does nothing
		Phone.press('1');
		Phone.press('5');
		assertTrue(game.gameWon);
		Phone.press('1');
		Phone.press('5');
		assertFalse(game.gameWon);
		assertEquals(0, game.levelIndex);
		assertEquals(3, Phone.intField(game, "ammo"));
		assertEquals(0, game.score);

		// A score of 20000 brings up the high score screen, and two right soft keys return to the
		// same game with the score kept.
		game.score = 20000;
		game.levelIndex = game.levels.length;
		game.levelDone = true;
		Phone.press('5');
		Phone.press('5');
		Phone.showing(icarus, HighScoreCanvas.class);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		assertSame(game, Phone.showing(icarus, GameplayCanvas.class));
		assertFalse(game.gameWon);
		assertEquals(0, game.levelIndex);
		assertEquals(20000, game.score);
		Phone.frames(game, 3);
	}

	@Test
	public void divesDrainHealthToGameOverAndBackToTheMenu() throws Exception {
		final GameplayCanvas game = Phone.newGame();
		Icarus icarus = Phone.icarus();
		game.levels[0][2] = 20;
		game.levels[0][3] = 40;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return game.gameOver;
			}
		});
		assertTrue(Phone.intField(game, "health") <= 0);
		int score = game.score;
		Phone.press('1');
		assertEquals(score, game.score);
		assertEquals(3, Phone.intField(game, "ammo"));

		Phone.press('5');
		Phone.showing(icarus, MainMenuCanvas.class);
		assertTrue(icarus.mainMenuCanvas.resumeDisabled);
	}

	@Test
	public void healthDoublesAndAnOrbReturnsBetweenLevelsUpToTheirCaps() throws Exception {
		final GameplayCanvas game = Phone.newGame();
		game.levels[0][1] = 1;
		game.levels[0][2] = 20;
		game.levels[0][3] = 20;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.intField(game, "health") == 70;
			}
		});
		Phone.press('1');
		Phone.press('1');

		int[][] expected = {{140, 2}, {170, 3}, {170, 3}};
		for (int i = 0; i < expected.length; i++) {
			game.levelIndex = i + 1;
			game.levelDone = true;
			Phone.press('5');
			assertEquals(expected[i][0], Phone.intField(game, "health"));
			assertEquals(expected[i][1], Phone.intField(game, "ammo"));
		}
	}

	/** Shoots the scout balloon carrying the given reward, aiming as high as the sight goes. */
	private void shootBalloon(final GameplayCanvas game, int reward) throws Exception {
		Phone.setField(game, "pickupType", Integer.valueOf(reward));
		Phone.setField(game, "pickupDelay", Integer.valueOf(1));
		holdOnly(Phone.UP);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.field(game, "pickupVisible") == Boolean.TRUE && Phone.intField(game, "pickupX") >= 72
						&& Phone.intField(game, "camY") == -20;
			}
		});
		holdOnly(0);
		Phone.press('5');
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.field(game, "pickupVisible") == Boolean.FALSE;
			}
		});
	}

	@Test
	public void balloonRewardsAndTheirSubstitutions() throws Exception {
		GameplayCanvas game = Phone.newGame();
		// A power orb with all three orbs held becomes a Super Nova
		shootBalloon(game, 4);
		assertEquals(3, Phone.intField(game, "ammo"));
		assertEquals(300, game.score);
		assertTrue(ints(game, "batDeadTimer")[0] >= 0);

		// A health bonus at full health becomes 4,000 points
		shootBalloon(game, 5);
		assertEquals(4300, game.score);

		Phone.press('1');
		shootBalloon(game, 4);
		assertEquals(3, Phone.intField(game, "ammo"));
		assertEquals(4600, game.score);
	}

	@Test
	public void cosineIsSineAQuarterTurnAhead() throws Exception {
		GameplayCanvas game = Phone.newGame();
		int[] sin = ints(game, "SIN_TABLE");
		int[] cos = ints(game, "COS_TABLE");
		for (int i = 0; i < 360; i++)
			assertEquals(sin[(i + 90) % 360], cos[i]);
	}
}
