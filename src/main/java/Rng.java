/** Seeds the random generator that MovingObject draws its rolls from. */
public final class Rng {

    public static void seedRng(int seed) {
        MovingObject.random.setSeed(seed);
    }
}
