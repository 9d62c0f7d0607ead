/**
 * Texts the engine asks for by level, and the display settings.
 */
public final class Strings {

    /** The weapon count is shown beside its icon. */
    public static boolean showAmmo = true;

    /**
     * Level names are strings 0..39 of the string table.
     */
    public static String levelName(int level) {
        // The level number is used directly as the string id.
        return Platform.getString(level);
    }
}
