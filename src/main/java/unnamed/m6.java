package unnamed;

/** A value that holds a run of bytes. */
public final class m6 {
    public final byte[] bytes;

    private m6(byte[] bytes) {
        this.bytes = bytes;
    }

    public static m6 a(byte[] bytes) {
        return new m6(bytes);
    }
}
