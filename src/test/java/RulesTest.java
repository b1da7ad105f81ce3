/*
 * Checks single rules of the game by calling the started MIDlet's own objects directly instead of
 * pressing keys. The rules covered are text wrapping, the menu window, the screen codes that
 * selections give, shot hits, the power bar, enemies reaching the fort, the win and loss checks,
 * settings loading and TextLoader's section lookup. Each test starts a Phone at the main menu and
 * closes it afterwards, so the game loop and menu thread end between tests. Game tests set level,
 * call resetLevel, then write GameSettings fields.
 */
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules that the jobs rest on, each part on its own, in the started MIDlet. */
class RulesTest {

	Phone phone;
	FortAtFire app;
	GameCanvas game;
	GameSettings state;

	/**
	 * A fresh MIDlet for each test, so state written by one test does not carry into the next.
	 */
	@BeforeEach
	void start() {
		phone = Phone.atMenu();
		app = phone.app;
		game = app.gameCanvas;
		state = app.settings;
	}

	@AfterEach
	void close() {
		phone.close();
	}

	@Test
	void textPageBreaksLinesSplitsAnOverlongWordAndSaysNoDataWithoutText() {
		// With no text the page draws a No Data message, which shows as white pixels in rows 25 to
		// 39 of the centre strip. An empty string draws nothing.
		TextCanvas page = new TextCanvas(app, "T", null);
		phone.paint();
		page.paint(phone.g);
		assertTrue(whitePixels(25, 40) > 0, "No Data");

		page.setText("");
		page.paint(phone.g);
		assertEquals(0, whitePixels(25, 40));

		// A line ended by a newline has no trailing space, but the last line gets one: "one", then
		// "two ".
		page.setText("one\ntwo");
		assertEquals(2, page.lineCount);
		assertEquals("one", page.lines[0]);
		assertEquals("two ", page.lines[1]);

		// The 52-letter word is wider than the page, so it is split over lines that each fit
		// within textWidth - 10. Joined back, the lines give the word with its trailing space.
		String word = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		page.setText("go " + word);
		assertEquals("go ", page.lines[0]);
		assertTrue(page.lineCount >= 3, "split word");
		StringBuffer rest = new StringBuffer();
		for (int i = 1; i < page.lineCount; i++) {
			assertTrue(page.font.stringWidth(page.lines[i]) <= page.textWidth - 10, page.lines[i]);
			rest.append(page.lines[i]);
		}
		assertEquals(word + " ", rest.toString());
	}

	/**
	 * Counts pure-white pixels in a 120-pixel strip from x 60 over rows top to bottom - 1, with
	 * alpha masked off.
	 */
	int whitePixels(int top, int bottom) {
		int[] row = new int[120];
		int white = 0;
		for (int y = top; y < bottom; y++) {
			phone.screen.getRGB(row, 0, 120, 60, y, 120, 1);
			for (int x = 0; x < row.length; x++)
				if ((row[x] & 0xffffff) == 0xffffff)
					white++;
		}
		return white;
	}

	@Test
	void menuWindowFollowsTheSelectionWhenItemsOutnumberItsRows() {
		// Eight items show through a six-row window, 0 to 5. Moving down to item 6 slides the
		// window to 1..6. Two more DOWNs wrap to item 0 and the window returns to the top. UP from
		// 0 wraps to item 7 with the window at 2..7.
		FireMenuCanvas menu = new FireMenuCanvas(app, "T", null, null);
		for (int i = 0; i < 8; i++)
			menu.appendItem("item " + i, null);
		assertWindow(menu, 0, 0, 5);
		for (int i = 0; i < 6; i++)
			menu.keyPressed(Phone.DOWN);
		assertWindow(menu, 6, 1, 6);
		menu.keyPressed(Phone.DOWN);
		menu.keyPressed(Phone.DOWN);
		assertWindow(menu, 0, 0, 5);
		menu.keyPressed(Phone.UP);
		assertWindow(menu, 7, 2, 7);
		// This menu is not the one that Phone.close stops, so its thread is ended here.
		menu.thread = null;
	}

