package unnamed;

public final class Constants {
    /** Entry n is frame n: ScriptedActor tests entries 3 and 4 beside the literals 3 and 4. */
    public static final byte[] animFrames = { 0, 1, 2, 3, 4 };
}
