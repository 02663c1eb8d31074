/*
 * Builds one string from the prefix, then each item, then the postfix. The separator goes before
 * every item but the first, and each item goes through transform or String.valueOf. Example: items
 * [1, 2] with separator ", ", prefix "[" and postfix "]" give "[1, 2]". Empty items give just the
 * prefix and postfix.
 */
package unnamed;

import java.util.function.Function;

public final class CollectionsUtil {
    /**
     * The items joined by {@code separator}; a null prefix, postfix or transform means none.
     * {@code defaultsMask} marks the parameters that the caller left at their defaults, which the
     * nulls already stand for.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function<Object, CharSequence> transform, int defaultsMask) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) sb.append(separator);
            first = false;
            sb.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
