package unnamed;

import java.util.Arrays;
import java.util.List;

public final class h8 {
    /** The array as a list. */
    public static List E(Object[] items) {
        return Arrays.asList(items);
    }
}
