/**
 * Small text helpers for screens, and the download display mode.
 */
public final class UiUtil {
    /** The mode last given to DownloadTask.setDisplayMode. */
    public static int displayMode = 0;

    /**
     * True for null and for the empty string only; a string of blanks is not blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.length() == 0;
    }

    /** The text without leading and trailing blanks, or null for null. */
    public static String trimValue(String s) {
        return s == null ? null : s.trim();
    }
}
