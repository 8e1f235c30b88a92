/*
 * A single static debug flag, false until some code sets it.
 */
package game;

public final class Settings {
    public static boolean debug;
}
