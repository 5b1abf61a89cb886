/**
 * Bookmark folder state and the escaping of a URL written into a bookmark file or list.
 */
public final class UrlUtil {
    /** The folder new bookmarks go into. */
    public static String defaultPath = "/";
    /** A bookmark waiting to be placed, if any. */
    public static Object[] pending = null;

    /** The URL with the characters that would end an HTML attribute or a list row percent-encoded. */
    public static String escapeUrl(String url) {
        // A null URL gives the empty string, so callers can always append the result.
        if (url == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // OR-ing with 0x100 forces three hex digits, and the leading 1 is dropped: a space
            // (0x20) gives "120", then "%20".
            if (c == '"' || c == '<' || c == '>' || c == ' ') sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
            else sb.append(c);
        }
        return sb.toString();
    }
}
