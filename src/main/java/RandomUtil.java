/*
 * Maps the shared rng to 0..bound-1; rng must be set first.
 */
import java.util.Random;

public final class RandomUtil {
    public static Random rng;

    public static int randomBelow(int bound) {
        return Math.abs(rng.nextInt() % bound);
    }

}