	static void assertWindow(FireMenuCanvas menu, int selected, int first, int last) {
		assertEquals(selected, menu.getSelectedIndex());
		assertEquals(first, menu.firstVisible);
		assertEquals(last, menu.lastVisible);
	}

	@Test
	void selectMapsTheMenuIndexToAScreenWithAndWithoutResume() {
		// Screen codes gain a digit per menu level: main-menu index 1 gives 13, and Info's index 2
		// gives 132. The second back command returns to 13, then 131 and 1313 follow from there.
		assertEquals(13, select(1));
		assertEquals(132, select(2));
		app.commandAction(app.secondBackCommand, app.menu);
		assertEquals(13, app.screen);
		assertEquals(131, select(1));
		assertEquals(1313, select(3));

		// With resumeAvailable set, Resume takes index 0 and shifts the other items down one. So
		// index 2 gives 13 again, and index 3, the sound item, stays on screen 1 and turns sound
		// off.
		state.resumeAvailable = true;
		app.showScreen(1);
		assertEquals("Resume", app.menu.items[0]);
		assertEquals(13, select(2));
		app.showScreen(1);
		assertEquals(1, select(3));
		assertTrue(state.soundOff);
	}

	/**
	 * Selects index as if it were chosen, runs the select command, and returns the screen code the
	 * MIDlet moved to.
	 */
	int select(int index) {
		app.menu.setSelectedIndex(index, true);
		app.commandAction(app.selectCommand, app.menu);
		return app.screen;
	}

	@Test
	void aShotHitsInsideTheBoxesAroundTheEnemyAndMissesOutside() {
		state.level = 1;
		game.resetLevel();
		state.slotX[0] = 110;
		state.slotY[0] = 100;
		state.shotY = 225;
		// With shotY 225, distance 130 puts the shot at height 95 and hits enemy 0 at (110,100).
		// Distance 100, height 125, misses at x 112 but hits at x 110, so the hit boxes depend on
		// x as well. x 155 is outside them.
		assertShot(112, 130, true);
		assertShot(112, 100, false);
		assertShot(110, 100, true);
		assertShot(155, 130, false);

		// level 2's left-flank enemy, shot from own tank 0 with the bar at 290, as the game flies it
		state.level = 2;
		game.resetLevel();
		state.slotY[3] = 60;
		state.currentSlot = 3;
		state.barY = 290;
		state.shooting = true;
		// Steps the shot as the game would until it lands. The failure message shows where it
		// ended.
		while (state.shooting)
			game.updateUserShot(state.currentSlot, state.maxDistance, state.shotY);
		assertTrue(game.hit[3], "shot ends at x " + state.shotX + " height " + (state.shotY - state.shotDistance));
	}

	/**
	 * Clears the last result, places the shot, and checks that checkBlast gives exactly one of hit
	 * and missed.
	 */
	void assertShot(int x, int distance, boolean hit) {
		game.hit[0] = false;
		state.missed = false;
		state.shotX = x;
		state.shotDistance = distance;
		game.checkBlast(0);
		assertEquals(hit, game.hit[0], "x " + x + " height " + (state.shotY - distance));
		assertEquals(!hit, state.missed);
	}

	@Test
	void powerBarTravelsBetween270And305AndItsHeightSetsTheShotRange() {
		state.level = 1;
		game.resetLevel();
		int bottom = state.barY + state.barHeight, top = state.barY, low = state.barY;
		// Over 200 steps the bar's bottom edge stays fixed while its top runs between 270 and 305,
		// so barY alone sets its height.
		for (int i = 0; i < 200; i++) {
			game.updatePowerBar();
			assertEquals(bottom, state.barY + state.barHeight);
			top = Math.min(top, state.barY);
			low = Math.max(low, state.barY);
		}
		assertEquals(270, top);
		assertEquals(305, low);

		// Each pair is the bar top and the range it gives. A barY up to 285 gives the full 225,
		// falling to 37 at 305. The first step already moves the shot 8.
		int[][] ranges = { { 270, 225 }, { 285, 225 }, { 290, 150 }, { 295, 112 }, { 300, 56 }, { 305, 37 } };
		for (int r = 0; r < ranges.length; r++) {
			state.barY = ranges[r][0];
			state.shooting = true;
			state.aimSet = false;
			state.shotDistance = 0;
			game.updateUserShot(0, 0, 0);
			assertEquals(ranges[r][1], state.maxDistance, "bar at " + ranges[r][0]);
			assertEquals(8, state.shotDistance, "the shot flies");
		}
	}

