package game;

/**
 * Assertion reports and the live-actor count.
 */
public final class Logger {
    public static boolean debug;
    public static int activeActors;

    /**
     * Prints msg when cond is false.
     */
    public static void check(final boolean cond, final String msg) {
        if (!cond) {
            System.out.println(msg);
        }
    }

    public static void countActive() {
        ++activeActors;
    }
}
