package unnamed;

/**
 * Held by MainCanvas; the game reads no setting from it.
 */
public final class Config {
}
