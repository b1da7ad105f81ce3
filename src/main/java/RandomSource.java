import java.util.Random;

/**
 * Evenly drawn whole numbers for the game's chance rolls.
 */
public class RandomSource {

	Random random = new Random();

	/**
	 * A number from min to max, both included.
	 */
	public final int nextInRange(int min, int max) {
		// nextInRange(3, 3) gives 3; max below min makes the bound non-positive, and nextInt
		// throws.
		return min + random.nextInt(max - min + 1);
	}
}
