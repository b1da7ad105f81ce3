import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * State shared by the MIDlet and the game canvas. The sound setting and the best score are kept
 * in a record store; everything else lives for one run only.
 */
public class GameSettings {

	static final String STORE_NAME = "FortAtFire";

	// kept in the record store
	boolean soundOff;
	int bestScore;

	// run flags
	boolean resumeAvailable;
	boolean quitting;
	// volatile: the game loop waits on it in a busy loop while the game is over
	volatile boolean stopped;
	int loopState;
	// nominal ms per frame; one timeLeft unit is 2000 ms of it
	int frameDelay = 100;

	// level state
	int level;
	int score;
	int timeLeft;
	int tickAccum;
	int timeUp;
	int elapsed;
	int phaseTimer;
	int endCounter;
	int introOffset;
	int introStep;
	int spawnDelay;
	byte roll;
	boolean started;
	boolean gameOver;
	boolean levelWon;

	// own tanks and the player's shot
	boolean slotDone[] = new boolean[4];
	int aimIndex;
	int cursor;
	boolean shooting;
	boolean aimSet;
	boolean aimReverse;
	boolean aimFlags[] = new boolean[4];
	int aimRange;
	int shotX;
	int shotY;
	int shotDistance;
	int maxDistance;
	int fireFrame;
	int explosionStep;
	boolean missed;
	int missTicks;
	int barY;
	int barHeight;
	int barTicks;
	boolean movingDown;

	// enemy tanks and their shots
	boolean destroyed[] = new boolean[6];
	int slotX[] = new int[6];
	int slotY[] = new int[6];
	int currentSlot;
	int blastStep;
	boolean blastPending;
	int hitTicks;
	int hitCount;
	boolean projectileActive;
	int aimX;
	int aimY;
	int enemyFrame;
	int holdTimer;

	/**
	 * Reads the sound setting and the best score; with no record store yet the defaults stay.
	 */
	public final void load() {
		RecordStore store = null;
		try {
			// Opening with create set to false throws when no store exists yet, so the catch
			// leaves the fields as they were and no store is made.
			store = RecordStore.openRecordStore(STORE_NAME, false);
			// Record IDs in a record store start at 1, and save always writes this ID, so record 1
			// is the only one read.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			soundOff = in.readBoolean();
			bestScore = in.readInt();
		} catch (Exception e) {
		}
		// This runs after a failed read too; close ignores a null store.
		close(store);
	}

	/**
	 * Writes the sound setting and the best score as record 1 of the store.
	 */
	public final void save() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order must match the read order in load: the boolean first, then the int.
			out.writeBoolean(soundOff);
			out.writeInt(bestScore);
			byte data[] = bytes.toByteArray();

			store = RecordStore.openRecordStore(STORE_NAME, true);
			// The first save adds the record, which gets ID 1; later saves overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		close(store);
	}

	final void close(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the run flags before a resumed game sets them again; the level's state stays.
	 */
	public final void clear() {
		loopState = 0;
		stopped = false;
	}
}
