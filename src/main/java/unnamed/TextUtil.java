/*
 * Trims by Character.isWhitespace from both ends, and blank means nothing is left. Example: "  a "
 * trims to "a". A null text throws NullPointerException.
 */
package unnamed;

/** Text helpers. */
public final class TextUtil {
    /** True for blank text: empty or whitespace only. */
    public static boolean isBlank(String text) {
        return trim(text).length() == 0;
    }

    /** The text without leading and trailing whitespace (full-width spaces included). */
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }
}
