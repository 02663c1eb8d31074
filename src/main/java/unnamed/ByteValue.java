/*
 * Wraps a byte array as is, without copying; of is the only way to build one.
 */
package unnamed;

/** A value that holds a run of bytes. */
public final class ByteValue {
    public final byte[] bytes;

    private ByteValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteValue of(byte[] bytes) {
        return new ByteValue(bytes);
    }
}
