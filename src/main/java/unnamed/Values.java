/*
 * Holds one shared immutable empty list for callers that answer nothing.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class Values {
    /** The empty list, answered where there is nothing to list. */
    public static final List EMPTY = Collections.emptyList();
}
