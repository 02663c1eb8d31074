/*
 * Gives a size hint for a new collection: exact for a Collection, otherwise ten.
 */
package unnamed;

import java.util.Collection;

public final class CollectionsHelper {
    /** The size of a collection; for any other iterable a guess of 10. */
    public static int iterableSize(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
