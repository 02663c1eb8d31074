package unnamed;

import java.util.Collections;
import java.util.Map;

public final class wb {
    /** The empty map that stands in for missing arguments. */
    public static final Map e = Collections.emptyMap();
}
