/*
 * Builds five-byte ByteValue records: a tag byte of 0 or 1, followed by the int argument in
 * big-endian order.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class TaggedBytes {

    public static final ByteValue EMPTY = ByteValue.of(new byte[0]);

    public static final ByteValue ofTypeZero(int day) {
        // For example, day 258 gives the bytes 0, 0, 0, 1, 2.
        byte[] rawBytes = ByteBuffer.allocate(5)
                .put((byte) 0)
                .putInt(day)
                .array();
        return ByteValue.of(rawBytes);
    }

    public static final ByteValue ofTypeOne(int secondOfDay) {
        byte[] rawBytes = ByteBuffer.allocate(5)
                .put((byte) 1)
                .putInt(secondOfDay)
                .array();
        return ByteValue.of(rawBytes);
    }
}
