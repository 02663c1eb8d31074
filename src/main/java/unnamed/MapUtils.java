/*
 * Sizes a HashMap for a known entry count. For 6 entries, 6 / 0.75 + 1 gives 9; below 3 entries it
 * is just one more.
 */
package unnamed;

public final class MapUtils {
    /** The initial capacity of a hash map that holds {@code expectedSize} entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        // Past the default load factor of 0.75 the map would grow.
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75F + 1.0F);
    }
}