	@Test
	void anEnemyStopsAtTheFortThenCostsTheNextOwnTankAndTenShotsCostOneInTheirOrder() {
		state.level = 1;
		game.resetLevel();
		// From 194, one move reaches 196, where the enemy stops. Seven more calls leave it there,
		// marked crashed. The ninth call destroys it, costs own tank 0 and queues a blast.
		state.slotY[0] = 194;
		game.moveEnemy(0, 0);
		assertEquals(196, state.slotY[0]);
		for (int call = 2; call <= 8; call++)
			game.moveEnemy(0, 0);
		assertEquals(196, state.slotY[0]);
		assertTrue(game.crashed[0]);
		assertFalse(state.slotDone[0]);
		game.moveEnemy(0, 0);
		assertTrue(state.destroyed[0]);
		assertTrue(state.slotDone[0]);
		assertTrue(state.blastPending);

		// Enemy 1 placed at 196 also takes nine calls to cost an own tank. With tank 0 gone, that
		// tank is 1.
		state.slotY[1] = 196;
		for (int call = 1; call <= 9; call++)
			game.moveEnemy(1, 0);
		assertTrue(state.slotDone[1]);

		state.slotDone[0] = state.slotDone[1] = false;
		// A hitCount of 10 costs one own tank and resets to 0. Starting with no tank lost, level 1
		// loses them in the order 0, 2, 1, 3.
		for (int lost : new int[] { 0, 2, 1, 3 }) {
			state.hitCount = 10;
			game.moveEnemy(2, 1);
			assertTrue(state.slotDone[lost]);
			assertEquals(0, state.hitCount);
		}
	}

	@Test
	void aLevelIsWonWithEveryEnemyDestroyedAndLostWithTimeOrTanksGone() {
		state.level = 1;
		game.resetLevel();
		// checkState(2) checks for a win: level 1 needs enemies 0 to 4 destroyed and level 3 also
		// needs enemy 5. checkState(0) checks for time up and checkState(1) for all own tanks
		// lost.
		for (int i = 0; i < 5; i++) {
			assertFalse(game.checkState(2));
			state.destroyed[i] = true;
		}
		assertTrue(game.checkState(2));
		state.level = 3;
		assertFalse(game.checkState(2));
		state.destroyed[5] = true;
		assertTrue(game.checkState(2));

		assertFalse(game.checkState(0));
		state.timeLeft = 0;
		assertTrue(game.checkState(0));
		for (int i = 0; i < 4; i++) {
			assertFalse(game.checkState(1));
			state.slotDone[i] = true;
		}
		assertTrue(game.checkState(1));
	}

	@Test
	void settingsKeepTheirDefaultsWithNoRecordStoreYet() throws Exception {
		// The store is deleted first. load opens without create, so it keeps the preset values and
		// leaves no store behind.
		if (RecordStore.listRecordStores() != null)
			RecordStore.deleteRecordStore(GameSettings.STORE_NAME);
		GameSettings settings = new GameSettings();
		settings.soundOff = true;
		settings.bestScore = 5;
		settings.load();
		assertTrue(settings.soundOff);
		assertEquals(5, settings.bestScore);
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	void textLoaderGivesEachSectionAloneAndNullForAKeyItDoesNotHold() {
		TextLoader loader = new TextLoader("/Text.txt");
		assertNull(loader.load("Nothing"));
		// "Theme]" finds nothing because the search needs "]" followed by a newline. A section
		// stops before the next line that starts with "[".
		assertNull(loader.load("Theme]"));
		String theme = loader.load("Theme");
		assertTrue(theme.startsWith("Enemy tanks"), theme);
		assertFalse(theme.contains("["), theme);
		assertTrue(loader.load("Aboutus").startsWith("FORT at FIRE"));
	}
}
