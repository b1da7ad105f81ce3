/*
 * Drives the started MIDlet through whole jobs, from its menus into the game and out again. Each
 * test makes a Phone, presses keys through it and waits, painting as it goes, until the shared
 * GameSettings or the current screen reaches the expected state. Game tests call hold before
 * writing state fields such as slotY, barY or timeLeft, and go afterwards, so the fields are
 * written while the loop holds. Tests whose record store must outlive a restart use file stores
 * and clear them first; the others keep their stores in memory.
 */
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** One test a job, through the MIDlet as MicroEmulator starts it. */
class JobsTest {

	/**
	 * Set by each test so that close can end its game loop and menu thread after the test, even
	 * when an assertion failed, and no thread runs into the next test.
	 */
	Phone phone;

	@AfterEach
	void close() {
		// A test that failed before making its Phone leaves this null.
		if (phone != null)
			phone.close();
	}

	/**
	 * Only the first itemCount entries are copied, so any slots past the count stay out of the
	 * comparison.
	 */
	static String[] items(FireMenuCanvas menu) {
		String[] shown = new String[menu.itemCount];
		System.arraycopy(menu.items, 0, shown, 0, shown.length);
		return shown;
	}

	/**
	 * Joins the page's wrapped lines with newlines. Compare the result through words, because the
	 * breaks fall wherever the page wraps.
	 */
	static String text(TextCanvas page) {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < page.lineCount; i++)
			all.append(page.lines[i]).append('\n');
		return all.toString();
	}

	/**
	 * Turns line breaks into spaces and collapses runs of spaces, so a resource text and the same
	 * text wrapped on a page compare equal. For example, "a\n b" first becomes "a  b" and then "a
	 * b".
	 */
	static String words(String text) {
		return text.replace('\n', ' ').replaceAll(" +", " ").trim();
	}

	@Test
	void startShowsTheSplashThenTheMainMenu() {
		phone = new Phone("memory");
		FortAtFire app = phone.app;
		phone.waitUntil(() -> phone.current() == app.splashCanvas);
		// The splash is painted once before it is left, so its logo image must be loaded by then.
		phone.paint();
		assertNotNull(app.splashCanvas.welcome, "logo");
		phone.throughSplash();
		assertEquals("FORT at FIRE", app.menu.title);
		// With no game to resume, the main menu has three items, and New Game comes first.
		assertArrayEquals(new String[] { "New Game", "Info", "Sound-ON" }, items(app.menu));
		assertEquals(0, app.menu.getSelectedIndex());
	}

	@Test
	void menuMovesSelectsGoesBackAndExits() throws Exception {
		phone = Phone.atMenu();
		FireMenuCanvas menu = phone.app.menu;
		// UP from the first item wraps to the last, index 2, and DOWN wraps back to 0.
		phone.key(Phone.UP);
		assertEquals(2, menu.getSelectedIndex());
		phone.key(Phone.DOWN);
		assertEquals(0, menu.getSelectedIndex());
		phone.choose("Info");
		assertEquals("Info", menu.title);
		assertArrayEquals(new String[] { "High Score", "Help", "About Us", "Disclaimer" }, items(menu));
		phone.choose("Help");
		assertEquals("Help", menu.title);
		// RIGHT_SOFT goes back one menu level: from Help to Info, then from Info to the main menu.
		phone.key(Phone.RIGHT_SOFT);
		assertEquals("Info", menu.title);
		phone.key(Phone.RIGHT_SOFT);
		assertEquals("FORT at FIRE", menu.title);

		// Set just before RIGHT_SOFT exits from the main menu. A fresh GameSettings then loads
		// 700, which shows that the exit saved the best score.
		phone.state().bestScore = 700;
		phone.key(Phone.RIGHT_SOFT);
		assertNotSame(phone.app, org.microemu.MIDletBridge.getCurrentMIDlet(), "ended");
		GameSettings saved = new GameSettings();
		saved.load();
		assertEquals(700, saved.bestScore);
	}

	@Test
	void newGameShowsTheLevelPanelThenEnemiesComeAndTimeRuns() {
		phone = Phone.atMenu();
		GameSettings state = phone.state();
		phone.choose("New Game");
		// A phaseTimer above 3 gives the level panel time to be drawn. Until started turns true,
		// the panel covers the field at (120,200) with the colour 0x665588.
		phone.waitUntil(() -> phone.current() == phone.game() && state.phaseTimer > 3);
		assertEquals(1, state.level);
		assertFalse(state.started);
		assertEquals(0x665588, pixel(120, 200), "level panel");
		phone.waitUntil(() -> state.started);
		assertNotEquals(0x665588, pixel(120, 200), "the field");
		// Enemy 0's slotY grows from its starting value as it comes down, and timeLeft falls as
		// the level runs.
		int top = state.slotY[0];
		phone.waitUntil(() -> state.timeLeft < 50 && state.slotY[0] > top);
	}

	@Test
	void aimingCyclesOwnTanksAndTargetsInEachLevelsOrder() {
		phone = Phone.atMenu().playing();
		GameSettings state = phone.state();
		GameCanvas game = phone.game();
		phone.hold();
		// UP steps aimIndex through own tanks 1, 2, 3 and back to 0, and targetSelected marks only
		// the aimed tank.
		for (int expected : new int[] { 1, 2, 3, 0 }) {
			phone.key(Phone.UP);
			assertEquals(expected, state.aimIndex);
			for (int i = 0; i < 4; i++)
				assertEquals(i == expected, game.targetSelected[i]);
		}
		state.elapsed = 600;
		// Each row holds the level, the starting currentSlot, then the slot expected after each
		// key. Even rows press RIGHT and odd rows press LEFT. For example, level 1 with RIGHT from
		// slot 0 visits 1, 3, 4, 2, 0 and never slot 5. Level 3 visits all six slots, and from 5
		// it goes to 0 with RIGHT but to 1 with LEFT.
		int[][] orders = {
				{ 1, 0, 1, 3, 4, 2, 0 }, { 1, 0, 2, 4, 3, 1, 0 },
				{ 2, 0, 2, 1, 4, 3, 0 }, { 2, 0, 1, 2, 3, 4, 0 },
				{ 3, 1, 2, 0, 3, 4, 5, 0 }, { 3, 1, 2, 0, 3, 4, 5, 1 } };
		for (int o = 0; o < orders.length; o++) {
			state.level = orders[o][0];
			state.currentSlot = orders[o][1];
			for (int i = 2; i < orders[o].length; i++) {
				phone.key(o % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
				assertEquals(orders[o][i], state.currentSlot, "level " + orders[o][0] + " step " + (i - 1));
			}
		}
	}

	@Test
	void aShotInRangeDestroysTheEnemyAndAMissLeavesSmoke() {
		phone = Phone.atMenu().fast().playing();
		GameSettings state = phone.state();
		GameCanvas game = phone.game();

		// A bar at 305 gives the shortest range and 290 a longer one (RulesTest maps them to 37
		// and 150), so only the second shot reaches enemy 0 at slotY 75. The first shot is a miss
		// that leaves explosion smoke and the enemy standing.
		fire(305);
		phone.waitUntil(() -> state.missed || game.hit[0]);
		assertFalse(game.hit[0]);
		phone.waitUntil(() -> state.explosionStep > 0);
		assertFalse(state.destroyed[0]);

		// The test waits for the miss to clear before the second shot, so the two results cannot
		// mix.
		phone.waitUntil(() -> !state.missed);
		fire(290);
		phone.waitUntil(() -> game.hit[0] || state.missed);
		assertTrue(game.hit[0]);
		phone.waitUntil(() -> state.blastStep > 0);
		phone.waitUntil(() -> state.destroyed[0]);
	}

	/** Puts enemy 0 in reach of a shot with the power bar at barY, and fires. */
	void fire(int barY) {
		GameSettings state = phone.state();
		phone.hold();
		state.slotY[0] = 75;
		state.barY = barY;
		state.barTicks = 1;
		state.movingDown = false;
		// FIRE has to start the shot at once, because shooting is checked before go lets the loop
		// fly it.
		phone.key(Phone.FIRE);
		assertTrue(state.shooting);
		phone.go();
	}

	@Test
	void anEnemyAtTheFortAndTenLandedShotsEachCostAnOwnTank() {
		phone = Phone.atMenu().fast().playing();
		GameSettings state = phone.state();
		GameCanvas game = phone.game();
		phone.hold();
		// slotY 196 is where an enemy stops at the fort. Once it is destroyed there, it costs own
		// tank 0 and no other.
		state.slotY[0] = 196;
		phone.go();
		phone.waitUntil(() -> state.destroyed[0]);
		assertTrue(state.slotDone[0]);
		assertFalse(state.slotDone[1]);

		phone.hold();
		// Enemy 0 is revived high up as the firing enemy. It has 9 landed shots and one more in
		// flight toward y 190. That tenth shot costs the next own tank, which is tank 2, not tank
		// 1.
		state.level = 2;
		state.destroyed[0] = false;
		state.slotY[0] = 20;
		state.hitCount = 9;
		state.projectileActive = true;
		game.firingSlot = 0;
		state.aimY = 190;
		phone.go();
		phone.waitUntil(() -> state.slotDone[2]);
		assertFalse(state.slotDone[1]);
	}

	@Test
	void winningShowsTheScoreAndTheNextLevelAndLevelThreeEndsTheGame() throws Exception {
		phone = Phone.atMenu().fast().playing();
		GameSettings state = phone.state();
		for (int level = 1; level <= 2; level++) {
			destroyAll();
			phone.waitUntil(() -> state.score > 0);
			assertTrue(state.levelWon);
			int next = level + 1;
			// The next level is copied into next because a lambda can only capture a variable that
			// is never reassigned, and level changes on each pass.
			phone.waitUntil(() -> state.level == next && state.started);
		}
		assertTrue(state.bestScore > 0);
		destroyAll();
		phone.waitUntil(() -> state.gameOver);
		phone.waitUntil(() -> phone.current() == phone.app.menu);
		// After level 3 the game is over: no resume is offered, and the final score is the best
		// score both in memory and on record.
		assertFalse(state.resumeAvailable);
		assertEquals(state.score, state.bestScore);
		GameSettings saved = new GameSettings();
		saved.load();
		assertEquals(state.score, saved.bestScore);
	}

	/**
	 * The loop covers all six slots. Level 1 is won with the first five destroyed and level 3
	 * needs all six (see RulesTest).
	 */
	void destroyAll() {
		phone.hold();
		for (int i = 0; i < 6; i++)
			phone.state().destroyed[i] = true;
		phone.go();
	}

	@Test
	void timeUpOrAllOwnTanksLostIsGameOver() {
		phone = Phone.atMenu().fast().playing();
		GameSettings state = phone.state();
		phone.hold();
		state.timeLeft = 1;
		phone.go();
		phone.waitUntil(() -> state.gameOver);
		// The pixel is read while the game screen still shows the end panel, before the menu comes
		// back.
		int panel = pixel(120, 200);
		phone.waitUntil(() -> phone.current() == phone.app.menu);
		assertEquals(0x665588, panel, "end panel over the field");

		// A second game in the same run. Losing all four own tanks ends it while time is still
		// left.
		phone.playing();
		phone.hold();
		for (int i = 0; i < 4; i++)
			state.slotDone[i] = true;
		phone.go();
		phone.waitUntil(() -> state.gameOver);
		assertTrue(state.timeLeft > 0);
		assertEquals(0x665588, pixel(120, 200));
		phone.waitUntil(() -> phone.current() == phone.app.menu);
	}

	/**
	 * Paints first so the image holds the current screen. The mask drops the alpha byte so colours
	 * compare as 0xRRGGBB.
	 */
	int pixel(int x, int y) {
		phone.paint();
		int[] rgb = new int[1];
		phone.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	void pauseBringsTheMenuWithResumeAndResumeGoesOn() {
		phone = Phone.atMenu().playing();
		GameSettings state = phone.state();
		state.score = 300;
		// RIGHT_SOFT during play pauses to the menu, whose first item becomes Resume.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitUntil(() -> phone.current() == phone.app.menu);
		assertEquals("Resume", phone.app.menu.items[0]);
		int elapsed = state.elapsed, slot = state.slotY[0];
		phone.choose("Resume");
		phone.waitUntil(() -> phone.current() == phone.game());
		assertEquals(1, state.level);
		assertEquals(300, state.score);
		// The enemy has not moved back during the pause, and the growing elapsed shows that the
		// loop runs again.
		assertTrue(state.slotY[0] >= slot);
		phone.waitUntil(() -> state.elapsed > elapsed + 5);
	}

	@Test
	void highScoreShowsTheBestScoreAlsoAfterARestart() {
		// File stores are cleared first, so a best score left by an earlier run cannot show.
		Phone.forgetFileStores();
		phone = Phone.onFile().fast().playing();
		phone.hold();
		phone.state().score = 4200;
		// With timeLeft at 0 the game ends on the next tick, and 4200 becomes the best score.
		phone.state().timeLeft = 0;
		phone.go();
		phone.waitUntil(() -> phone.current() == phone.app.menu);
		assertEquals("4200", highScore());
		phone.close();

		// A fresh start on the same file stores must read the kept best score.
		phone = Phone.onFile();
		assertEquals("4200", highScore());
	}

	/**
	 * Opens Info, then High Score, from the main menu. The page text is the best score alone.
	 */
	String highScore() {
		phone.choose("Info");
		phone.choose("High Score");
		phone.waitUntil(() -> phone.current() == phone.app.textCanvas);
		assertEquals("High Score", phone.app.textCanvas.title);
		return text(phone.app.textCanvas).trim();
	}

	@Test
	void helpAndInfoPagesShowTheirOwnTextAndScroll() {
		phone = Phone.atMenu();
		FortAtFire app = phone.app;
		TextCanvas page = app.textCanvas;
		// Each row holds the menu the item sits in, the item, and its section key in the text
		// resource. Keys can differ from item names, as Toplay and Aboutus do.
		String[][] pages = { { "Help", "Theme", "Theme" }, { "Help", "To Play", "Toplay" }, { "Help", "Keys", "Keys" },
				{ "Help", "Scoring", "Scoring" }, { "Info", "About Us", "Aboutus" }, { "Info", "Disclaimer", "Disclaimer" } };
		phone.choose("Info");
		phone.choose("Help");
		for (int p = 0; p < pages.length; p++) {
			// RIGHT_SOFT returns from Help to Info when the next item lives there.
			if (!pages[p][0].equals(app.menu.title))
				phone.key(Phone.RIGHT_SOFT);
			phone.choose(pages[p][1]);
			phone.waitUntil(() -> phone.current() == page);
			assertEquals(pages[p][1], page.title);
			assertEquals(words(app.textLoader.load(pages[p][2])), words(text(page)));
			if (pages[p][1].equals("Keys")) {
				phone.paint();
				// The Keys page is longer than the screen, so DOWN scrolls one line and UP scrolls
				// back.
				assertTrue(page.lastShownLine < page.lineCount, "longer than the screen");
				phone.key(Phone.DOWN);
				assertEquals(1, page.scrollOffset);
				phone.key(Phone.UP);
				assertEquals(0, page.scrollOffset);
			}
			phone.key(Phone.LEFT_SOFT);
			phone.waitUntil(() -> phone.current() == app.menu);
			phone.paint(); // drawn before the next key, as on the screen; that clears the Back guard
			assertEquals(pages[p][0], app.menu.title);
		}
	}

	@Test
	void soundOffIsShownAndKeptAfterARestart() {
		Phone.forgetFileStores();
		phone = Phone.onFile();
		// Choosing the sound item toggles it, and its label shows the new state.
		phone.choose("Sound-ON");
		assertEquals("Sound-OFF", phone.app.menu.items[2]);
		assertTrue(phone.state().soundOff);
		phone.close();

		phone = Phone.onFile();
		assertEquals("Sound-OFF", phone.app.menu.items[2]);
	}

	@Test
	void thePhonePausingTheMidletEndsTheGameAndKeepsItsScore() throws Exception {
		phone = Phone.atMenu().playing();
		phone.state().score = 900;
		// When the phone pauses the MIDlet, the loop stops, resume is dropped and the score is
		// saved as the best score.
		phone.app.pauseApp();
		assertTrue(phone.state().stopped);
		assertFalse(phone.state().resumeAvailable);
		GameSettings saved = new GameSettings();
		saved.load();
		assertEquals(900, saved.bestScore);
	}
}
