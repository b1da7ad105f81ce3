import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts FortAtFire in MicroEmulator without a window and does what the emulator would. */
class Phone {

	/**
	 * The soft keys arrive as -6 and -7 through FullCanvas; 53 is Canvas.KEY_NUM5.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53;

	final FortAtFire app;
	final Image screen;
	final Graphics g;

	Phone(String rms) {
		// The off-screen image below matches this 240 by 320 device, so pixel probes land where
		// the game draws.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320", "FortAtFire" });
		app = (FortAtFire) MIDletBridge.getCurrentMIDlet();
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
	}

	/** A start with record stores in memory, taken through the splash to the main menu. */
	static Phone atMenu() {
		return new Phone("memory").throughSplash();
	}

	/** A start on the file record stores under the test's home folder, which a second start sees. */
	static Phone onFile() {
		return new Phone("file").throughSplash();
	}

	static void forgetFileStores() {
		// File record stores live in this folder under the user's home.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		// File.delete removes only an empty folder, so the children go first.
		f.delete();
	}

	Phone throughSplash() {
		waitUntil(() -> current() == app.splashCanvas);
		// Here the splash moves on only when painted; the loop stops as soon as another screen is
		// current.
		for (int i = 0; i < 13 && current() == app.splashCanvas; i++)
			app.splashCanvas.paint(g);
		waitUntil(() -> current() == app.menu);
		return this;
	}

	Displayable current() {
		return app.display.getCurrent();
	}

	GameCanvas game() {
		return app.gameCanvas;
	}

	GameSettings state() {
		return app.settings;
	}

	/** Paints the current screen, as the emulator does on each repaint. */
	void paint() {
		Displayable d = current();
		if (d == app.gameCanvas)
			app.gameCanvas.paint(g);
		else if (d == app.menu)
			app.menu.paint(g);
		else if (d == app.textCanvas)
			app.textCanvas.paint(g);
		else if (d == app.splashCanvas)
			app.splashCanvas.paint(g);
	}

	/** Presses a key on the current screen, then paints it as the repaint that follows would. */
	void key(int code) {
		Displayable d = current();
		if (d == app.gameCanvas)
			app.gameCanvas.keyPressed(code);
		else if (d == app.menu)
			app.menu.keyPressed(code);
		else if (d == app.textCanvas)
			app.textCanvas.keyPressed(code);
		paint();
	}

	/** Moves the menu cursor down to item and selects it. */
	void choose(String item) {
		// Bounded by itemCount, because the menu wraps; an absent item then fails instead of
		// cycling forever.
		for (int i = 0; i < app.menu.itemCount && !item.equals(app.menu.items[app.menu.selectedIndex]); i++)
			key(DOWN);
		if (!item.equals(app.menu.items[app.menu.selectedIndex]))
			fail("no menu item " + item + " in " + app.menu.title);
		key(LEFT_SOFT);
	}

	/** Waits, painting the screen every few ms, until done holds. */
	void waitUntil(BooleanSupplier done) {
		waitUntil(done, 20000);
	}

	void waitUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: level " + state().level + " started " + state().started + " won " + state().levelWon + " over "
						+ state().gameOver + " phase " + state().phaseTimer + " elapsed " + state().elapsed + " stopped " + state().stopped
						+ " score " + state().score + " on " + current());
			paint();
			// The short sleep leaves time to the game thread.
			sleep(5);
		}
	}

	/** New Game from the main menu, played until the level panel has gone. */
	Phone playing() {
		choose("New Game");
		waitUntil(() -> current() == app.gameCanvas && state().started);
		return this;
	}

	/** Lets the game loop finish its tick and hold, so a test can set up a state. */
	void hold() {
		state().stopped = true;
		// The 200 ms let a tick in progress finish before the test writes state that the loop also
		// writes.
		sleep(200);
	}

	void go() {
		state().stopped = false;
	}

	/** Quicker ticks: the loop waits frameDelay - 50 ms a tick. */
	Phone fast() {
		// 56 - 50 leaves 6 ms a tick.
		state().frameDelay = 56;
		return this;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Ends the game loop and the menu's thread, so no test's threads run into the next. */
	void close() {
		GameCanvas game = app.gameCanvas;
		// The thread fields are cleared before the wake-up calls, so a loop that wakes finds its
		// field already null.
		game.gameThread = null;
		state().stopped = true;
		game.waitOrNotify(-1);
		app.menu.thread = null;
		app.menu.waitFor(-1);
	}
}
